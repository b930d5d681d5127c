package com.meldevo.m11.components.USBPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
*
* Configuration item kept in permanent storage. Reads are served from the cached value,
* which is loaded on first access and refreshed on writes.
*
*/

public  class TimeOnBatteryThreshold extends BaseDataObject implements IReadableDataObject, IWritableDataObject  {

    /**
     *    Data member that references the permanent storage
     */
    private IPermanentStorage  thePermanentStorage;

    /**
     *    Component id under which the value is stored
     */
    private ComponentID        theComponentId;

    /**
     *    Data member cache
     */
    private Integer           theCachedValue;

    /**
     *    Data object name
     */
    private static final String kDataObjectName   = "TimeOnBatteryThreshold";

    /**
     *    Supported oid 
     */
    private static final ObjectId kObjectId       = com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold.kOid;

    /**
     *    Configuration key
     */
    private static final String kConfigurationKey = "TimeOnBatteryThreshold";

    /**     
     *   Default value
     */
    private static final Integer kDefaultValue    = new Integer(300);
    
    private static final int   kMaxValue          = 3600;


    /**
     *  Constructor
     *
     */
    public TimeOnBatteryThreshold(IConfiguration aConfiguration)  {

        // The configuration is read once here; storage and component id are kept for every later
        // read and write.
        thePermanentStorage =  aConfiguration.getPermanentStorage();
        theComponentId = aConfiguration.getComponentId();
        setDataObjectName(kDataObjectName);
	addSupportedOid(kObjectId);

    }

    /**
     * getData - Public methods.
     *
     * @param anOid - oid of the requested data object
     *
     * @return GetResult - Data retrieved from the cache; the cache is loaded
     *                     from permanent storage if it is still empty.
     *
     * @exception InvalidObjectIdException
     */


    public GetResult getData(ObjectId anOid, int aLevelOfAccess)
        throws InvalidObjectIdException, NotInitializedException  {

	// Is the oid supported by this DataObject?
	if (!supportsOid(anOid)) {
	    DEBUG.Trace("TimeOnBatteryThreshold invalid oid exception");
            throw new InvalidObjectIdException();
	}

        GetResult theGetResult = new GetResult();

        switch (aLevelOfAccess)  {

        case 0: // value

          // The first value read loads the cache from storage; any exception leaves the cache null
          // and the result carries null.
          if(theCachedValue == null)
          {
            try
            {
	      theGetResult = getNonCachedData(kObjectId);
              theCachedValue = (Integer)theGetResult.getValue();

            }
            catch(Exception e)
            {
                // ignore
            }
          }
          // This overwrites the value from getNonCachedData, so the caller sees the cache, null if
          // loading failed.
          theGetResult.setValue(theCachedValue);
          break;

        case 1: // availability

          // Availability only reports whether the cache is filled; it never loads it.
          theGetResult.setValue( 
                null == theCachedValue ? kNotAvailable : kAvailable);
          break;

        case 3: // formatter
          theGetResult.setValue(new NumberFormatter(this));
          break;

        default:
          // Levels other than 0, 1 and 3 give an error result rather than an exception.
          theGetResult.setError();
        }
        return theGetResult;
    }



    /**
     * This function reads directly from the permanent storage,
     * it does not read from the cached value. Missing or invalid
     * entries yield the default value.
     *
     * @return GetResult
     *
     * @exception InvalidObjectIdException was thrown
     * @exception CommunicationException was thrown
     * @exception InvalidValueException was thrown
     */
    public GetResult getNonCachedData(ObjectId anOid)
	throws InvalidObjectIdException,
	       CommunicationException,
               InvalidValueException
    {

	// Is the oid supported by this DataObject?
	if (!supportsOid(anOid)) {
	    DEBUG.Trace("TimeOnBatteryThreshold invalid oid exception");
            throw new InvalidObjectIdException();
	}

	GetResult theGetResult = new GetResult();
        // Starting from the default of 300 means a missing or failed read yields 300.
        Integer  theValue = kDefaultValue; 


        try
        {

            theValue = (Integer)thePermanentStorage.readData(theComponentId,
                                                                kConfigurationKey);

            // A stored value outside 0 to 3600 is replaced by the default, e.g. a stored 4000 is
            // read back as 300.
            if(!validateResponse(theValue))
            {
                theValue = kDefaultValue;
            }
        }
        catch(StorageEntryException e)
        {
            // A missing or unreadable entry is reported as the default, not as an error.
            theValue = kDefaultValue;           
        }
	theGetResult.setValue(theValue);
        return theGetResult;
    }



    /**
     *   This method tries to SET the value.
     *   If the value differs from the cache, it is written to permanent
     *   storage and the cached value is updated. The SetResult reflects
     *   whether the write succeeded. An invalid value throws an exception.
     *
     *   @param   anOid      ObjectId of the data object
     *   @param   anObject   Value to store
     *   @param   aSetResult Result object
     *
     */
    public DataChange setData(ObjectId anOid, Object anObject,
                              SetResult aSetResult)
        throws InvalidObjectIdException,
               CommunicationException,
               InvalidValueException
    {
        DataChange aChange = null;
        Integer theValue;

        // Is the oid supported by this DataObject?
        if(!supportsOid(anOid)) {
             DEBUG.Trace("TimeOnBatteryThreshold invalid oid exception");
             throw new InvalidObjectIdException();
        }


        //
        // Check for the correct object type
        //
        if(null == aSetResult ||
           null == anObject || !(anObject instanceof Integer) ||
           !validateResponse(((Integer)anObject)))
        {
           DEBUG.Trace("TimeOnBatteryThreshold Verification failed");
           throw new InvalidValueException();
        }

        theValue = (Integer)anObject;

        try {
            // Only a real change is written and reported; the first set always writes because the
            // cache starts null.
            if(theCachedValue == null || !theValue.equals(theCachedValue))
            {
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, theValue);
                // The cache changes only after a successful write, so a failed write leaves cache
                // and storage agreeing.
                theCachedValue = theValue;
                aChange =  new DataChange(anOid, theCachedValue);
            }
            // An unchanged value also counts as success, but returns a null change.
            aSetResult.setSuccessful(true);
        }
        catch (StorageEntryException e)
        {
           DEBUG.Trace("TimeOnBatteryThreshold Storage Entry Exception");
           aSetResult.setSuccessful(false);
        }
        return (aChange);
    }


    /**
     * validateResponse - This method determines if the value sent is within the parameters required.
     */
    private boolean validateResponse(Integer aValue)
    {
        boolean isValid = true;

        // Both ends are inclusive: 0 and 3600 are valid, -1 and 3601 are not.
        if(aValue.intValue() < 0 || aValue.intValue() > kMaxValue)
        {
            isValid = false;
        }
        return isValid;
    }
}
