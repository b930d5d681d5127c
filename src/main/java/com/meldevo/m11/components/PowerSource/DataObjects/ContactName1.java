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
import com.meldevo.m11.debug.DEBUG;

/**
 * Data object holding one persisted text setting for kObjectId, stored under kConfigurationKey and
 * cached in memory after the first successful read or write.
 */
public class ContactName1 extends BaseDataObject implements IDataObject {
	
	private String theCurrentValue = null;
	
	/*
	 * The state engine
	 */
	
	
	private IStateMonitor theStateMonitor;
	
	private IPermanentStorage thePermanentStorage;
	
	private ComponentID theComponentId;
	
	/*
	 * Object id of this data object
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.contacts.ContactName1.kOid;
	
	/*
	 * Associated Strings for the data object. Static Final strings
	 */
	private static final String kConfigurationKey = "ContactName1";
	
	
	/*
	 * Name of the dataObject
	 */
	private static final String kDataObjectName = "ContactName1";
	
	/*
	 * Default values
	 */
	
	private static final String kDefaultValue = "Device 1";
	 
    

	
	/*
	 * Cached value
	 */
	private String theCachedValue;

	

	/************************************************************************
	 * Function Name: ContactName1
	 * Parameters: Constructor
	 * Return: None
	 * Description: Stores the state monitor and storage references and
	 * 				registers the supported object id.
	 ************************************************************************/	
	public ContactName1 (IConfiguration theConfiguration, IStateMonitor theStateMonitorIn) {
		// These references are kept for the object's lifetime; every later read and write goes
		// through this storage and component id.
		theStateMonitor = theStateMonitorIn;
		thePermanentStorage = theConfiguration.getPermanentStorage(); 
		theComponentId = theConfiguration.getComponentId(); 

		
		// The object id must be registered here so the base class will route requests for
		// kObjectId to this object.
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
		
	}
	

	/************************************************************************
	 * Function Name: getData
	 * Parameters: objectId int index
	 * Return: GetResult
	 * Description: Returns the value (index 0) or the availability
	 * 				(index 1) of the data object.
	* @throws InvalidObjectIdException 
	 ************************************************************************/	
	
	public GetResult getData(ObjectId id, int index) throws InvalidObjectIdException, NotInitializedException {

		// is this Oid supported ?
		if((id != null) && id.equals(kObjectId)) {
			
			// initialize getresult object.
			GetResult theGetResult = new GetResult();
			
			// Index 0 is the value, 1 is availability, and 2 or anything else returns an error
			// result.
			switch(index) {
			
			
			// Storage is read only while the cache is null. After that the value comes from
			// memory, so changes made to storage behind this object are not seen.
			case 0: // value
                // If the cached value is null, then 
                // read the data from the permanent storage object.
                if(theCachedValue == null) {
                    // If the read fails, the cache stays null and the next index-0 request tries
                    // storage again.
                    try {
                        theGetResult = getNonCachedData(kObjectId);
                        theCachedValue = (String) theGetResult.getValue();
                    } catch( Exception anyException) {
                        DEBUG.Trace("ContactName1 Exception");
                    }
                }
                
                if(theCachedValue == null) {
                    theGetResult.setError();
                    break;
                }
                
				theGetResult.setValue(new String(theCachedValue));   			
			   break;
			   
			case 1: // availability
				// This reports unavailable until a value has been loaded or set, because it only
				// checks whether the cache is non-null.
				theGetResult.setValue(new Availability(theCachedValue != null));
			   break;
			   
			case 2: // failurecause
				theGetResult.setError();
			   break;
			   
			default:
			   theGetResult.setError();
			   break;
			}
			
			return theGetResult;
		}
		else {
			throw new InvalidObjectIdException();
		}
	}

	/***************************************************************************
	 * Function Name: getNonCachedData
	 * Parameters: Object id
	 * Return: GetResult
	 * Description: Reads the value from permanent storage, falling back to
	 *				the default value.
	 **************************************************************************/
	
	public GetResult getNonCachedData(ObjectId id) throws InvalidObjectIdException, CommunicationException {
        
        // Any other id, including null, is rejected by throwing rather than by returning an error
        // result.
        if((id != null) && id.equals(kObjectId)) {
		
			// initialize getresult object.
			GetResult theGetResult = new GetResult();
            
			// Make the request to read permanent storage.
			
            String data = kDefaultValue;
            try {
                // A missing entry leaves the default "Device 1" in place. That default is 8
                // characters, within the length limit.
                data = (String) thePermanentStorage.readData(theComponentId, kConfigurationKey);
            } catch(StorageEntryException anyException) {
                // Configuration item not found.
                // Use default value.
            }
			
			// At least verify that the length of string obtained is valid.
			if(verifyValue(data)) {
				theGetResult.setValue(data);
			} else {
				// An over-long stored string gives an error result instead of an exception. The
				// cache is not touched here.
				theGetResult.setError();
			}			
			
			return theGetResult;
		}
		else {
			throw new InvalidObjectIdException();
		}
	}


	/***************************************************************************
	 * Function Name: setData
	 * Parameters: Object id, Object value, and SetResult setResult
	 * Return: None
	 * Description: Verifies and stores a new value and notifies the state
	 *				monitor when it changes.
	 **************************************************************************/
	
	public void setData(ObjectId id, Object value, SetResult setResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		
        // Ensure a proper ID.
		if((id != null) && id.equals(kObjectId)) {
			
			if ( value == null) {
			    DEBUG.Trace("Verification failed");				
				throw new InvalidValueException();
			}
			
			// The cast throws ClassCastException for any non-String value.
			String data = (String ) value;
			
			if(verifyValue(data)) {
			    
			    try {
			        // Storage is written before the cache is updated. If the write fails, the
			        // cache keeps its old value and the caller gets a failed result plus
			        // CommunicationException.
			        thePermanentStorage.writeData(theComponentId, kConfigurationKey, data);
                } catch( StorageEntryException anyException) {
                    DEBUG.Trace("ContactName1 Storage Entry Exception");
                    
                    setResult.setSuccessful(false);
                    throw new CommunicationException();
                }
 			
				// Update the cached value only if it is not same as current data value.
				if(theCachedValue == null || !data.equals(theCachedValue)) {
					// Writing the same value again still stores it but sends no change
					// notification.
					theCachedValue = data;
					
					// Notify the state monitor for a change in the data.
					theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
				}
				
				setResult.setSuccessful(true);				
			}	
			else {
				throw new InvalidValueException();
			}			
		}		
		else {
			throw new InvalidObjectIdException();
		}
		
	}

	/***************************************************************************
	 * Function Name: verifyValue
	 * Parameters: String value
	 * Return: boolean value
	 * Description: Checks that the value does not exceed the maximum length.
	 **************************************************************************/
	
	private boolean verifyValue(String value) {
		
	    boolean result = true;
	    
	    // The limit is 16 characters. For example, a 16-character name passes and a 17-character
	    // name is rejected.
	    if ( value.length() > 16 ) result = false;
	    
	    return result;
	}

}
