package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;

/**
 * The purpose of using a class outside the native library class is to follow the JAVA way of isolation and to make the component 
 *testing to be easier.<BR>
 *
 */
public interface IUsbUps {

	/**	
	 * @return The Device paths for this UPS
	 */
	public abstract String getDevicePath();
	

	/**
	 * @return The serial number of the device for this UPS
	 */
	public abstract String getSerialNumber();
	

    /** Performs any cleanup needed when destroying the Java UsbUps
     *	(cleans up Native UsbUps) This method is triggered as a result of
     * 	finalize() automatically by Garbage collector as well as whenever a 
     *  reset happens for any power device.
    */
	public abstract void destroy();
	
	/**
	 * @return True, if the Power device is opened, otherwise false.
	 */
	public abstract boolean openPowerDevice();
	
	/**
	 * 
	 * @return True, if the Power device is closed, otherwise false.
	 */
	public abstract boolean closePowerDevice();
	
	/**
	 * 
	 * @return True, if the Power device is opened, otherwise false
	 */
	public abstract boolean isPowerDeviceOpen();
	
	/**
	 * In conjunction with getRange 
	 * @param aPath Path in UPS to get information from.
	 * @param aType Type of data to get (aType is only used for int data).
	 * @return Data if it sucessfully retrieved it. If aType is integer, returned Object will be of type 'Integer'.  
	 * Will return <code>null</code> if failed or could not find data.
	 */
	public abstract Object get(String aPath, int aType) 
			throws DeviceClosedException;
	
	/**
	 * In Conjunction with get and getRange()
	 * @param aPath Path to set information into
	 * @param aData Data value, must be formated according to aType
	 * @param aType Format of the data.
	 * @return True if it sucessfully set data
	 */
	public abstract boolean set(String aPath, String aData, int aType);
	
/**
 * 
 * @param aPath Path in UPS to get information from
 * @param aType Format of data
 * @return If aType is <code>Integer</code>, returns Integer object with range, otherwise returns <code>null</code>
 */
	public abstract  Integer getRange(String aPath, int aType);
}
