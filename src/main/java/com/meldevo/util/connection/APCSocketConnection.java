/*
 * Wraps an already-connected socket as a connection that exchanges serialized objects through
 * object streams that can replace serialVersionUIDs. The constructor creates and flushes the
 * output stream before opening the input stream, then gives a writer and a reader their own
 * threads, which run starts. write passes objects to the writer. stop closes the socket and drops
 * the reader and writer, after which write and getSocketAddress throw IOException.
 */
package com.meldevo.util.connection;

import com.meldevo.util.ObjectInputStreamUIDReplace;
import com.meldevo.util.ObjectOutputStreamUIDReplace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public abstract class APCSocketConnection implements IConnection, Runnable {

    private static final String kWriterThreadName = "APC Socket Connection Writer Thread";
    private static final String kReaderThreadName = "APC Socket Connection Reader Thread";
    protected Socket theSocket;
    private Thread theWriterThread;
    private IWriter theWriter;
    private Thread theReaderThread;
    private IReader theReader;
    protected boolean theExitFlag;
    protected ObjectOutputStreamUIDReplace theObjectOutputStream;
    protected ObjectInputStreamUIDReplace theObjectInputStream;

    /* Constructor
     */
    public APCSocketConnection(Socket aSocket) throws IOException {
        super();
        if (aSocket == null) {
            throw new IOException("The socket is null");
        }
        theSocket = aSocket;

        // Set-up the writer
        //
        theObjectOutputStream = new ObjectOutputStreamUIDReplace(theSocket.getOutputStream());
        // Need to flush the object stream to ensure the ObjectInputStream constructor of
        // the other end of the connection can complete.
        //
        theObjectOutputStream.flush();
        theWriter = new APCSocketWriter(this, theObjectOutputStream);
        theWriterThread = new Thread(theWriter, kWriterThreadName);

        // Set-up the reader
        //
        theObjectInputStream = new ObjectInputStreamUIDReplace(theSocket.getInputStream());
        theReader = new APCSocketReader(this, this, theObjectInputStream);
        theReaderThread = new Thread(theReader, kReaderThreadName);
    }

    @Override
    public void run() {
        // After stop clears both threads, run does nothing; before stop, a second call throws
        // IllegalThreadStateException because a Thread starts only once.
        if (theWriterThread != null) {
            theWriterThread.start();
        }
        if (theReaderThread != null) {
            theReaderThread.start();
        }
    }

    @Override
    public void stop() throws IOException {
        if (theSocket != null) {
            theSocket.close();
            theSocket = null;
        }

        // Unlike the byte connection, these threads are not interrupted, only released after their
        // stop calls and after the socket has been closed.
        if (theReader != null) {
            theReader.stop();
            theReader = null;
            theReaderThread = null;
        }

        if (theWriter != null) {
            theWriter.stop();
            theWriter = null;
            theWriterThread = null;
        }
    }

    @Override
    public void write(Object aObject) throws IOException {
        if (theWriter == null) {
            throw new IOException("No writer available");
        }
        theWriter.write(aObject);
    }

    @Override
    public InetAddress getSocketAddress() throws IOException {
        if (theSocket == null) {
            throw new IOException("No socket available");
        }
        return theSocket.getInetAddress();
    }

    /**
     * The streams are created in the constructor, so replacements can be added at any point after
     * it. The same class and UID go to both streams so that objects written and objects read use
     * the same replacement.
     */
    public void addSerialVersionUIDReplacement(Class aClass, long aNewUID) {
        theObjectInputStream.addSerialVersionUIDReplacement(aClass, aNewUID);
        theObjectOutputStream.addSerialVersionUIDReplacement(aClass, aNewUID);
    }
}
