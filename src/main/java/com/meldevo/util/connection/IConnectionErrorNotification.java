/*
 * Callback that is told which connection has failed.
 */
package com.meldevo.util.connection;

public interface IConnectionErrorNotification {
    public void notifyConnectionError(IConnection connection);
}
