package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;
import com.meldevo.m11.components.USBPowerSource.InterruptException;

import java.util.Vector;

/**
 The below is the API to be implemented by the various DeviceTranslators for the USB PS product.
*/
public interface IDeviceTranslator
{
	/**
		set the unique identifier of the device for which this instance of the DT is connecting
	*/
	public void setDeviceAddress(String inValue);

	/**
		Release all the locks and resources the device translator is used to communicate with the device
	*/
	public void reset();

	/** 
		Returns information about all Cypress devices attached
	@return vector of hash tables describing the devices
	*/
	public Vector enumerateDevices();

	/**
		Establishes a connection with the specified physical device
	@exception DeviceOpenException
	*/
	public void openDevice() throws DeviceOpenException;
	
	/**
		Ends communication with the Cypress device
	*/
	public void closeDevice();

	/**
		Returns true if this instance of this DT is open for communication, false otherwise
	@return true if open for comm
	*/
	public boolean isDeviceOpen();

	/**
		Checks whether the device responds
	@return true if the device answered
	*/
	public boolean pingDevice();

//		****************** OPERATIONS ***************************//	
	/**
		Notify the connection that you intend to keep it open and in use
	   @exception DeviceClosedException 
	   @exception InterruptException 
	*/
	public void lockDevice()
   	throws DeviceClosedException, InterruptException;

	/**
		Unlocks your use of the communication channel
	*/
	public void unlockDevice();

	/**
		This operation returns a list of allowed values.
	@param id the objectid of the property whose allowed values may need to be determined
	@return the list of allowed values
	*/
	public Vector getAllowedValues(String id)
   	throws InvalidObjectIdException; 
	
	/**
		This operation lets a caller query some property of the device. The value is returned as a scalar as it should native to the component level
	@param id the objectid of the property to return
	@return the component-level value of the property from the device
	@exception DeviceClosedException 
	@exception InvalidValueException
	@exception InvalidObjectIdException
	@exception CommunicationException
	*/
	public Object queryDevice(String id )
			  throws DeviceClosedException, DeviceLockException,
			  InvalidValueException, InvalidObjectIdException,
			  CommunicationException;


	/**
		This operation lets a caller write a value to some property of the device.
	@param id the objectid of the property to write
	@param value the component-level value to write
	@exception DeviceClosedException 
	@exception InvalidObjectIdException
	*/
	public void writeToDevice(String id, Object value)
			  throws DeviceLockException, DeviceClosedException,
			  InvalidValueException, InvalidObjectIdException,
			  CommunicationException;

	/**
		This operation performs a query for the high and low value a submitted objectid can support. The return value is
		a two-element array mapping to the two different values. By default, the first value is the low case, but in cases where
		the low value is greater than the high values for a specific property, the array will still be presented as low-to-high. 
	@return [low-high] array
	*/                                                                                                                                                                
	public Object queryRange(String id)
		throws DeviceClosedException, DeviceLockException, InvalidObjectIdException;                                                                                                        
}
