package com.meldevo.util.connection;

/**
 * A single callback for both read messages and exceptions.
 */
public interface IReaderCallBack {
    public void notifyRead(Object message);
    public void notifyException(Exception e);
}
