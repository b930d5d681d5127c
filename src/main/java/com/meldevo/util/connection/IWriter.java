package com.meldevo.util.connection;

import java.io.IOException;

/**
 * A runnable sender that queues messages given to write and can be stopped.
 */
public interface IWriter extends Runnable {
    public void write(Object message);
    public void stop() throws IOException;
}
