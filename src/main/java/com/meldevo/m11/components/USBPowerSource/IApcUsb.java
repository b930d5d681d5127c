package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceDoesNotExistException;

import java.util.Vector;

/**
 * This is the distinct implementation of ApcUsb's functionality that can be mocked to test classes.
 */


public interface IApcUsb {
	
	/**
	 * @return the total number of power devices 
	 */
	public abstract int enumPowerDevices();
	
	/**
	 * Resets the list of power devices. After invoking this method no power device could be accessed
	 *
	 */
	public abstract void resetPowerDeviceList();
	
	/**
	 * @param serialNumber The serial number to be queries   
	 * @return Device that matches the serial number
	 * @throws DeviceDoesNotExistException If the serial number is null or no device matches it
	 */
	
	public abstract IUsbUps getPowerDevice(String serialNumber) throws DeviceDoesNotExistException;
	
	/**
	 * @return All the devices for get operation 
	 * Vector of Devices accessible
	 */
	public abstract Vector<IUsbUps> getAllDevices();

}
