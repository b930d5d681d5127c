package com.meldevo.util.connection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A socket connection represents a socket for writing and
 * reading objects. It creates the corresponding reader and 
 * writer threads.
 * 
 */
public abstract class APCSocketConnection implements IConnection, Runnable
{
	/** the name of the writer thread */
	private static final String kWriterThreadName = "APC Socket Connection Writer Thread";
	/** the name of the reader thread */
	private static final String kReaderThreadName = "APC Socket Connection Reader Thread";
	/** the socket for this connection */
	protected Socket theSocket;
	/** the writer which does the actual writing of objects to the socket */
	private IWriter theWriter;
	/** the thread which does the actual writing */
	private Thread theWriterThread;
	/** the reader which does the actual reading of objects from the socket */
	private IReader theReader;
	/** the thread which does the actual reading */
	private Thread theReaderThread;
	/** the flag indicating that the reader/writer should exit running */
	protected boolean theExitFlag;
	/** the object output stream for the Socket */
	protected ObjectOutputStream theObjectOutputStream;
	/** the object input stream for the Socket */
	protected ObjectInputStream theObjectInputStream;

	/**
	 * Creates a socket connection from the specified socket.
	 * @param aSocket the socket for this connection
	 * @throws IOException when the socket is null or reader or writer can not be created
	 */
	public APCSocketConnection(Socket aSocket)
		throws IOException
	{
		if (aSocket == null)
			throw new IOException("The socket is null");
		
		theSocket = aSocket;
		
		// flush the stream header before the input stream is opened
		theObjectOutputStream = new ObjectOutputStream(theSocket.getOutputStream());
		theObjectOutputStream.flush();
		
		// This connection serves as the exception callback for the writer and as both callbacks
		// for the reader.
		theWriter = new APCSocketWriter(this, theObjectOutputStream);
		theWriterThread = new Thread(theWriter, kWriterThreadName);

		// The ObjectInputStream constructor blocks until the peer's stream header arrives. Each
		// side flushes its own header first, so two connections that construct at the same time do
		// not wait on each other.
		theObjectInputStream = new ObjectInputStream(theSocket.getInputStream());
		theReader = new APCSocketReader(this, this, theObjectInputStream);
		theReaderThread = new Thread(theReader, kReaderThreadName);
	}
	
	/**
	 * @see com.meldevo.util.connection.IConnection#run()
	 */
	public void run()
	{
		// After stop() the thread fields are null, so run() then starts nothing.
		if (theWriterThread != null)
			theWriterThread.start();

		if (theReaderThread != null)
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
			// Closing the socket closes both object streams, so a reader blocked in readObject()
			// gets an IOException.
			theSocket.close();
			theSocket = null;
		}
		
		if (theReader != null)
		{
			theReader.stop();
			theReader = null;
			// The threads are not interrupted here. The reader ends when its stream closes, and
			// the writer ends through the notify in its stop().
			theReaderThread = null;
		}
	
		if (theWriter != null)
		{
			theWriter.stop();
			theWriter = null;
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
		
		// This only queues the object; it is serialized later on the writer thread.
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
