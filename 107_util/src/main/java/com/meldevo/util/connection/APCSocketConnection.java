package com.meldevo.util.connection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

//=======================================================================
//
// Class   : APCSocketConnection
// Purpose : to provide a wrapper around the Socket class that handles
//           writing to and reading from the socket.
//
//=======================================================================
public abstract class APCSocketConnection implements IConnection, Runnable
{
	
	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------	
	public APCSocketConnection(Socket socket) throws IOException 
	{
		if (socket == null) {
			throw new IOException("The socket is null");
		}
		theSocket = socket;
		// The output stream is built and flushed before the input stream because the
		// ObjectInputStream constructor blocks until it reads the peer's stream header. If both
		// ends built the input stream first, neither header would be sent and both would wait
		// forever.
		theObjectOutputStream = new ObjectOutputStream(theSocket.getOutputStream());
		theObjectOutputStream.flush();			
		theWriter = new APCSocketWriter(this, theObjectOutputStream);
		theWriterThread = new Thread(theWriter);
		theObjectInputStream = new ObjectInputStream(theSocket.getInputStream());
		theReader = new APCSocketReader(this, this, theObjectInputStream);
		theReaderThread = new Thread(theReader);
	}
	
	//----------------------------------------------------------------
	// The standard thread run method
	//----------------------------------------------------------------
	public void run()
	{
		// The null checks make run do nothing once stop has cleared the threads.
		if (theWriterThread != null) {
			theWriterThread.start();
		}
		if (theReaderThread != null) {
			theReaderThread.start();
		}
	}
	
	//----------------------------------------------------------------
	// Stop this instance of myself by closing the socket and
	// stopping my reader and writer
	//----------------------------------------------------------------
	public void stop() throws IOException
	{
		// The socket is closed first so a read blocked on it ends with an exception instead of
		// waiting. The threads are not interrupted, only dropped.
		if (theSocket != null) {
			theSocket.close();
			theSocket = null;
		}		
		if (theReader != null) {
			theReader.stop();
			theReader = null;
			theReaderThread = null;
		}
		// Fields are nulled, so a repeated stop does nothing and write then throws IOException.
		if (theWriter != null) {
			theWriter.stop();
			theWriter = null;
			theWriterThread = null;
		}
	}

	//----------------------------------------------------------------
	// Write an object to the socket
	//----------------------------------------------------------------
	public void write(Object object) throws IOException
	{
		if (theWriter == null) {
			throw new IOException("No writer available");
		}
		theWriter.write(object);
	}
	
	//----------------------------------------------------------------
	// Return the internet address of the socket
	//----------------------------------------------------------------
	public InetAddress getSocketAddress() throws IOException
	{
		if (theSocket == null) {
			throw new IOException("No socket available");
		}
		return theSocket.getInetAddress();
	}
	
	//------------------------------------------------------
	// Class data
	//------------------------------------------------------

	// The socket itself
	protected Socket theSocket;
	
	// My writer instance
	private IWriter theWriter;
	
	// My writer thread
	private Thread theWriterThread;
	
	// My reader instance
	private IReader theReader;
	
	// My reader thread
	private Thread theReaderThread;
	
	// My exit flag
	protected boolean theExitFlag;
	
	// My object output stream
	protected ObjectOutputStream theObjectOutputStream;
	
	// My object input stream
	protected ObjectInputStream theObjectInputStream;
	
	
}
