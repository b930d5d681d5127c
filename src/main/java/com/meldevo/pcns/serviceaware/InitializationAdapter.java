package com.meldevo.pcns.serviceaware;

import org.springframework.beans.factory.InitializingBean;

/**
 * Base of the services that the Spring context starts: once a bean's properties are set,
 * the context calls start().
 */
public abstract class InitializationAdapter implements InitializingBean
{
    @Override
    public void afterPropertiesSet()
    {
        // Any exception thrown by start() escapes here and fails the bean's creation.
        start();
    }

    public abstract void start();
}
