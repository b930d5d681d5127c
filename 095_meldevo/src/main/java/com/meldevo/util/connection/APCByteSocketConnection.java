/*
 * Binds one socket to a reader that splits input into text lines and to a queued byte writer, each
 * on its own named thread. The constructor builds both helpers and their threads but starts
 * nothing; run starts them, and stop tears them down. The connection passes itself as the reader's
 * read and exception callbacks and as the writer's exception callback. A concrete subclass
 * therefore gets every incoming line through notifyRead and every I/O failure through
 * notifyException.
 */
package com.meldevo.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public abstract class APCByteSocketConnection implements IConnection, Runnable {
    private   static final String kWriterThreadName = "APC Byte Socket Connection Writer Thread";
    private   static final String kReaderThreadName = "APC Byte Socket Connection Reader Thread";

    protected Socket              theSocket;
    private   IWriter             theWriter;
    private   Thread              theWriterThread;
    private   IReader             theReader;
    private   Thread              theReaderThread;

    public APCByteSocketConnection(Socket the_socket) throws IOException {
        if (the_socket == null) {
            throw new IOException("The socket is null");
        }

        theSocket = the_socket;
        OutputStream outstream;
        outstream = theSocket.getOutputStream();

        theWriter = new APCByteSocketWriter(this, outstream);
        theWriterThread = new Thread(theWriter, kWriterThreadName);

        InputStream instream;
        instream = theSocket.getInputStream();

        theReader = new APCByteSocketReader(this, this, instream);
        theReaderThread = new Thread(theReader, kReaderThreadName);
    }
    
    
    ///////////////////////////////////////////////////////////////////
    //  Implement Runnable

    public void run() {
        // A Thread can be started only once, so run is meant to be called a single time after
        // construction. Messages queued through write before run stay in the writer's list and are
        // sent once its thread starts.
        theWriterThread.start();
        theReaderThread.start();
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement IConnection

    public void stop() throws IOException
    {
        // Closing the socket first unblocks any read still pending on its input stream.
        if (theSocket != null) {
            theSocket.close();
            theSocket = null;
        }

        // Each helper is stopped, its thread interrupted and both references cleared, so a second
        // call to stop skips every step.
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

    public void write(Object message) throws IOException {
        // Once stop has cleared the writer, writes fail here instead of being queued.
        if (theWriter == null) {
            throw new IOException("No writer available");
        }
        theWriter.write(message);
    }

    public InetAddress getSocketAddress() throws IOException {
        if (theSocket == null) {
            throw new IOException("No socket available");
        }
        return theSocket.getInetAddress();
    }
}
