package com.meldevo.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

//=======================================================================
//
// Class   : APCByteSocketConnection
// Purpose : to provide a wrapper around the Socket class that handles
//           writing to and reading from the socket.
//
//=======================================================================
public abstract class APCByteSocketConnection implements IConnection, Runnable
{
	
	//----------------------------------------------------------------
	// Constructor
	//----------------------------------------------------------------	
	public APCByteSocketConnection(Socket socket) throws IOException
	{
		if (socket == null) {
			throw new IOException("The socket is null");
		}
		// Both streams are taken here, so a closed or unconnected socket fails the constructor
		// with IOException.
		theSocket = socket;
		OutputStream stream = theSocket.getOutputStream();
		theWriter = new APCByteSocketWriter(this, stream);
		theWriterThread = new Thread(theWriter);
		
		InputStream in = theSocket.getInputStream();
		theReader = new APCByteSocketReader(this, this, in);
		theReaderThread = new Thread(theReader);
	}
	
	//----------------------------------------------------------------
	// The standard thread run method
	//----------------------------------------------------------------
	public void run()
	{
		// Only starts the two worker threads and returns at once. A second call makes Thread.start
		// throw IllegalThreadStateException.
		theWriterThread.start();
		theReaderThread.start();
	}
	
	//----------------------------------------------------------------
	// Stop this instance of myself by interrupting my writing and 
	// reading threads and closing the socket
	//----------------------------------------------------------------
	public void stop() throws IOException
	{
		
		// Each part is released and nulled, so a second call does nothing, and later write or
		// getSocketAddress calls throw IOException.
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
		// Closed last: interrupting a thread blocked in a plain socket read does not wake it, but
		// closing the socket does.
		if (theSocket != null) {
			theSocket.close();
			theSocket = null;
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
		// This is the remote peer's address, or null if the socket was never connected.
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
	private boolean theExitFlag;
	
}
