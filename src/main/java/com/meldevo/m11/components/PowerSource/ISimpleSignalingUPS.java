package com.meldevo.m11.components.PowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.InterruptException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;

/**
 * Allows control over a UPS that is capable of simple signaling 
 * [Share-UPS, IE-Card]
 *
 */
public interface ISimpleSignalingUPS 
{
	/**
	 * Opens access to the device
	 * @throws DeviceOpenException If the device was not properly opened
	 */
	public void openDevice() 
			throws DeviceOpenException;
	
	/**
	 * Closes access to the device. After this method, queryDevice and WriteToDevice would be meaningless.
	 * It is possible to invoke closeDevice on a close device and vice versa, potentially invoking unwanted 
	 * behavior. It is left to the calling class to make sure that the code is as it should be. 
	 */
	public void closeDevice();
		
	/**
	 * Locks a device so that only one thread can use it
	 * @throws DeviceClosedException If the device associated with the adapter is closed
	 * @throws InterruptException If lock fails */
	public void lockDevice() 
			throws DeviceClosedException, 
				InterruptException;
		
	/**
	 * Unlocks a given device to allow other threads to use the device
	 */
	public void unlockDevice();
	
	/**
	 * Allows the calling thread to query the UPS for its current state.
	 * @param aPath The path to query
	 * @return The current device state as a string
	 * @throws TimeoutException If the read attempt timed out
	 * @throws DeviceClosedException If the device is closed
	 * @throws DeviceLockException If the thread does not own the device
	 */
    public String queryDevice(String aPath) 
    		throws TimeoutException, 
    			DeviceClosedException, 
    			DeviceLockException;
    
    /**
	 * Allows the calling thread to write to the device
	 * @param aCommand The Command to write to the device
	 * @throws DeviceLockException If the thread does not own the device
	 * @throws DeviceClosedException If the device is not open 
	 */
	public void writeToDevice(String aCommand) 
			throws DeviceLockException, 
				DeviceClosedException;
	
	/**
	 * @return True if the device is open, False otherwise
	 */
	public boolean isDeviceOpen();
}
