/*
 * Wraps an already connected socket in a raw-stream writer and reader, each given its own thread
 * that is created here but not started until run() is called. write() forwards objects to the
 * writer, and subclasses must supply notifyRead and notifyException. stop() releases the reader,
 * the writer, their threads and finally the socket, nulling each field so a repeated stop does
 * nothing and later write or getSocketAddress calls throw IOException.
 */
package com.meldevo.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public abstract class APCByteSocketConnection implements IConnection,Runnable
{
	protected  Socket    theSocket;
	private IWriter      theWriter;
	private Thread       theWriterThread;
	private IReader      theReader;
	private Thread       theReaderThread;
	private boolean      theExitFlag;

	public APCByteSocketConnection (Socket socket) throws IOException
	{
		if (socket == null)
		{
			throw new IOException("The socket is null");
		}

		// get socket and initialize the output stream


		theSocket = socket;

		OutputStream outputStream = theSocket.getOutputStream();
		theWriter = new APCByteSocketWriter(this, outputStream);
		theWriterThread = new Thread(theWriter);

		// get a reader on the input stream

		InputStream inputStream = theSocket.getInputStream();
		// The reader is handed this connection in both of its first two argument positions.
		theReader = new APCByteSocketReader(this, this, inputStream);
		theReaderThread = new Thread(theReader);

	}


	/**
	 * A Java thread can be started only once, so run() is meant to be called once per connection.
	 */
	public void run()
	{
		theWriterThread.start();
		theReaderThread.start();
	}

	/**
	 * Shutdown order is reader, reader thread, writer, writer thread, then socket; each null check
	 * lets stop() run safely after a partial or earlier stop.
	 */
	public void stop() throws IOException
	{
		if(theReader != null)
		{
			theReader.stop();
			theReader = null;
		}

		if(theReaderThread != null)
		{
			theReaderThread.interrupt();
			theReaderThread = null;
		}

		if (theWriter != null)
		{
			theWriter.stop();
			theWriter = null;
		}

		if(theWriterThread != null)
		{
			theWriterThread.interrupt();
			theWriterThread = null;
		}

		if (theSocket != null)
		{
			theSocket.close();
			theSocket = null;
		}
	}

	public void write(Object obj) throws IOException
	{
		if(theWriter == null)
		{
			throw new IOException("No writer available");
		}

		//write the object to the server
		theWriter.write(obj);

	}

	public abstract void notifyRead (Object packet);

	public abstract void notifyException (Exception e);


	public InetAddress getSocketAddress() throws IOException
	{
		if(theSocket == null)
		{
			throw new IOException("No socket available");
		}

		return theSocket.getInetAddress();
	}
}
