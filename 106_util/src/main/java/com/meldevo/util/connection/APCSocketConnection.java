/*
 * Same connection shape as the byte variant but over Java object serialization: the constructor
 * layers an ObjectOutputStream and an ObjectInputStream on the socket and hands them to a writer
 * and a reader, each with an unstarted thread. run() starts whichever threads still exist, write()
 * forwards to the writer, and stop() closes the socket first, then stops reader and writer and
 * drops their threads without interrupting them.
 */
package com.meldevo.util.connection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public abstract class APCSocketConnection implements IConnection,Runnable
{
	protected   Socket    			theSocket;
	private     IWriter      		theWriter;
	private     Thread       		theWriterThread;
	private     IReader      		theReader;
	private     Thread       		theReaderThread;
	protected   boolean      		theExitFlag;
	protected   ObjectOutputStream  theObjectOutputStream;
	protected   ObjectInputStream   theObjectInputStream;

	public APCSocketConnection (Socket socket) throws IOException
	{
		if (socket == null)
		{
			throw new IOException("The socket is null");
		}

		// initialize the output stream

		theSocket = socket;

		theObjectOutputStream = new ObjectOutputStream(theSocket.getOutputStream());
		// The stream header must be flushed before the ObjectInputStream below is built, because
		// that constructor blocks until it reads the peer's header; if both ends built their input
		// stream first, both would wait forever.
		theObjectOutputStream.flush();

		theWriter = new APCSocketWriter(this, theObjectOutputStream);
		theWriterThread = new Thread(theWriter);

		// get a reader on the input stream

		theObjectInputStream = new ObjectInputStream(theSocket.getInputStream());

		theReader = new APCSocketReader(this, this, theObjectInputStream);
		theReaderThread = new Thread(theReader);

	}


	public void run()
	{
		// These null checks make run() a no-op after stop(), which clears both thread fields.
		if (theWriterThread != null)
		{
			theWriterThread.start();
		}

		if (theReaderThread != null)
		{
			theReaderThread.start();
		}
	}

	public void stop() throws IOException
	{
		if (theSocket != null)
		{
			theSocket.close();
			theSocket = null;
		}

		if(theReader != null)
		{
			theReader.stop();
			theReader = null;
			theReaderThread = null;
		}

		if (theWriter != null)
		{
			theWriter.stop();
			theWriter = null;
			theWriterThread = null;
		}
	}

	public void write(Object obj) throws IOException
	{
		// Throws once stop() has cleared the writer.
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
