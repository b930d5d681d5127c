package com.meldevo.util.connection;

/**
 * Callback through which a reader or writer reports a failure.
 */
public interface IExceptionNotification {
    public void notifyException(Exception e);
}
