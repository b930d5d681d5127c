/*
 * Holds a free-text note string of up to 255 characters, kept in permanent storage and cached
 * after the first read. getData returns the cached text and loads it through getNonCachedData when
 * the cache is empty. getNonCachedData falls back to an empty string if the read fails or the
 * stored value is invalid. setData validates the text and always writes it to storage. It reports
 * a DataChange only when the text differs from the cached one. A failed write throws
 * CommunicationException.
 */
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
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class Notes extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	/**
	 * Null until a value read or a successful write; availability and the read path both depend on
	 * it.
	 */
	private String theCachedValue;
	
	private static final String kDataObjectName = "Notes";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.Notes.kOid;
	private static final String kConfigurationKey = "Notes";
	/**
	 * Returned whenever storage can't be read or holds null or text longer than 255 characters.
	 */
	private static final String kDefaultValue = "";
	

	
	public Notes(IConfiguration theConfiguration)
	{
		thePermanentStorage = theConfiguration.getPermanentStorage();
		theComponentId = theConfiguration.getComponentId();
		
		this.setDataObjectName("Notes");
		addSupportedOid(kObjectId);
	}
	
	public GetResult getData(ObjectId theOid, int theField) throws InvalidObjectIdException, NotInitializedException
	{
		if(!supportsOid(theOid))
		{
			DEBUG.Trace("Notes invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		
		switch(theField){
			case IReadableDataObject.kValue:
				// Exceptions during the lazy load are swallowed, which leaves the cache null and
				// the returned value null.
				if(theCachedValue == null) {
					try{ 
						theResult = getNonCachedData(kObjectId);
						theCachedValue = (String)theResult.getValue();
					} catch (Exception ex) {}					
				}
				theResult.setValue(theCachedValue); 
				break;
			case IReadableDataObject.kAvailability:             
				// Not available until the cache has been filled.
				theResult.setValue(null == theCachedValue ? kNotAvailable : kAvailable); break;
			case IReadableDataObject.kFormatter:                theResult.setValue(new SimpleFormatter(this)); break;
			default: theResult.setError();
		}
		
		return theResult;
	}
	public GetResult getNonCachedData(ObjectId theOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException{
		if(!supportsOid(theOid)){
			DEBUG.Trace("Notes invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		String theVal = kDefaultValue;
		//get the data from persistance
		try{ 
			// A stored 300-character string fails validation and is replaced by the empty string.
			theVal = (String)thePermanentStorage.readData(theComponentId,kConfigurationKey);
			if(!validateResponse(theVal)){
				theVal = kDefaultValue;
			}
		} catch (StorageEntryException ex){
		}
		
		theResult.setValue(theVal);
		return theResult;
	}
	public DataChange setData(ObjectId theOid, Object theData, SetResult theResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if(!supportsOid(theOid))
		{
			DEBUG.Trace("Notes invalid oid exception");
			throw new InvalidObjectIdException();
		}
		// A null result holder, null data, a non-String value or text longer than 255 characters
		// all lead to InvalidValueException.
		if(null != theResult && null != theData && theData instanceof String && validateResponse((String) theData)){
			String theStringData = (String)theData;
			// is there a change?
			DataChange theChange = null;
			// This is computed before the write, because the write replaces the cache that the
			// comparison needs.
			boolean theIsChanged = theCachedValue == null || !theStringData.equals(theCachedValue);
			try{
				// Storage is written even when the text is unchanged; only whether a DataChange is
				// returned depends on theIsChanged.
				thePermanentStorage.writeData(theComponentId, kConfigurationKey, theStringData);
				theCachedValue = theStringData;
			} catch (StorageEntryException ex){
				// The cache keeps its previous text because the assignment after the write is
				// skipped.
				DEBUG.Trace("Notes Storage Entry Exception");
				// storage wasn't write-able
				theResult.setSuccessful(false);
				// throw storage exception (comm exception?)
				throw new CommunicationException();
			}
			if(theIsChanged){
				// The DataChange carries the new text, which is now the cached value.
				theChange = new DataChange(theOid, theCachedValue);
			}
			theResult.setSuccessful(true);
			return theChange;
		} else {
			DEBUG.Trace("Notes Verification failed");
			throw new InvalidValueException();
		}
	}
	
	private boolean validateResponse(String theVal)
	{
		boolean theReturnVal = true;
		// The empty string passes, 255 characters pass, 256 characters fail and null fails.
		if(null == theVal || theVal.length() > 255 ){
			theReturnVal = false;
		}
		
		return theReturnVal;
	}
}
