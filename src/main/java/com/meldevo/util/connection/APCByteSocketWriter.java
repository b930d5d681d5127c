package com.meldevo.util.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A byte socket writer contains the algorithm to write objects
 * to the socket.
 * 
 */
public class APCByteSocketWriter implements IWriter
{
	/** the work list storing the objects which have to be written */
	private Vector theWorkList = new Vector();

	/** the output stream of the socket */
	private OutputStream theOutputStream;

	/** the flag indicating that the writer should exit writing */
	private boolean theExitFlag;
	
	/** the flag indicating that the writer has an error condition and can not write anymore */
	private boolean theErrorFlag;
	
	/** the callback for errors */
	private IExceptionNotification theExceptionCallBack;
	
	/** the index of the first element of the work list */
	private static final int kFirstElement = 0;

	/**
	 * Creates a byte socket writer.
	 * @param anExceptionCallBack the callback for errors
	 * @param anOutputStream the output stream to write to
	 */
	public APCByteSocketWriter(IExceptionNotification anExceptionCallBack, OutputStream anOutputStream)
		throws IOException
	{
		if (anExceptionCallBack == null)
			throw new IOException("Exception call back is null");

		if (anOutputStream == null)
			throw new IOException("Output stream is null");
		
		theExceptionCallBack = anExceptionCallBack;
		theOutputStream = anOutputStream;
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
						// Objects are sent in the order write() queued them.
						theWorkList.remove(kFirstElement);
					}
				}
				
				try {
	
					// write the object and flush to ensure the data is sent
					if (theObject != null && theOutputStream != null)
					{
						// toString() is encoded with the platform default charset, and no line
						// terminator is added.
						theOutputStream.write(theObject.toString().getBytes());
						theOutputStream.flush();
					}

				} catch (IOException anException) {
	
					if (!theExitFlag)
					{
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
	 * Stops the writer, e.g. closes the output stream.
	 * @throws IOException when error in closing streams
	 */
	public void stop()
		throws IOException
	{
		// Objects still queued at this point are never sent, and the flag keeps the resulting
		// write failure from being reported.
		theExitFlag = true;
		if (theOutputStream != null)
		{
			// flush before close
			theOutputStream.flush();
			theOutputStream.close();
		}
		
		synchronized (theWorkList)
		{
			// This wakes the writer thread from wait() so it sees the exit flag.
			theWorkList.notify();
		}
	}
}
