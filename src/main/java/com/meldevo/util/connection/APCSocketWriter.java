package com.meldevo.util.connection;

import com.meldevo.m11.debug.DEBUG;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A socket writer contains the algorithm to write objects
 * to the socket.
 * 
 */
public class APCSocketWriter implements IWriter
{
	/** the work list storing the objects which have to be written */
	private Vector theWorkList = new Vector();

	/** the object output stream of the socket */
	private ObjectOutputStream theObjectOutputStream;

	/** the flag indicating that the writer should exit writing */
	private boolean theExitFlag;
	
	/** the flag indicating that the writer has an error condition and can not write anymore */
	private boolean theErrorFlag;
	
	/** the callback for errors */
	private IExceptionNotification theExceptionCallBack;
	
	/** the index of the first element of the work list */
	private static final int kFirstElement = 0;

	/**
	 * Creates a socket writer.
	 * @param anExceptionCallBack the callback for errors
	 * @param anObjectOutputStream the output stream to write to
	 */
	public APCSocketWriter(IExceptionNotification anExceptionCallBack, ObjectOutputStream anObjectOutputStream)
		throws IOException
	{
		if (anExceptionCallBack == null)
			throw new IOException("Exception call back is null");
		if (anObjectOutputStream == null)
			throw new IOException("Output stream is null");
		
		theExceptionCallBack = anExceptionCallBack;
		theObjectOutputStream = anObjectOutputStream;
	}

	/**
	 * @see com.meldevo.util.connection.IWriter#run()
	 */
	public void run()
	{
		while (!theExitFlag && !theErrorFlag)
		{
			synchronized (theWorkList)
			{
				// The while rechecks the condition after each wake-up, and it leaves once stop()
				// sets the exit flag.
				while (theWorkList.isEmpty() && !theExitFlag)
				{
					try {
						theWorkList.wait();
					} catch (InterruptedException anException) {
						// An interrupt is treated as a request to stop.
						theExitFlag = true;
					}
				}
			}
			
			if (!theExitFlag)
			{
				Object theObject = null;
				
				synchronized (theWorkList)
				{
					// The lock was released after the wait, so the list is checked again before
					// the first element is taken.
					if (theWorkList.size() > 0)
					{
						theObject = theWorkList.elementAt(kFirstElement);
						theWorkList.remove(kFirstElement);
					}
				}
				
				try {
	
					// write the object
					if (theObject != null && theObjectOutputStream != null)
					{
						// Objects are serialized in the order write() queued them.
						theObjectOutputStream.writeObject(theObject);
						// The flush sends each object at once instead of leaving it in the stream
						// buffer.
						theObjectOutputStream.flush();
						// reset() clears the stream's table of objects already sent. A later write
						// of the same changed object then sends its current state, not a
						// back-reference, and the table does not grow without bound.
						theObjectOutputStream.reset();
					}
	
				} catch (IOException anException) {
	
					if (!theExitFlag)
					{
						DEBUG.Trace("IOException (" + anException + ") in APCSocketWriter");
						// if the exit flag is not set, another exception
						// has occured which has to be communicated
						theExceptionCallBack.notifyException(anException);
						theErrorFlag = true;
					}
				}
			}
		}
	}
	
	/**
	 * Adds the specified object to the work list.
	 * @param anObject the object to be written to the socket
	 */
	public void write(Object anObject)
	{
		// Objects written after stop() are silently dropped. A null object is queued but skipped
		// when sending.
		if (!theExitFlag)
		{
			synchronized (theWorkList)
			{
				theWorkList.add(anObject);
				theWorkList.notify();
			}
		}
	}

	/**
	 * Stops the writer, e.g. closes the object output stream.
	 * @throws IOException when error in closing streams
	 */
	public void stop() throws IOException
	{
		theExitFlag = true;

		synchronized (theWorkList)
		{
			// The writer is woken before the stream is closed. Objects still queued are not sent.
			theWorkList.notify();
		}
		
		if (theObjectOutputStream != null)
		{
			theObjectOutputStream.flush();
			theObjectOutputStream.close();
			// The writer thread checks for a null stream before each write.
			theObjectOutputStream = null;
		}
	}
}
