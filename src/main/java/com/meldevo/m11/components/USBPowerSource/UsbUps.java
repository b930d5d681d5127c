/*
 * Wraps one native UPS object, created from a device path and serial number, whose handle is kept
 * in theNativeObjPtr. Each public method passes the handle to its native overload, but only when
 * the ApcUsb library is loaded. Otherwise the booleans return false, get and getRange return null
 * and no native object exists. destroy frees the object and zeroes the handle, and finalize calls
 * destroy.
 */
package com.meldevo.m11.components.USBPowerSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The purpose of using a class outside the native library class is to follow the JAVA way of isolation and 
 * to make the component testing to be easier.<BR>
 *
 */
public class UsbUps implements IUsbUps{
	
	private static final Logger theLogger = LogManager.getLogger(UsbUps.class);
	
	private String theSerialNumber = null;
	private String theDevicePath = null;		
	/**
	 * Zero means no native object: either the library was not loaded at construction, or destroy
	 * has already run.
	 */
	private long theNativeObjPtr = 0;
    private static boolean theLibraryIsLoaded = false;
	
	/**
	 * These overload the public methods by name and take the handle as an extra first argument,
	 * which is how Java and native calls are told apart.
	 */
	native private long create(String devicePath, String serialNumber);
	native private void destroy( long nativeObjPtr );		
	native private boolean openPowerDevice(long nativeObjPtr );
	native private boolean closePowerDevice(long nativeObjPtr );
	native private boolean isPowerDeviceOpen( long nativeObjPtr );	
	native private Object get(long nativeObjPtr, String aPath, int aType);	
	native private boolean set(long nativeObjPtr, String aPath, String aData, int aType);	
	native private Object getRange(long nativeObjPtr, String aPath, int aType);
	
	
	// Value types and range selectors passed to the native library
	public static final int kValTypeStr 	= 0;
	public static final int kValTypeInt 	= 1;
	public static final int kValTypeBool 	= 2;
	public static final int kValTypeMask 	= 3;
	public static final int kMinRangeVal 	= 0;	// Min. value Range
	public static final int kMaxRangeVal 	= 1;	// Max. value Range
	
	static{
		try{
			// ApcUsb loads the same library. The JDK ignores repeated loads of the same library
			// name within one class loader, so each class just sets its own flag.
			System.loadLibrary("ApcUsb");
			theLibraryIsLoaded = true;
		}
		
		catch(UnsatisfiedLinkError ex){
			theLibraryIsLoaded = false;
			theLogger.error("Problem loading library " + ex);
		}
	}
	
	/**
	 * Constructor: 
	 *Takes in a device path and its corresponding serial number 
	 *and creates the native UPS object when the library is loaded.
	 *
	 */
	public UsbUps(String devicepath, String serialnumbers)
	{		
		theLogger.debug("Constructor() aDevicePath: " + devicepath + ", aSerialNumber: "+serialnumbers);
		 
		theDevicePath = devicepath;		
		theSerialNumber = serialnumbers;
		if(theLibraryIsLoaded){
			theNativeObjPtr = create(theDevicePath, theSerialNumber);
		}
	}
		
	public String getDevicePath()
	{
		theLogger.debug( "getDevicePath() theDevicePath: " +theDevicePath );
		return theDevicePath;		
	}
	
	public String getSerialNumber()
	{
		theLogger.debug("getSerialNumber() theSerialNumber: " + theSerialNumber);
		return theSerialNumber;
	}
	
	// Releases the native object
	public void destroy()
	{	theLogger.debug( "destroy() " );
	
		if(theLibraryIsLoaded) {
			// The handle is zeroed after the native release, so later calls pass 0 instead of the
			// freed value.
			destroy(theNativeObjPtr);
			theNativeObjPtr = 0;
		}
	}
	
	protected void finalize()
	{
		destroy();		
	}
	
	public boolean openPowerDevice(){
		theLogger.trace("openPowerDevice() ");
		
		boolean ret_flag = false;
		// Without the library this stays false, so callers cannot tell a missing library from a
		// device that failed to open.
		if(theLibraryIsLoaded)
			ret_flag = openPowerDevice( theNativeObjPtr );
		
		theLogger.trace("() ret_flag: " + ret_flag);
		return ret_flag;
	}
	
	public boolean closePowerDevice(){
		theLogger.trace("closePowerDevice() ");
		
		boolean ret_flag = false;
		if(theLibraryIsLoaded)
			ret_flag = closePowerDevice(theNativeObjPtr);
		
		theLogger.trace("() ret_flag: " + ret_flag);
		return ret_flag;
	}
	
	public boolean isPowerDeviceOpen()
	{
		theLogger.debug("isPowerDeviceOpen() ");
		
		boolean ret_flag = false;
		if(theLibraryIsLoaded)
			ret_flag = isPowerDeviceOpen(theNativeObjPtr);
		
		theLogger.debug("() ret_flag: " + ret_flag);
		return ret_flag;
	}
	
	public Object get(String aPath, int aType)
	{
		theLogger.debug("get() aPath: " + aPath + ", aType: " +aType);
		
		Object ret_data = null;
		// Null comes back both when the library is missing and when the native side finds nothing.
		// aType goes through unchanged, such as kValTypeInt, for which the interface promises an
		// Integer.
		if(theLibraryIsLoaded)
			ret_data = get(theNativeObjPtr, aPath, aType);
		
		theLogger.debug("() ret_data: " + ret_data);
		return ret_data;
	}
	
	public boolean set( String aPath, String aData, int aType)
	{
		theLogger.debug( "set() aPath: " + aPath + ", aData: " + aData + ", aType: " + aType );
		
		boolean ret_flag = false;
		if(theLibraryIsLoaded)
			ret_flag = set(theNativeObjPtr, aPath, aData, aType); 
		
		theLogger.debug("() ret_flag: " + ret_flag);
		return ret_flag;		
	}
	
	public Integer getRange(String aPath, int aType)
	{
		theLogger.traceEntry(aPath, aType);
		
		Integer ret_data = null;	
		if( theLibraryIsLoaded) {
			
			Object data = getRange(theNativeObjPtr, aPath, aType); 

			// instanceof is false for null and for any non-Integer result, so either case returns
			// null.
			if(data instanceof Integer){	
				ret_data = (Integer) data;
			}
		}
		return ret_data;
	}

}
