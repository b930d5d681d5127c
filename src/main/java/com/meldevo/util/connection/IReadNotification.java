package com.meldevo.util.connection;

/**
 * Callback through which a reader hands over each message it reads.
 */
public interface IReadNotification {
    public void notifyRead(Object message);
}
