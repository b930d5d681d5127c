package com.valbeza.util;

/**
 * Sends messages to the listeners added to it.
 */
public interface MessageSender
{
    /**
     * This interface gives no way to remove a listener once it is added.
     */
    public void addListener(MessageListener listener);
}
