/*
 * A connection that can be stopped, written to and asked for its peer address, and that also
 * receives read and exception callbacks.
 */
package com.meldevo.util.connection;

import java.io.IOException;
import java.net.InetAddress;

public interface IConnection extends IReadNotification, IExceptionNotification {
    public void stop() throws IOException;
    public void write(Object message) throws IOException;
    public InetAddress getSocketAddress() throws IOException;
}
