package com.meldevo.util.connection;

import com.meldevo.m11.debug.DEBUG;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * A socket reader contains the algorithm to read objects from
 * the socket.
 * 
 */
public class APCSocketReader implements IReader
{
	/** the input stream of the socket */
	private ObjectInputStream theObjectInputStream;
	
	/** the flag indicating that the reader should exit running */
	private boolean theExitFlag;
	
	/** the flag indicating that the reader has an error and should exit */
	private boolean theErrorFlag;
	
	/** the callback for notification of incoming objects */
	private IReadNotification theReadCallBack;
	
	/** the callback for notification of exceptions */
	private IExceptionNotification theExceptionCallBack;

	/**
	 * Creates a socket reader.
	 * @param aReadCallBack the callback for incoming objects
	 * @param anExceptionCallBack the callback for an exception
	 * @param anObjectInputStream the input stream from where the reader reads incoming objects
	 * @throws IOException when one of the params is null
	 */
	public APCSocketReader(IReadNotification aReadCallBack, 
						   IExceptionNotification anExceptionCallBack,
						   ObjectInputStream anObjectInputStream)
		throws IOException
	{
		if (aReadCallBack == null)
			throw new IOException("Read call back is null");
		
		if (anExceptionCallBack == null)
			throw new IOException("Exception call back is null");
		
		if (anObjectInputStream == null)
			throw new IOException("Output stream is null");
		
		theReadCallBack = aReadCallBack;
		theExceptionCallBack = anExceptionCallBack;
		theObjectInputStream = anObjectInputStream;
		
		// only classes of the product and of the JDK may be read from the peer
		theObjectInputStream.setObjectInputFilter(java.io.ObjectInputFilter.Config.createFilter("com.meldevo.**;java.**;!*"));
	}
	
	/**
	 * @see com.meldevo.util.connection.IReader#run()
	 */
	public void run()
	{
		while (!theExitFlag && !theErrorFlag)
		{
			try {
				
				// read object
				Object theObject = theObjectInputStream.readObject();
				theReadCallBack.notifyRead(theObject);
				
			} catch (IOException anException) {
				
				if (!theExitFlag)
				{
					DEBUG.Trace("IOException (" + anException + ") in APCSocketReader");
					
					// if the exit flag is not set, another exception
					// has occured which has to be communicated
					theExceptionCallBack.notifyException(anException);
					theErrorFlag = true;
				}
				
			} catch (ClassNotFoundException anException) {
				
				DEBUG.Trace("Class not found exception (" + anException + ") in APCSocketReader");
				
				theExceptionCallBack.notifyException(anException);

			}
		}
	}
	
	/**
	 * Stops reading from the input stream and closes the reader thread,
	 * e.g. the input stream has to be closed too.
	 * @throws IOException when error in closing input stream
	 */
	public void stop()
		throws IOException
	{
		theExitFlag = true;
		theObjectInputStream.close();
	}
}
