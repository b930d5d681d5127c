package com.meldevo.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A byte socket connection represents a socket for writing and
 * reading bytes. It creates the corresponding reader and writer threads.
 * 
 */
public abstract class APCByteSocketConnection 
	implements IConnection, Runnable
{
	/** the name of the writer thread */
	private static final String kWriterThreadName = "APC Byte Socket Connection Writer Thread";
	/** the name of the reader thread */
	private static final String kReaderThreadName = "APC Byte Socket Connection Reader Thread";
	/** the socket for this connection */
	protected Socket theSocket;
	/** the writer which does the actual writing of bytes to the socket */
	private IWriter theWriter;
	/** the thread which does the actual writing */
	private Thread theWriterThread;
	/** the reader which does the actual reading of bytes from the socket */
	private IReader theReader;
	/** the thread which does the actual reading */
	private Thread theReaderThread;
	
	/**
	 * Creates a byte socket connection from the specified socket.
	 * @param aSocket the socket for this connection
	 * @throws IOException when the socket is null or reader or writer can not be created
	 */
	public APCByteSocketConnection(Socket aSocket)
		throws IOException
	{
		// A null socket fails at once, before any stream or thread is created.
		if (aSocket == null)
			throw new IOException("The socket is null");
		
		theSocket = aSocket;
		
		OutputStream theOutputStream = theSocket.getOutputStream();
		// This connection is both the read and the exception callback for its reader and writer.
		theWriter = new APCByteSocketWriter(this, theOutputStream);
		// The threads are only created here; run() starts them.
		theWriterThread = new Thread(theWriter, kWriterThreadName);
		
		InputStream theInputStream = theSocket.getInputStream();
		theReader = new APCByteSocketReader(this, this, theInputStream);
		theReaderThread = new Thread(theReader, kReaderThreadName);
	}
	
	/**
	 * @see com.meldevo.util.connection.IConnection#run()
	 */
	public void run()
	{
		// Thread.start throws IllegalThreadStateException on a second call, so run() may be called
		// only once per connection.
		theWriterThread.start();
		theReaderThread.start();
	}
	
	/**
	 * Stops the connection, e.g. stops reader and writer, closes the socket.
	 * @throws IOException when closing the socket or the streams fails
	 */
	public void stop()
		throws IOException
	{
		if (theSocket != null)
		{
			// Closing the socket also closes its streams, which ends a read blocked in the reader
			// thread.
			theSocket.close();
			// The fields are nulled so a second stop() does nothing, and later write() or
			// getSocketAddress() calls throw IOException.
			theSocket = null;
		}
		
		if (theReader != null)
		{
			theReader.stop();
			theReader = null;
		}
		
		if (theReaderThread != null)
		{
			theReaderThread.interrupt();
			theReaderThread = null;
		}
		
		if (theWriter != null)
		{
			theWriter.stop();
			theWriter = null;
		}
		
		if (theWriterThread != null)
		{
			// An interrupt during wait() makes the writer set its exit flag and leave its loop.
			theWriterThread.interrupt();
			theWriterThread = null;
		}
	}
	
	/**
	 * @see com.meldevo.util.connection.IConnection#write(java.lang.Object)
	 * @param anObject the object which has to be written
	 * @throws IOException when no writer is available
	 */
	public void write(Object anObject)
		throws IOException
	{
		if (theWriter == null)
			throw new IOException("No writer available");
		
		// This only queues the object; the writer thread does the actual sending.
		theWriter.write(anObject);
	}
	
	/**
	 * Returns the ip address of the socket.
	 * @return the ip address of the socket
	 * @throws IOException if the socket is null
	 */
	public InetAddress getSocketAddress()
		throws IOException
	{
		if (theSocket == null)
			throw new IOException("No socket available");
		
		return theSocket.getInetAddress();
	}
}
