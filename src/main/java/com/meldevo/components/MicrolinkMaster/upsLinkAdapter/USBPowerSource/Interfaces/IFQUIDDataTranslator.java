package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.Interfaces;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

/**
 * This interface declares methods used to read and writes values from a UPS
 * device via FQUIDs.
 */
public interface IFQUIDDataTranslator
{
	// Class constants
	ComponentID MICROLINKPOWERSOURCE_COMPONENT_ID = new ComponentID("MicroLinkPowerSource");
	
	// Store default/min/max turn off delays in seconds
	String BACKUPS_TURN_OFF_DELAY_KEY = "BackUPSTurnOffDelay";
	/**
	 * Turn-off delay bounds, in seconds: default 120 lies inside the 60 to 360 range.
	 */
	int BACKUPS_DEFAULT_TOFFD = 120;
	int BACKUPS_MIN_TOFFD = 60;
	int BACKUPS_MAX_TOFFD = 360;
	
	// Store default/min/max low runtime warnings in seconds
	String BACKUPS_LOW_RUNTIME_WARNING_KEY = "BackUPSLowRuntimeWarning";
	/**
	 * Low runtime warning bounds, in seconds: default 180 lies inside the 120 to 480 range.
	 */
	int BACKUPS_DEFAULT_LOW_RUNTIME_WARNING = 180;	
	int BACKUPS_MIN_LOW_RUNTIME_WARNING = 120;
	int BACKUPS_MAX_LOW_RUNTIME_WARNING = 480;
	
	/**
	 * Wider upper bound for the low runtime warning, in seconds; 7200 is two hours, fifteen times
	 * the ordinary maximum of 480.
	 */
	int BACKUPS_MAX_LONG_RUN_LOW_RUNTIME_WARNING = 7200;
	
	/**
	 * Causes a FQUID to be read. Translators will either return a data value from a previously populated data model,
	 * or will perform a read of the service before returning the data value.
	 * 
	 * @param inDevice A device object that is used to perform the read operation
	 * @return A data type wrapped in a MicroLink data type object that represents
	 *         the data value determined by the operation
	 * @throws InvalidValueException Thrown if valid data was not returned from the operation
	 */
	public IMicroLinkDataType readData(IUsbUps inDevice) throws InvalidValueException,
	                                                            DeviceClosedException,
	                                                            UnsupportedUsageException;

	/**
	 * Causes a FQUID to be written with the data to be written passed in as argument
	 * 
	 * @param inDevice A device object that is used to perform the write operation
	 * @param inDataValue The data value to be written
	 * @return <code>true</code> if the operation succeeds; <code>false</code> otherwise.
	 */
	public boolean writeData(IUsbUps inDevice, char[] inDataValue);
	
	/**
	 * Retrieve the range for this data translator
	 *  
	 * @param inDevice A device object that is used to perform the read operation
	 * @return the range values
	 */
	public Integer[] getRange(IUsbUps inDevice);
}
