/*
 * Wraps an already-connected socket as a connection that sends and receives over its raw byte
 * streams. The constructor builds a writer on the output stream and a reader on the input stream,
 * each in its own thread that is not yet started. run starts both threads; a second call before
 * stop throws IllegalThreadStateException, since a Thread starts only once. stop closes the
 * socket, then stops and interrupts the reader and writer, nulling each so a repeat stop does
 * nothing.
 */
package com.meldevo.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public abstract class APCByteSocketConnection implements IConnection, Runnable {

    private static final String kWriterThreadName = "APC Byte Socket Connection Writer Thread";
    private static final String kReaderThreadName = "APC Byte Socket Connection Reader Thread";
    protected Socket theSocket;
    private Thread theWriterThread;
    private IWriter theWriter;
    private Thread theReaderThread;
    private IReader theReader;

    /* Constructor
     */
    public APCByteSocketConnection(Socket aSocket) throws IOException {
        super();
        if (aSocket == null) {
            throw new IOException("The socket is null");
        }
        theSocket = aSocket;

        // Set-up the writer
        //
        OutputStream aOutputStream = theSocket.getOutputStream();
        theWriter = new APCByteSocketWriter(this, aOutputStream);
        theWriterThread = new Thread(theWriter, kWriterThreadName);

        // Set-up the reader
        //
        InputStream aInputStream = theSocket.getInputStream();
        theReader = new APCByteSocketReader(this, this, aInputStream);
        theReaderThread = new Thread(theReader, kReaderThreadName);
    }

    @Override
    public void run() {
        theWriterThread.start();
        theReaderThread.start();
    }

    @Override
    public void stop() throws IOException {
        // Closing the socket first makes blocked reads and writes on its streams fail with an
        // exception before the reader and writer are stopped.
        if (theSocket != null) {
            theSocket.close();
            theSocket = null;
        }

        if (theReader != null) {
            theReader.stop();
            theReader = null;
        }
        if (theReaderThread != null) {
            theReaderThread.interrupt();
            theReaderThread = null;
        }

        if (theWriter != null) {
            theWriter.stop();
            theWriter = null;
        }

        if (theWriterThread != null) {
            theWriterThread.interrupt();
            theWriterThread = null;
        }
    }

    @Override
    public void write(Object aObject) throws IOException {
        // After stop the writer is null, so writes fail with IOException rather than
        // NullPointerException.
        if (theWriter == null) {
            throw new IOException("No writer available");
        }
        theWriter.write(aObject);
    }

    @Override
    public InetAddress getSocketAddress() throws IOException {
        // Once stop has run, the address is no longer available and callers get an IOException.
        if (theSocket == null) {
            throw new IOException("No socket available");
        }
        return theSocket.getInetAddress();
    }
}
