package com.meldevo.pcns.configservice;

import org.apache.commons.configuration.event.ConfigurationEvent;

/**
 * Told of each change to the configuration.
 */
public interface ConfigurationListener
{
    /**
     * The event names the changed property and carries its value and type.
     */
    void update(ConfigurationEvent event);
}
