/*
 * Serves a single boolean setting from permanent storage, keyed by kConfigurationKey and the
 * configured component, under kObjectId only. getData index 0 loads the value once through
 * getNonCachedData and then answers from theCachedValue. It falls back to kDefaultValue when
 * storage gave no Boolean. Index 1 reports whether the cache is filled, and setData writes through
 * to storage before updating the cache. A wrong object id raises InvalidObjectIdException from
 * each public method.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.config;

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
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

/**
 * Boolean configuration value kept in permanent storage and cached after the first read.
 */
public class ContactViolationEnable3 extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
    // Class Attributes

    private String theCurrentValue = null;

    // Class Associations
    private IPermanentStorage thePermanentStorage;
    /**
     * Used with kConfigurationKey in every readData and writeData call.
     */
    private ComponentID theComponentId;
    
    
    // Static final values
    private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactViolationEnable3.kOid ;
    private static final String kConfigurationKey = "ContactViolationEnable3";
     private static final String kDataObjectName = "ContactViolationEnable3";
    /**
     * Returned by getData index 0 when the cache is still null after a read that did not throw.
     */
    private static final boolean kDefaultValue = false;
    /**
     * Null until storage returns a Boolean or setData succeeds; nothing in this class resets it to
     * null afterwards.
     */
    private Boolean theCachedValue;
    /********************************************************************************************

    PURPOSE: Used to:
        - Initialize

    PARAMETERS:
    Name:          Description:
    IConfiguration configuration, 

    RETURN VALUE:
        N/A
    
     ------------------------------------------------------------------------------------- */

    public ContactViolationEnable3(IConfiguration configuration) {
        // The configuration must be non-null; its storage and component id are captured once here.
        super();
        
        
        thePermanentStorage = configuration.getPermanentStorage();
        theComponentId = configuration.getComponentId();
        
        setDataObjectName(kDataObjectName);
        
        
        // Only kObjectId is added, and each public method accepts only that id.
        addSupportedOid(kObjectId);
        
        
    }

    /********************************************************************************************

    PURPOSE: Used to:
        - Get data

    PARAMETERS:
    Name:           Description:
    i_ObjectId oid, 
    int index, 

    RETURN VALUE: 
    GetResult, 

    ------------------------------------------------------------------------------------- */
    public GetResult getData ( ObjectId oid, int index )
        throws InvalidObjectIdException,
               NotInitializedException
    {
        // A null oid falls to the else branch and raises InvalidObjectIdException.
        if ((oid != null) && (oid.equals(kObjectId)))
        {
            GetResult getResult = new GetResult();
            
            // Index 0 gives the value, index 1 the availability, and anything else an error
            // result.
            switch (index)
            {
                case 0:
                {
                    if ( theCachedValue == null)
                    {
                        try
                        {
                            // A StorageEntryException is absorbed inside getNonCachedData and
                            // becomes false, so only other exceptions reach the catch below.
                            getResult = getNonCachedData (kObjectId);
    
                            theCachedValue = (Boolean)getResult.getValue();
                        }
                        catch (Exception exception)
                        {
                        	// Read failures are traced and give an error. The cache stays null, so
                        	// the next index 0 call tries storage again.
                        	DEBUG.Trace("ContactViolationEnable3 Exception");
                        	// A new result ensures the error answer carries no value from the
                        	// read.
                        	getResult = new GetResult();
                        	getResult.setError();
                        	break;
                        }
                        
                    }
                    // Example: storage returns null, so the cache stays null and this answers
                    // kDefaultValue (false); index 1 still reports unavailable, and the next index
                    // 0 call reads storage again.
                    getResult.setValue (new Boolean ( theCachedValue == null ? kDefaultValue : theCachedValue.booleanValue()));
  
                    break;
                }
                
                case 1:
                {
                    // Depends only on the cache, so it is false until an index 0 read stores a
                    // Boolean or setData succeeds.
                    getResult.setValue (new Availability (theCachedValue == null ? false : true));
                    break;
                }
                
                default:
                {
                    getResult.setError();
                }
            }
            
            return (getResult);
        }
        else
        {
            throw new InvalidObjectIdException();
        }
    } 
    
    

    
    /********************************************************************************************

    PURPOSE: Used to:
        - Get the data that is not cached.  

    PARAMETERS:
    Name:          Description:
    i_ObjectId oid, 

    RETURN VALUE:
    GetResult, 

    ------------------------------------------------------------------------------------- */
    public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException
    {
        // Reads storage on every call and never updates theCachedValue; only getData caches the
        // answer.
        if ((oid != null) && (oid.equals(kObjectId)))
        {
            GetResult getResult = new GetResult();
            // This false is what the method returns when readData throws StorageEntryException.
            Boolean value = new Boolean(false);
            try
            {
                // A stored object that is not a Boolean makes this cast throw ClassCastException,
                // which leaves the method uncaught.
                value = (Boolean)thePermanentStorage.readData(theComponentId, kConfigurationKey);
            }
            catch (StorageEntryException exception)
            {
                // keep the default value when the entry cannot be read
            }
            getResult.setValue (value);
            return getResult;
        }
        else
        {
            throw new InvalidObjectIdException();
        }
    }



    /********************************************************************************************

    PURPOSE: Used to:
        - Set data for contact.

    PARAMETERS:
    Name:           Description:
    i_ObjectId oid, 
    Object value, 
    o_SetResult result, 

    RETURN VALUE:
    DataChange, 

    ------------------------------------------------------------------------------------- */
    public DataChange setData ( ObjectId oid, Object value, SetResult result )
        throws InvalidObjectIdException,
               CommunicationException,
               InvalidValueException
    {
        if ((oid != null) && (oid.equals(kObjectId)))
        {
            // A null value or a non-Boolean throws InvalidValueException before storage or result
            // are touched.
            if ((value != null) && value instanceof Boolean )
            {
                Boolean newValue = (Boolean) value;
                
                DataChange dataChange = null;
                
                try
                {
                
                    // Example: the cache holds true and false arrives, so storage is written, the
                    // cache becomes false and a DataChange is returned. Sending false again
                    // returns null without writing.
                    if ((null == theCachedValue) || (!newValue.equals(theCachedValue)))
                    {
                        // The write comes before the cache update, so if it throws, the cache
                        // keeps its old value.
                        thePermanentStorage.writeData(theComponentId, kConfigurationKey, value);
                        
                        theCachedValue = newValue;
                        
                        // Created only on an actual write, so it reports the value just stored.
                        dataChange = new DataChange (oid, theCachedValue);
                    }
                    // Set true both when a write happened and when the value matched the cache.
                    result.setSuccessful(true);
                }
                catch (StorageEntryException exception)
                {
                	DEBUG.Trace("ContactViolationEnable3 Storage Entry Exception");
                	 
 
                    // Set before the throw so a caller holding result sees the failure.
                    result.setSuccessful(false);
                    
                    throw new CommunicationException();
                }
                
                // Returns null whenever the value was unchanged.
                return (dataChange);
            }
            else
            {
                throw new InvalidValueException();
            }
        }
        else
        {
            throw new InvalidObjectIdException();
        }
    }   
   

 
 
}
