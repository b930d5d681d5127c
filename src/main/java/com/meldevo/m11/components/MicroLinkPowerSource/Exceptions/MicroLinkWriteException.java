package com.meldevo.m11.components.MicroLinkPowerSource.Exceptions;

/**
 * This Exception is fired when we encounter and invalid writing exception from the MicroLink engine. 
 * */
public class MicroLinkWriteException extends Exception {

	private static final long serialVersionUID = -2633630094759905803L;
	/**
	 * Stays ERROR_UNKNOWN when the wrapped exception is null or its code has no match here.
	 */
	private MicroLinkWriteReturnCode theErrorCode = MicroLinkWriteReturnCode.ERROR_UNKNOWN; // default value
	
	/**
	 * Publicly allow setting the returned error code.
	 * 
	 * @param aErrorCode The returned error code.
	 * */	
	public MicroLinkWriteException(MicroLinkWriteReturnCode aErrorCode)
	{
		theErrorCode = aErrorCode;
	}
	
	/**
	* Create a local exception instance based upon a MicroLink exception
	*/
	public MicroLinkWriteException( final com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException aex )
	{
		if( null != aex )
			theErrorCode = MicroLinkWriteReturnCode.createMicroLinkWriteReturnCode( aex );
	}

	/**
	 * Get the write error.
	 * 
	 * @return The error code.
	 * 
	 * */	
	public MicroLinkWriteReturnCode getReturnCode()
	{
		return theErrorCode;
	}
	
	/**
	 * Convenience method to return the error code description as a string.	
	 * 
	 * @return The error code string.
	 **/	
	public String toString()
	{
		return theErrorCode.toString();
	}

	/**
	 * Provides a default message if one is not provided by the exception.
	 * 
	 * @return The message provided on exception
	 **/	
	public String getMessage()
	{
		String strMsg = super.getMessage();
		if(null == strMsg)
		{
			strMsg = theErrorCode.toString();
		}
	    return strMsg;
	}	
		
	/**
	 * List  of enumerations handled by the exception. */
	public enum MicroLinkWriteReturnCode 
	{
		SUCCESS("success"),
		ERROR_UNKNOWN("unknown"),
		ERROR_READ_ONLY("read only"),
		ERROR_OUT_OFF_RANGE("out of range"),
		ERROR_INVALID_BIT_SET("invalid bit set"),
		ERROR_TOO_MANY_BITS_SET("too many bits set"),
		ERROR_MICROLINK_ENGINE_STOPPED("Microlink engine stopped"),
		ERROR_WRITE_READ_MISMATCH("read after set did not return the set value"),
		ERROR_WRITE_TIME_OUT("Microlink write timed out"),
		ERROR_INVALID_VALUE_TYPE("invalid value type");
		
		private String theString = "";

		MicroLinkWriteReturnCode(String aString)
		{
			theString = aString;
		}

		/**
		 * Provides a string representation of the enumeration. 
		 **/		
		public String toString()
		{
			return theString;
		}
		
		/**
		* Converts and initializes this class from MicroLinkWriteException's ReturnCode. 
		* 
		* @param aex The reference to original exception
		* 
		* @return The converted ReturnCode
		* */
		public static MicroLinkWriteReturnCode createMicroLinkWriteReturnCode( final com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException aex )
		{
			MicroLinkWriteReturnCode areturnCode = MicroLinkWriteReturnCode.ERROR_UNKNOWN;
			if( null == aex ) 
			{   
				return areturnCode;
			}
			
			// Codes not listed here fall to default and stay ERROR_UNKNOWN.
			switch ( aex.getReturnCode() )
			{
				case SUCCESS:
					areturnCode = MicroLinkWriteReturnCode.SUCCESS;
					break;
				case ERROR_UNKNOWN:
					areturnCode = MicroLinkWriteReturnCode.ERROR_UNKNOWN;
					break;
				case ERROR_READ_ONLY:
					areturnCode = MicroLinkWriteReturnCode.ERROR_READ_ONLY;
					break;
				case ERROR_OUT_OFF_RANGE:
					areturnCode = MicroLinkWriteReturnCode.ERROR_OUT_OFF_RANGE;
					break;
				case ERROR_INVALID_BIT_SET:
					areturnCode = MicroLinkWriteReturnCode.ERROR_INVALID_BIT_SET;
					break;
				case ERROR_TOO_MANY_BITS_SET:
					areturnCode = MicroLinkWriteReturnCode.ERROR_TOO_MANY_BITS_SET;
					break;
				case ERROR_MICROLINK_ENGINE_STOPPED:
					areturnCode = MicroLinkWriteReturnCode.ERROR_MICROLINK_ENGINE_STOPPED;
					break;	
				case ERROR_WRITE_READ_MISMATCH:
					areturnCode = MicroLinkWriteReturnCode.ERROR_WRITE_READ_MISMATCH;
					break;
				case ERROR_WRITE_TIME_OUT:
					areturnCode = MicroLinkWriteReturnCode.ERROR_WRITE_TIME_OUT;
					break;
				case ERROR_INVALID_VALUE_TYPE:
					areturnCode = MicroLinkWriteReturnCode.ERROR_INVALID_VALUE_TYPE;
					break;												
				default:
					break;
			}
			return areturnCode;
		}
		
	}
}
