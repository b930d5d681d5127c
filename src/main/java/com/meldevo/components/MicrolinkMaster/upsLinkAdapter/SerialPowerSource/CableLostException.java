package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

/**
 * Signifies that we have been unplugged.
 */
public class CableLostException extends Exception
{
	public CableLostException()
	{
		//need to define this constructor for serialization
	}
	/** Constructs a <code>CableLostException</code> with the
	  * specified detail message.
	  * @param s the detail message
	  */
		public CableLostException(String s)
		{
		super(s);
		}

}
