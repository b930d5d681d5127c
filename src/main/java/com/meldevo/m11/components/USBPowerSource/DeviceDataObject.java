/*
 * Holds a power source and a device translator, gives itself a name and marks itself dynamic
 * through BaseDataObject setters, then answers no request. Reads, cached or not, and writes end in
 * InvalidObjectIdException; updates end in InvalidValueException.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;

import java.util.Vector;

/**
 * The DeviceDataObject based on BaseDataObject class, marked as dynamic.
 * Every get and set operation rejects the requested object id,
 * and updateData always fails with InvalidValueException.
 */
public class DeviceDataObject extends BaseDataObject implements IReadableDataObject,IWritableDataObject, IUpdatableDataObject
{	
	private String kDataObjectName = "DeviceDataObject";
	private IIndependentPowerSource thePowerSource;
	private IDeviceTranslator theDeviceTranslator;
	private Object theCachedValue;
	
	private DeviceDataObject(IIndependentPowerSource thePowerSource, IDeviceTranslator theDeviceTranslator)
	{
		this.thePowerSource = thePowerSource; 
		this.theDeviceTranslator = theDeviceTranslator;
        // Field initializers run before the constructor body, so kDataObjectName already holds its
        // text here.
        setDataObjectName(kDataObjectName);
        // Unlike ConfigDataObject, which never calls setDynamic, this object is flagged dynamic.
        setDynamic(true);
	}
	public GetResult getData(ObjectId id, int cost) throws InvalidObjectIdException, NotInitializedException{
		// The cost argument is ignored, and no cache lookup happens before the throw.
		throw new InvalidObjectIdException();
	 }
	
	public GetResult getNonCachedData(ObjectId id) throws InvalidObjectIdException, CommunicationException {
		// The same exception as getData, so a caller cannot tell the cached path from the
		// non-cached one.
		throw new InvalidObjectIdException();
	}
	/**
	 * Rejects every object id.
	 */
	public DataChange setData(ObjectId id, Object newValue, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		throw new InvalidObjectIdException();
		}
    /**
     * Always fails with InvalidValueException.
     */
	public Vector updateData() throws InvalidValueException, CommunicationException {
		// A caller catching only InvalidObjectIdException will not catch this exception.
		throw new InvalidValueException();
		}

}
