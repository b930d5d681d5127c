package com.meldevo.datamodel;

/**
 * Thrown by the shutdown handler when a requested shutdown would shorten a stay-off delay that is
 * already pending. The shutdown handlers throw it, the REST shutdown
 * servlet catches it ahead of DataModelException.
 */
public class OutletDelayException extends DataModelException
{
	/**
	 * Its catch must precede DataModelException's; Java rejects the reverse order as unreachable.
	 */
	public OutletDelayException(String inMessage)
	{
		super(inMessage);
	}
}
