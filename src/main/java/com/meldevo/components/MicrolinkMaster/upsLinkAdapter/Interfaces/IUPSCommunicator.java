/*
 * Declares the device-level contract for talking to a UPS: open and close the device, take and
 * release a lock on it, and query or write values named by a string. The throws clauses set which
 * conditions a caller must handle at each step, such as a closed device or an interrupted wait
 * when locking, or a lock conflict when querying or writing.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.InterruptException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;

/**
 * This is the base interface into which derived classes will use for communications in and out 
 * of the UPSComponent.
 */
public interface IUPSCommunicator
{
	public void openDevice() throws DeviceOpenException;		
	public boolean isDeviceOpen();
	public void lockDevice() throws DeviceClosedException, InterruptException;
	public void unlockDevice();
	public IMicroLinkDataType queryDevice( String command_in )
		throws DeviceClosedException, DeviceLockException, InvalidValueException,
			   InvalidObjectIdException, CommunicationException, UnsupportedUsageException;	
	public void writeToDevice( String fileName_in, char writeData_in[] )
		throws DeviceLockException, DeviceClosedException, InvalidValueException,
			   InvalidObjectIdException, CommunicationException;
	public void closeDevice();
	public void forceDeviceClosed();
	/**
	 * Unlike queryRange in IAdapterPowerSource, this returns a plain Object and can throw
	 * device-closed, lock and object-id exceptions, so callers must cast the result and handle all
	 * three.
	 */
	public Object queryRange( String fileName_in )
		throws DeviceClosedException, DeviceLockException, InvalidObjectIdException;
}
