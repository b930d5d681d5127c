package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Java side of one native device object. Every public call forwards theNativeObjPtr to the
 * matching native method.
 */
public class UsbUps
{
	private final static Logger theLogger = Logger.getLogger(UsbUps.class);
	private String theSerialNumber = null;
	private String theDevicePath = null;
	/**
	 * Handle returned by create. It is 0 while the library is unloaded and after destroy.
	 */
	private long theNativeObjPtr = 0;
	private IProtocolResourceLoader theResourceLoader;

	/**
	 * static variables to determine if native library was loaded
	 */
	private static boolean theLibraryIsLoaded = false;

	public static final int kValTypeStr = 0;
	public static final int kValTypeInt = 1;
	public static final int kValTypeBool = 2;
	public static final int kValTypeMask = 3;

	public static final int kMinRangeVal = 0;
	public static final int kMaxRangeVal = 1;

	/**
	 * Load the APCUsb library.
	 */
	private static void loadLibrary(IProtocolResourceLoader theResourceLoader)
	{
		if (!theLibraryIsLoaded)
		{
			try
			{
				if (theResourceLoader != null)
				{
					theResourceLoader.loadProtocolLibrary("ApcUsb_ul");
				}
				else
				{
					System.loadLibrary("ApcUsb_ul");
				}
				theLibraryIsLoaded = true;
			}
			catch (UnsatisfiedLinkError e)
			{
				theLibraryIsLoaded = false;
				theLogger.error("UsbUps:", e);
			}
			catch (SecurityException e)
			{
				theLibraryIsLoaded = false;
				theLogger.error("UsbUps:", e);
			}
		}
	}

	/**
	 * Constructor for this object
	 */
	public UsbUps(String path, String serialNumber, IProtocolResourceLoader theResourceLoader)
	{
		this.theDevicePath = path;
		this.theSerialNumber = serialNumber;
		this.theResourceLoader = theResourceLoader;

		loadLibrary(this.theResourceLoader);
		// Without the library the handle stays 0, and every wrapper below returns false or null
		// without any native call.
		if (theLibraryIsLoaded)
		{
			theNativeObjPtr = create(theDevicePath, theSerialNumber);
		}
	}

	/**
	 * Get the path of the device.
	 */
	public String getDevicePath()
	{
		return theDevicePath;
	}

	/**
	 * getSerialNumber(): Get the serial number of this object.
	 */
	public String getSerialNumber()
	{
		return theSerialNumber;
	}

	/**
	 * destroy(): Destroy this object.
	 */
	public void destroy()
	{
		if (theLibraryIsLoaded)
		{
			// Also runs when the handle is already 0, for example when finalize follows an
			// explicit destroy.
			destroy(theNativeObjPtr);
			// Zeroing means a later destroy passes 0 rather than the address just released.
			theNativeObjPtr = 0L;
		}
	}

	/**
	 * openPowerDevice(): Open this device.
	 */
	public boolean openPowerDevice()
	{
		boolean devicesOpened = false;

		if (theLibraryIsLoaded)
		{
			// False both when the library is missing and when the native open fails; callers
			// cannot tell these apart.
			devicesOpened = openPowerDevice(theNativeObjPtr);
		}

		return devicesOpened;
	}

	/**
	 * closePowerDevice(): Close this device.
	 */
	public boolean closePowerDevice()
	{
		boolean devicesClosed = false;

		if (theLibraryIsLoaded)
		{
			devicesClosed = closePowerDevice(theNativeObjPtr);
		}

		return devicesClosed;
	}

	/**
	 * isPowerDeviceOpen(): Determine if this device is open.
	 */
	public boolean isPowerDeviceOpen()
	{
		boolean isDeviceOpen = false;

		if (theLibraryIsLoaded)
		{
			isDeviceOpen = isPowerDeviceOpen(theNativeObjPtr);
		}

		return isDeviceOpen;
	}

	/**
	 * Get variable from this object.
	 */
	public Object get(String variable, int varType)
	{
		Object theVariableValue = null;

		if (theLibraryIsLoaded)
		{
			// Null when the library is not loaded.
			theVariableValue = get(theNativeObjPtr, variable, varType);
		}

		return theVariableValue;
	}

	/**
	 * readMicrolinkRow(): Read the Microlink message on this object.
	 */
	public ByteBuffer readMicrolinkRow()
	{
		ByteBuffer theReadBytes = null;

		if (theLibraryIsLoaded)
		{
			// Null when the library is not loaded; otherwise the buffer comes straight from the
			// native side.
			theReadBytes = readMicrolinkRow(theNativeObjPtr);
		}

		return theReadBytes;
	}

	/**
	 * writeSingleByteCommand(): Write a single byte command to this object.
	 */
	public boolean writeSingleByteCommand(byte writeByte)
	{
		boolean writeSuccess = false;

		if (theLibraryIsLoaded)
		{
			writeSuccess = writeSingleByteCommand(theNativeObjPtr, writeByte);
		}

		return writeSuccess;
	}

	/**
	 * writeMultiByteMessage(): Write a multi byte message to this object.
	 */
	public boolean writeMultiByteMessage(byte[] writeBytes)
	{
		boolean writeSuccess = false;

		if (theLibraryIsLoaded)
		{
			writeSuccess = writeMultiByteMessage(theNativeObjPtr, writeBytes);
		}

		return writeSuccess;
	}

	/**
	 * Set the value of a variable on this object.
	 */
	public boolean set(String variable, String value, int varType)
	{
		boolean theVariableValue = false;

		if (theLibraryIsLoaded)
		{
			// The value is always passed as a String, whatever varType is.
			theVariableValue = set(theNativeObjPtr, variable, value, varType);
		}

		return theVariableValue;
	}

	/**
	 * Get the min or max range for a particular variable.
	 */
	public Object getRange(String variable, int varType)
	{
		Object range = null;

		if (theLibraryIsLoaded)
		{
			range = getRange(theNativeObjPtr, variable, varType);
		}

		return range;
	}

	/**
	 * Frees the native object if it was never destroyed explicitly.
	 */
	protected void finalize()
	{
		this.destroy();
	}

	/*
	 * Native methods to get and set data via the ApcUsb library.
	 */

	/**
	 * create(): Native method to create the native device object.
	 */
	private native long create(String path, String serialNumber);

	/**
	 * destroy(): Native method to destroy the native device object.
	 */
	private native void destroy(long nativeObjPtr);

	/**
	 * openPowerDevice(): Open this UPS.
	 */
	private native boolean openPowerDevice(long nativeObjPtr);

	/**
	 * closePowerDevice(): Close this UPS.
	 */
	private native boolean closePowerDevice(long nativeObjPtr);

	/**
	 * isPowerDeviceOpen(): Determine if this power device is open.
	 */
	private native boolean isPowerDeviceOpen(long nativeObjPtr);

	/**
	 * get(): Get a value from this power device.
	 */
	private native Object get(long nativeObjPtr, String name, int type);

	/**
	 * set(): Set a value to this power device.
	 */
	private native boolean set(long nativeObjPtr, String name, String value, int type);

	/**
	 * getRange(): Get the min or max range for a particular variable.
	 */
	private native Object getRange(long nativeObjPtr, String name, int type);

	/**
	 * writeMultiByteMessage(): Write a multi-byte message to this power device.
	 */
	private native boolean writeMultiByteMessage(long nativeObjPtr, byte[] writeBytes);

	/**
	 * writeSingleByteCommand(): Write a single byte command to this power device.
	 */
	private native boolean writeSingleByteCommand(long nativeObjPtr, byte writeByte);

	/**
	 * readMicrolinkRow(): Read the Microlink message from this power device.
	 */
	private native ByteBuffer readMicrolinkRow(long nativeObjPtr);
}
