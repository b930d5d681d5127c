package com.valbeza.util;

/**
 * Receives the messages a MessageSender sends.
 */
public interface MessageListener
{
    /**
     * Both arguments are plain Objects, so a listener checks their types itself.
     */
    public void gotMessage(Object source, Object message);
}
