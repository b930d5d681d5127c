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

public  class SleepTime extends BaseDataObject implements IReadableDataObject, IWritableDataObject  {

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
    private static final String kDataObjectName   = "SleepTime";

    /**
     *    Supported oid 
     */
    private static final ObjectId kObjectId       = com.meldevo.m11.ds.powersource.configuration.SleepTime.kOid;

    /**
     *    Configuration key
     */
    private static final String kConfigurationKey = "SleepTime";

    /**     
     *   Default value
     */
    private static final Integer kDefaultValue    = new Integer(0);



    /**
     *  Constructor
     *
     */
    public SleepTime(IConfiguration aConfiguration)  {

        // The configuration is read once here; storage and component id are kept for every later
        // read and write, so the configuration must already supply both.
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
	    DEBUG.Trace("SleepTime invalid oid exception");
            throw new InvalidObjectIdException();
	}

        GetResult theGetResult = new GetResult();

        switch (aLevelOfAccess)  {

        case 0: // value

          // The first value read loads the cache from storage; any exception leaves the cache
          // null, so this read and later ones return null until a load succeeds.
          if(theCachedValue == null)
          {
            try
            {
	      // getNonCachedData already swaps missing entries for the default of 0, so in practice
	      // the cache fills on the first read.
	      theGetResult = getNonCachedData(kObjectId);
              theCachedValue = (Integer)theGetResult.getValue();

            }
            catch(Exception e)
            {
                // ignore
            }
          }
          // This overwrites whatever getNonCachedData put in the result, so the caller always sees
          // the cached value, null if loading failed.
          theGetResult.setValue(theCachedValue);
          break;

        case 1: // availability

          // Availability only reports whether the cache is filled; it never triggers a load, so it
          // stays not available until a value read or a write happens.
          theGetResult.setValue( 
                null == theCachedValue ? kNotAvailable : kAvailable);
          break;

        case 3: // formatter
          theGetResult.setValue(new NumberFormatter(this));
          break;

        default:
          // Levels other than 0, 1 and 3, including 2, are answered with an error result rather
          // than an exception.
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
	    DEBUG.Trace("SleepTime invalid oid exception");
            throw new InvalidObjectIdException();
	}

	GetResult theGetResult = new GetResult();
        // Starting from the default means any failure below still yields 0.
        Integer  theValue = kDefaultValue; 


        try
        {

            theValue = (Integer)thePermanentStorage.readData(theComponentId,
                                                                kConfigurationKey);

            // validateResponse accepts every value, so this branch is never taken here; it is kept
            // in step with the range check used by sibling items.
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
             DEBUG.Trace("SleepTime invalid oid exception");
             throw new InvalidObjectIdException();
        }


        //
        // Check for the correct object type
        //
        if(null == aSetResult ||
           null == anObject || !(anObject instanceof Integer) ||
           !validateResponse(((Integer)anObject)))
        {
           DEBUG.Trace("SleepTime Verification failed");
           throw new InvalidValueException();
        }

        theValue = (Integer)anObject;

        try {
            // Writing only on a real change avoids storage writes and change events for repeated
            // sets; the first set always writes because the cache starts null.
            if(theCachedValue == null || !theValue.equals(theCachedValue))
            {
                thePermanentStorage.writeData(theComponentId, kConfigurationKey, theValue);
                // The cache is updated only after the write returns, so a failed write leaves
                // cache and storage agreeing.
                theCachedValue = theValue;
                aChange =  new DataChange(anOid, theCachedValue);
            }
            // An unchanged value also counts as success, but returns a null change.
            aSetResult.setSuccessful(true);
        }
        catch (StorageEntryException e)
        {
           DEBUG.Trace("SleepTime Storage Entry Exception");
           aSetResult.setSuccessful(false);
        }
        return (aChange);
    }


    /**
     * validateResponse - This method determines if the value sent is within the parameters required.
     * Every value is accepted.
     */
    private boolean validateResponse(Integer aValue)
    {
        return true;
    }
}
