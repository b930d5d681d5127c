/*
 * Carries serialized Java objects over one socket, using a writer thread and a reader thread built
 * on the socket's object streams. The constructor creates both helpers and their threads without
 * starting them; run starts them, and stop closes the socket and stops the helpers. The connection
 * is its own read and exception callback, so a concrete subclass handles incoming objects and
 * failures through notifyRead and notifyException.
 */
package com.meldevo.util.connection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public abstract class APCSocketConnection implements IConnection, Runnable {
    private   static final String kWriterThreadName = "APC Socket Connection Writer Thread";
    private   static final String kReaderThreadName = "APC Socket Connection Reader Thread";

    protected Socket              theSocket;
    private   IWriter             theWriter;
    private   Thread              theWriterThread;
    private   IReader             theReader;
    private   Thread              theReaderThread;

    protected boolean             theExitFlag;

    protected ObjectOutputStream  theObjectOutputStream;
    protected ObjectInputStream   theObjectInputStream;

    public APCSocketConnection (Socket the_socket) throws IOException {
        if (the_socket == null) {
            throw new IOException ("The socket is null");
        }

        theSocket = the_socket;
        // The output stream is built and flushed before the input stream because the
        // ObjectInputStream constructor blocks until it reads the peer's stream header. If both
        // ends built the input stream first, each would wait forever.
        theObjectOutputStream = new ObjectOutputStream (theSocket.getOutputStream ());
        theObjectOutputStream.flush ();

        theWriter = new APCSocketWriter (this, theObjectOutputStream);
        theWriterThread = new Thread (theWriter, kWriterThreadName);

        theObjectInputStream = new ObjectInputStream (theSocket.getInputStream ());

        theReader = new APCSocketReader (this, this, theObjectInputStream);
        theReaderThread = new Thread (theReader, kReaderThreadName);
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement Runnable

    public void run () {
        // The null checks make a call after stop do nothing. A thread already started still cannot
        // be started again.
        if (theWriterThread != null) theWriterThread.start ();
        if (theReaderThread != null) theReaderThread.start ();
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement IConnection

    public void stop () throws IOException {
        if (theSocket != null) {
            theSocket.close ();
            theSocket = null;
        }

        // The threads are not interrupted here; ending their loops is left to each helper's stop.
        if (theReader != null) {
            theReader.stop ();
            theReader = null;
            theReaderThread = null;
        }

        if (theWriter != null) {
            theWriter.stop ();
            theWriter = null;
            theWriterThread = null;
        }
    }

    public void write (Object message) throws IOException {
        if (theWriter == null) {
            throw new IOException ("No writer available");
        }
        theWriter.write (message);
    }

    public InetAddress getSocketAddress () throws IOException {
        if (theSocket == null) {
            throw new IOException ("No socket available");
        }
        return theSocket.getInetAddress ();
    }
}
