/*
 * Keeps a free-text note for the power source in permanent storage under the key "Notes" and the
 * component id taken from the configuration. Unlike the device-backed objects it has no update
 * cycle. The first getData service 0 call fills the cache lazily by reading storage through
 * getNonCachedData, and after that only setData changes it. setData validates the text and writes
 * it to storage first. Only then does it update the cache and notify the state monitor, and only
 * when the text changed. Notes longer than 255 characters are rejected on both read and write.
 */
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
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.util.OEMDebug.OEMDebug;

public class Notes extends BaseDataObject implements IDataObject
{
    private IStateMonitor 	theStateMonitor                          = null;	// IStateMonitor  
    private IPermanentStorage thePermanentStorage                    = null;    // PermantStorage interface
    private ComponentID       theComponentId                         = null;    // ComponentID of PowerSource
    private static final ObjectId kObjectId                          = com.meldevo.m11.ds.powersource.identification.Notes.kOid;
    private static final String kConfigurationKey                    = "Notes";
    private static final String kDataObjectName                      = "Notes";
    private static final String kDefaultValue                        = "";
    
    /**
     * Null until the first read or successful set; getData service 1 reports availability from it.
     */
    private String theCachedValue                                    = null;                        // Cached value

    /**
     * Constructor
     * @param theConfig The configuration providing storage and component id
     * @param theStateMonitor The theStateMonitor
     */
    public Notes(IConfiguration theConfig,
                       IStateMonitor theStateMonitor)
    {
        this.theCachedValue   = null;
    	// Set initial data objects
        this.theStateMonitor       = theStateMonitor;
        // Storage and component id are fetched once here; later reads and writes always use these
        // two references.
        thePermanentStorage        = theConfig.getPermanentStorage();
        theComponentId             = theConfig.getComponentId();
        this.setDataObjectName(kDataObjectName);

        this.addSupportedOid(kObjectId);
    }

    /**
     * getData
     * @param theOid The identifier
     * @param theService The requested service
     * @return The requested data
     * @exception InvalidObjectIdException
     */
    public GetResult getData(ObjectId theOid, int theService)
	    throws com.meldevo.m11.arch.InvalidObjectIdException, NotInitializedException {
		if (theOid == null || !theOid.equals(kObjectId))
			throw new InvalidObjectIdException();

		GetResult theGetResult = new GetResult();

		switch (theService) {
		case 0: {
			// Only a call made while the cache is empty touches storage; later calls return the
			// cached text directly.
			if (theCachedValue == null) {
				try {
					// The result object from the storage read replaces the new one, so its value
					// or error state carries into the value set below.
					theGetResult = this.getNonCachedData(kObjectId);
                    theCachedValue = (String) theGetResult.getValue();
				} 
				catch (Exception theException) {
					// A failed read is only traced, so the cache stays null and the next service 0
					// call tries storage again.
					com.meldevo.m11.debug.DEBUG.Trace("Notes Exception");
				}
			}

			theGetResult.setValue(new String(theCachedValue));
			break;
		}

		case 1: {
			theGetResult.setValue(new Availability(theCachedValue != null));
			break;
		}
		// Any service other than 0 and 1, including 2 and 3, produces an error result.
		default: {
			theGetResult.setError();
			break;
		}
		}

		return theGetResult;
	}
    
	/**
	 * getNonCachedData
	 * 
	 * @param theOid
	 *            The identifier
	 * @return The requested data
	 * @exception InvalidObjectIdException
	 */
	public GetResult getNonCachedData(ObjectId theOid)
		throws InvalidObjectIdException, CommunicationException 
	{
    	if ((theOid == null) || (!theOid.equals( kObjectId )))
    		throw new InvalidObjectIdException();

		GetResult theGetResult = new GetResult();
		String theValue = "";
    	
    	try 
    	{
        	theValue = (String) thePermanentStorage.readData(theComponentId, kConfigurationKey);
		} 
    	catch (StorageEntryException eException) 
    	{
    		// A missing or unreadable entry is read as the empty default note, so a fresh
    		// component returns "" instead of an error.
    		theValue = kDefaultValue;			
		} 

		// Verify value
    	if (!verifyValue(theValue)) 
    	{
            // Text of 256 or more characters becomes an error result rather than being returned.
            theGetResult.setError();
        } 
    	else 
    	{
            theGetResult.setValue(theValue);
        }
		return theGetResult;
	}

    
    /**
     * SetData
     * @param oid The identifier
     * @param value The value to set to
     * @param result The result object to be used to convey results
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     * @exception InvalidValueException
     */
    public void setData( ObjectId oid, Object value, SetResult result )
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	if ((oid == null) || (!oid.equals( kObjectId )))
    		throw new InvalidObjectIdException();

        String theValue = null;
    	
    	if(value == null) 
    	{
    		com.meldevo.m11.debug.DEBUG.Trace("Verification failed");
    		throw new InvalidValueException();
    	}
    	else
		{
    		// The value must be a String; anything else fails at this cast.
    		theValue = (String) value;
		}
    	
    	// verification
    	if (!verifyValue(theValue)) 
    	{
            throw new InvalidValueException();
        }
    	
    	// Write to the permanent storage      
        try 
        {
			// Storage is written before the cache changes, so on a storage failure the cache keeps
			// the previous note.
			thePermanentStorage.writeData(theComponentId, kConfigurationKey, theValue);
		} 
        catch (StorageEntryException eException) 
		{
		    com.meldevo.m11.debug.DEBUG.Trace("Notes Storage Entry Exception");
	
            // The result is marked unsuccessful before the failure is rethrown as
            // CommunicationException.
            result.setSuccessful( false );
            throw new CommunicationException(eException);
		}  

    	// Notify the state monitor
        // If the new value is different, reset the values
        if (theCachedValue == null ||
        		!theValue.equals(theCachedValue)) 
        { 
            // Successful DataObject retrieve, set this to cache value
            theCachedValue = theValue;
            // The write above runs even when the text is unchanged, but the notification goes out
            // only on a first or different note.
            theStateMonitor.dataChangeNotify( kObjectId, theCachedValue);
        }  
    	           
        // Success     		   
        result.setSuccessful( true );
    	
        return;
    }    
    
    // Rejects notes longer than 255 characters
    private boolean verifyValue( String theResponse )
    {
        boolean result = true;
        // A note of exactly 255 characters passes; 256 fails and is logged when OEM debugging is
        // on.
        if (theResponse.length()>255)
        {
            if ( OEMDebug.OEM )
            {
                OEMDebug.log( "Notes" + " unknown response " + theResponse );
            }

            result = false;
        }

        return result;
    }
    
}
