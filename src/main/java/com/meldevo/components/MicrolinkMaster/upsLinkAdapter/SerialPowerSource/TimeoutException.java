package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

/**
 * Raised when a serial read gets no complete CR LF reply within its timeout.
 */
public class TimeoutException extends Exception
{
	/**
	 * Constructor.
	 */
	public TimeoutException() 
	{
		super();
	} // end of TimeoutException()

	/**
	 * Constructor.
	 * 
	 * @param message
	 */
	public TimeoutException(final String message) 
	{
		super(message);
	} // end of TimeoutException(final String message)

	/**
	 * Constructor
	 * @param message A message
	 * @param cause A root cause (e.g. a CableLostException)
	 */
	public TimeoutException(final String message, final Throwable cause)
	{
		super(message, cause);
	} // end of TimeoutException(final String message, final Throwable cause)

} // end of public class TimeoutException extends Exception
