package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/*****************************************************************************
* Module Name: OutputLoadThreshold
* +--------------------------+
* | OutputLoadThreshold      |
* +--------------------------+
* 
*
*****************************************************************************/
public class OutputLoadThreshold extends BaseDataObject implements IDataObject
{
    /**
     * Unused in the code shown; the threshold is held in theCachedValue.
     */
    private String theCurrentValue	= null;
   	private IStateMonitor theStateMonitor;
   	private IPermanentStorage thePermanentStorage;
   	private ComponentID theComponentId;
   	
   	//Define the Event Information
   	private static final ObjectId kObjectId				= com.meldevo.m11.ds.powersource.output.OutputLoadThreshold.kOid;
	private static final String kConfigurationKey		= "OutputLoadThreshold";
	private static final String kDataObjectName			= "OutputLoadThreshold";

	// Constant Data.
	private static final int	kDefaultValue			= 100;
	/**
	 * Null until the first read or set. Values accepted by setData lie in the 20 to 100 range.
	 */
	private Integer 			theCachedValue;

    /*****************************************************************************
    /**
     * Constructor
     * @param configuration contains the components Configuration Interface
     * @param stateMonitor - the parent components State Monitor. 
     */
    public OutputLoadThreshold( IConfiguration configuration, IStateMonitor stateMonitor )
    {
    	theStateMonitor = stateMonitor;
    	thePermanentStorage = configuration.getPermanentStorage();
    	theComponentId = configuration.getComponentId();
		
    	//Set the name of the DataObject
        setDataObjectName( kDataObjectName );

        // Add supported Oids to the list.
        addSupportedOid( kObjectId );
    }
	//****************************************************************************
	/**
	 * This method handles cached/availability/formatter requests.
	 * 
	 * @param objectId contains the ObjectId associated with the get request
	 *            being processed by this data object object. This will be the
	 *            ObjectId passed by the DataSource and need not be interrogated.
	 * @param getFieldId
	 *            contains the value specifying the particular type of get being
	 *            requested: 0 for the cached data, 1 for the availability, 3 for the formatter.
	 * @return GetResult contains either the requested data associated with the ObjectId and getFieldId or an error code indicating the data could not be retrieved.
	 * @throw InvalidObjectIdException - if the passed objectId is not one of the supported ObjectId's by the DataObject.
	 * @throw NotInitializedException
	 *****************************************************************************/
	public GetResult getData( ObjectId objectId, int getFieldId )
		throws InvalidObjectIdException, NotInitializedException
	{
		if (objectId == null || !objectId.equals(kObjectId))
			throw new InvalidObjectIdException();
		
		GetResult result = new GetResult();

		switch (getFieldId)
		{
			default:
				result.setError();
				break;

			case 0: // cached data
				// Check to see we don't have it cached.
				if (theCachedValue == null)
				{
					try
					{
						// On a cache miss the value is read from storage, or the default of 100
						// when no entry exists, and then kept.
						result = getNonCachedData(kObjectId);
						theCachedValue = (Integer) result.getValue();
					}
					catch (Exception e)
					{
						// If the read fails, theCachedValue stays null and an error result is returned.
						DEBUG.Trace("OutputLoadThreshold Exception");
						result.setError();
						break;
					}
				}
				// A new Integer is returned so callers do not hold the cached instance.
				result.setValue(new Integer(theCachedValue.intValue()));
				break;
				
			case 1: // availability
				result.setValue(new Availability( theCachedValue != null ));
				break;
				
			case 3: // formatter
				// The formatter is given 3 and 0; the threshold is an integer, so no fractional
				// digits are shown.
				result.setValue(new NumberFormatter("OutputLoadThreshold", 3, 0));
				break;
		}
		
		return result;
	}


    //****************************************************************************
    /**
     * Gets the non cached value for the OutputLoadThreshold.
     * @param objectId - Unique identifier of this data object.
     *
     * @return New Integer(threshold).
     *
     */
    public GetResult getNonCachedData( ObjectId objectId )
		throws InvalidObjectIdException, CommunicationException
	{	
		if (objectId == null || !objectId.equals(kObjectId))
			throw new InvalidObjectIdException();

    	GetResult result = new GetResult();
		// This default is returned when storage has no entry for the key; other storage failures
		// are not caught here.
		Integer thethreshold = new Integer(kDefaultValue);
	   
		try
		{
			// The stored object is cast to Integer, so the entry must have been written as an
			// Integer, which setData ensures.
			thethreshold = (Integer)thePermanentStorage.readData(theComponentId, kConfigurationKey);
		}
		catch(StorageEntryException e)
		{
			// This is okay, the default was set as allocation
		}
	
		result.setValue(thethreshold);

		return result;
	}


    /*****************************************************************************
    /** setData
     * Will write the load threshold to permanent storage after it has verified that the data
     * is in the correct range.
     *
     * @param objectId - Unique identifier of this data object.
     * @param value The data to use for the set. Should be an integer.
     * @param setResult - object to store the result of the set(successful or not).
     *
     * @exception InvalidValueException - When the value is null or out of range
     * @exception CommunicationException - When the data cannot be written
     *       to permanent storage.
     */
    public void setData( ObjectId objectId, Object value, SetResult result ) 
    	throws InvalidObjectIdException, CommunicationException, InvalidValueException 
    {
    	if (objectId == null || !objectId.equals(kObjectId))
			throw new InvalidObjectIdException();
    	
		// The cast throws ClassCastException for a value that is not an Integer, rather than
		// InvalidValueException.
		if (value == null || !verifyValue( (Integer)value )) {
			throw new InvalidValueException();
		}

		try
		{
			// Storage is written before the cache and listeners are updated, so a failed write
			// leaves the old threshold in force.
			thePermanentStorage.writeData( theComponentId, kConfigurationKey, value );
		} catch (StorageEntryException e) {
			DEBUG.Trace("OutputLoadThreshold Storage Entry Exception");
			result.setSuccessful(false);
			throw new CommunicationException(e);
		}
		
    	// Listeners are notified only when the value actually changes; writing the same threshold
    	// again stays silent.
    	if ((theCachedValue == null) || (!value.equals(theCachedValue)) ) {
    		theCachedValue = (Integer)value;
    		theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
    	}
		
		result.setSuccessful(true);
    }

    //****************************************************************************
	/**
     * This method checks the data for correctness.
     *
     * 
	 * @param data The threshold to be checked.
     * @return boolean true if the given data is validated.
    *****************************************************************************/
    private boolean verifyValue( Integer data )
    {
        boolean isValid = true;

        // Accepts 20 to 100 inclusive; for example 20 and 100 pass, 19 and 101 fail.
        if (  ( data.intValue() > 100 ) 
        		||  ( data.intValue() < 20 ) ){
       		if (OEMDebug.OEM) {
       			OEMDebug.log("OutputLoadThreshold unknown response " + data);
       		}
            isValid		= false;
        }
        return isValid;
    }

}
