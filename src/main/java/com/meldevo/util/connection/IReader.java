package com.meldevo.util.connection;

import java.io.IOException;

/**
 * A runnable reading loop that can be told to stop.
 */
public interface IReader extends Runnable {
    public void stop() throws IOException;
}
