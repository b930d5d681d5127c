/*
 * Wraps one native USB power-device object behind Java methods that forward a stored native handle
 * to private native calls. The static block tries to load the "ApcUsb" library, and the
 * constructor calls create only when that load succeeded. Every public wrapper checks the same
 * load flag and returns false or null without calling native code when the library is absent.
 * Callers open the device, read or write properties with get, set and getRange, close it, then
 * call destroy.
 */
package com.meldevo.m11.components.USBPowerSource;

/**
 * UsbUps provides a set of very basic JNI interfaces to
 * the native software that we have.
 */
public class UsbUps 
{
	private String theSerialNumber = null;
	private String theDevicePath = null;
	/**
	 * Holds the handle that create returns; it stays 0 when the library did not load, and destroy
	 * resets it to 0.
	 */
	private long theNativeObjPtr = 0;
	
	// If the library isn't loaded, do nothing
	private static boolean theLibraryIsLoaded = false;
	/**
	 * Runs once when the class loads; catching UnsatisfiedLinkError keeps the class usable, and
	 * every wrapper then falls back to false or null.
	 */
	static
		{	
			try
			{
				System.loadLibrary("ApcUsb");
				theLibraryIsLoaded = true;
			}		
			catch ( UnsatisfiedLinkError e )
			{
				theLibraryIsLoaded = false;
			}
		};


	// Note: These are flags - these must match the defines in the JNI code
	public static final int kValTypeStr 	= 0x0000;
	public static final int kValTypeInt 	= 0x0001;
	public static final int kValTypeBool 	= 0x0002;

	/**
	 * Covers the two low bits of aFlags that pick the value type, e.g. kValTypeBool (2) &
	 * kValTypeMask (3) gives 2.
	 */
	public static final int kValTypeMask 	= 0x0003;

	public static final int kMinRangeVal	= 0;
	public static final int kMaxRangeVal 	= 1;


	public UsbUps( String aDevicePath, String aSerialNumber )
	{
		theDevicePath = aDevicePath;
		theSerialNumber = aSerialNumber;

		if( true == theLibraryIsLoaded )
			theNativeObjPtr = create( theDevicePath, theSerialNumber );
	}
	
	/**
	 * getDevicePath
	 * 
	 * @return		String		devicePath
	 */	
	public String getDevicePath()
	{
		return theDevicePath;
	}
	
	/**
	 * getSerialNumber
	 * 
	 * @return		String		serialNumber
	 */		
	public String getSerialNumber()
	{
		return theSerialNumber;
	}	
	
	public void destroy()
	{
		if( true == theLibraryIsLoaded )
		{
			// Release the native object
			destroy( theNativeObjPtr );
			// After the native release, later wrapper calls pass 0 instead of the old handle.
			theNativeObjPtr = 0;
		}
	}
	
	public boolean openPowerDevice()
	{
		boolean retVal = false;

		if( true == theLibraryIsLoaded )
			retVal = openPowerDevice( theNativeObjPtr );

		return retVal;
	}
	
	public boolean closePowerDevice()
	{
		boolean retVal = false;

		if( true == theLibraryIsLoaded )
			retVal = closePowerDevice( theNativeObjPtr );

		return retVal;
	}
	
	public boolean isPowerDeviceOpen()
	{
		boolean retVal = false;

		if( true == theLibraryIsLoaded )
			retVal = isPowerDeviceOpen( theNativeObjPtr );

		return retVal;
	}

	/**
	 * aFlags carries a kValType value; the result is whatever Object the native get builds, or
	 * null without the library.
	 */
	public Object get( String aProperty, int aFlags )
	{
		Object retVal = null;

		if( true == theLibraryIsLoaded )
		{
			retVal = get( theNativeObjPtr, aProperty, aFlags );
		}

		return retVal;
	}

	public boolean set( String aProperty, String aValue, int aFlags )
	{
		boolean retVal = false;
		
		if( true == theLibraryIsLoaded )
		{
			retVal = set( theNativeObjPtr, aProperty, aValue, aFlags );
		}

		return retVal;
	}
	
	public Object getRange( String aProperty, int aFlags )
	{
		Object retVal = null;
		
		if( true == theLibraryIsLoaded )
		{
			retVal = getRange( theNativeObjPtr, aProperty, aFlags );
		}

		return retVal;
	}

	/**
	 * Also releases the native object when the collector finalizes this instance, even without an
	 * explicit destroy call.
	 */
	protected void finalize()
	{
		destroy();
	}

	/*
	*		     Construct
	*/
	private native long create(String aDevicePath, String aSerialNumber );
	
	/*
	*		      Destruct
	*/
	private native void destroy(long aNativeObjPtr);
	
	/*
	*		     Open Power Device
	*/
	private native boolean openPowerDevice(long aNativeObjPtr);
	
	/*
	*		     Close Power Device
	*/
	private native boolean closePowerDevice(long aNativeObjPtr);
	
	/*
	*		     Is Power Device Open
	*/
	private native boolean isPowerDeviceOpen(long aNativeObjPtr);
	
	/*
	*		     Get
	*/
	private native Object get(long aNativeObjPtr, String aProperty, int aFlags );

	/*
	*		     Set
	*/
	private native boolean set(long aNativeObjPtr, String aProperty, String aValue, int aFlags);
	
	/*
	*		      Get Range
	*/
	private native Object getRange(long aNativeObjPtr, String aProperty, int aFlags );

};
