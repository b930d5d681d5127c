package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;

/**
 * The ConfigDataObject based on BaseDataObject class for configuration data.
 * Every get and set operation rejects the requested object id.
 */
public class ConfigDataObject extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{		
	/**
	 * Reference to the device permanent storage.
	 */
	private IPermanentStorage thePermanentStorage;
	/**
	 * This is the componentId of the independent power source.
	 */
	private ComponentID theComponentId;
	/**
	 * This is the independent power source object.
	 */
	private IIndependentPowerSource thePowerSource;
	/**
	 * Name handed to setDataObjectName in the constructor; both data object classes pass their own
	 * class name this way.
	 */
	private String kDataObjectName = "ConfigDataObject";
	/**
	 * The object used to hold the result of a data request (cached value)
	 */
	private Object theCachedValue;

	/**
	 * This is the constructor for the ConfigDataObject
	 * @param configuration
	 * @param thePowerSource
	 */

	private ConfigDataObject (IConfiguration configuration, IIndependentPowerSource thePowerSource)
	{
		// Storage and component id are read from the configuration once, here, so a later change
		// to the configuration is not seen by this object.
		thePermanentStorage = configuration.getPermanentStorage();
		theComponentId = configuration.getComponentId();
		// The constructor is private, so instances can only be created from within this class.
		this.thePowerSource = thePowerSource; 
        // The name is set only after the fields are assigned, as the last constructor step.
        setDataObjectName(kDataObjectName);

	}

	/**
	 * This is the getData function for the ConfigDataObject.
	 * It rejects every object id.
	 * @param id
	 * @param cost
	 * @throws InvalidObjectIdException always
	 * @throws NotInitializedException
	 * @return never returns normally
	 */
	public GetResult getData(ObjectId id, int cost) throws InvalidObjectIdException, NotInitializedException{ 
	    // Every id is rejected, so the cost argument and the cached value field are never
	    // consulted.
	    throw new InvalidObjectIdException();
	}
	/**
	 * Rejects every object id.
	 * @param id the ID of the data object
	 * @return never returns normally
	 * @throws InvalidObjectIdException always
	 * @throws CommunicationException
	 */
	public GetResult getNonCachedData(ObjectId id) throws InvalidObjectIdException, CommunicationException {
	    // Rejects ids the same way as getData, so callers cannot tell a cached read from a device
	    // read by the outcome.
	    throw new InvalidObjectIdException();
	}
    /**
     * Rejects every object id.
     */
    public DataChange setData(ObjectId id, Object data, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		// Throws before touching data or result, so the SetResult passed in is left as the caller
		// gave it.
		throw new InvalidObjectIdException();
    }
    
}
