package com.meldevo.util.connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * A byte socket reader contains the algorithm to read bytes from
 * the socket.
 * 
 */
public class APCByteSocketReader implements IReader
{
	/** the input stream of the socket */
	private InputStream theInputStream;
	
	/** the flag indicating that the reader should exit running */
	private boolean theExitFlag;
	
	/** the flag indicating that the reader has an error and should exit */
	private boolean theErrorFlag;
	
	/** the callback for notification of incoming bytes */
	private IReadNotification theReadCallBack;
	
	/** the callback for notification of exceptions */
	private IExceptionNotification theExceptionCallBack;
	
	/** the error code used when an EOF occured and no further bytes can be read */
	private static final int kEOFError = -1;

	/**
	 * Creates a byte socket reader.
	 * @param aReadCallBack the callback for incoming bytes
	 * @param anExceptionCallBack the callback for an exception
	 * @param anInputStream the input stream from where the reader reads incoming bytes
	 * @throws IOException when one of the params is null
	 */
	public APCByteSocketReader(IReadNotification aReadCallBack, IExceptionNotification anExceptionCallBack,
			InputStream anInputStream)
		throws IOException
	{
		if (aReadCallBack == null)
			throw new IOException("Read call back is null");
		if (anExceptionCallBack == null)
			throw new IOException("Exception call back is null");
		if (anInputStream == null)
			throw new IOException("Output stream is null");
		
		theReadCallBack = aReadCallBack;
		theExceptionCallBack = anExceptionCallBack;
		theInputStream = anInputStream;
	}
	
	/**
	 * @see com.meldevo.util.connection.IReader#run()
	 */
	public void run()
	{
		// The loop ends for good after stop() or after the first reported I/O error; there is no
		// restart.
		while (!theExitFlag && !theErrorFlag)
		{
			try {
				
				// read a stream of characters until a line feed or carriage
				// return is read
				boolean eol = false;
				// Each byte becomes one char in the range 0 to 255, so multi-byte characters are
				// not decoded.
				StringBuffer theStream = new StringBuffer();
				while (!eol)
				{
					int c = theInputStream.read();
					
					// End of stream in mid-line drops the partial line and ends the reader through
					// the exception path.
					if (c == kEOFError)
						throw new IOException();
					
					// A "\r\n" pair ends the line at '\r' and then yields an empty line at '\n',
					// which the length check drops. So "ab\r\n" delivers only "ab".
					if ((char)c == '\n' || (char)c == '\r')
						eol = true;
					else
						theStream.append((char)c);
				}
				
				// only non-empty lines are passed on
				if (theStream.length() > 0)
					theReadCallBack.notifyRead(theStream);
				
			} catch (IOException anException) {
				
				// Closing the stream in stop() makes read() throw, and the exit flag keeps that
				// expected exception from being reported.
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
	
	/**
	 * Stops reading from the input stream and closes the reader thread,
	 * e.g. the input stream has to be closed too.
	 * @throws IOException when error in closing input stream
	 */
	public void stop()
		throws IOException
	{
		// The flag is set before the close so the exception this causes in run() is ignored.
		theExitFlag = true;
		theInputStream.close();
	}
}
