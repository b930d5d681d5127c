/*
 * Holds the output-load threshold, an integer from 20 to 100 with a default of 100, kept in
 * permanent storage and cached after the first read. getData answers value, availability and
 * formatter requests; a value request with an empty cache loads the stored value through
 * getNonCachedData. getNonCachedData replaces an unreadable or out-of-range entry with the
 * default. setData validates the Integer, writes it only when it differs from the cache and
 * returns a DataChange. A failed write is reported through the SetResult, not by an exception.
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
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class OutputLoadThreshold extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	/**
	 * Null until it is filled; once set, value requests are answered from here without reading
	 * storage.
	 */
	private Integer theCachedValue;
	
	private static final String kDataObjectName = "OutputLoadThreshold"; 	       
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.output.OutputLoadThreshold.kOid;
	private static final String kConfigurationKey = "OutputLoadThreshold";
	/**
	 * Also the upper bound, so the fallback is always a value that passes validation.
	 */
	private static final Integer kDefaultValue = new Integer(100);
	private static final int kMinValue = 20;
	private static final int kMaxValue = 100;

	
	public OutputLoadThreshold(IConfiguration theConfiguration)
	{
		thePermanentStorage = theConfiguration.getPermanentStorage();
		theComponentId = theConfiguration.getComponentId();
		
		this.setDataObjectName("OutputLoadThreshold");
		addSupportedOid(kObjectId);
	}
	
	public GetResult getData(ObjectId theOid, int theField) throws InvalidObjectIdException, NotInitializedException
	{
		if(!supportsOid(theOid))
		{
			DEBUG.Trace("OutputLoadThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		
		switch(theField){
			case IReadableDataObject.kValue:
				if(theCachedValue == null) {
					try{ 
						// Exceptions during loading are dropped, so the cache stays null and a
						// null value is returned.
						theResult = getNonCachedData(kObjectId);
						theCachedValue = (Integer)theResult.getValue();
					} catch (Exception ex) {}					
				}
				theResult.setValue(theCachedValue); 
				break;
			case IReadableDataObject.kAvailability:             
				// Depends only on whether the cache is set, not on the state of storage.
				theResult.setValue(null == theCachedValue ? kNotAvailable : kAvailable); break;
			case IReadableDataObject.kFormatter:                theResult.setValue(new NumberFormatter(this)); break;
			default: theResult.setError();
		}
		
		return theResult;
	}
	public GetResult getNonCachedData(ObjectId theOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException{
		if(!supportsOid(theOid)){
			DEBUG.Trace("OutputLoadThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		Integer theVal = kDefaultValue;
		//get the data from persistance
		try{ 
			// A stored 10 is below 20, so it is replaced by 100 and cached as 100.
			theVal = (Integer)thePermanentStorage.readData(theComponentId,kConfigurationKey);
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
		if(!supportsOid(theOid)){
			DEBUG.Trace("OutputLoadThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}
		// For example, 19, 101, null or a non-Integer value is rejected with
		// InvalidValueException, while 20 and 100 are accepted.
		if(null != theResult && null != theData && theData instanceof Integer && validateResponse((Integer) theData)){
			Integer theIntegerData = (Integer)theData;
			// is there a change?
			DataChange theChange = null;
			try{
				// Writing the current value again skips storage, reports success and returns null.
				if(null == theCachedValue || !theIntegerData.equals(theCachedValue) ){
					thePermanentStorage.writeData(theComponentId, kConfigurationKey, theIntegerData);
					theCachedValue = theIntegerData;
					theChange = new DataChange(theOid, theCachedValue);
				}			
				theResult.setSuccessful(true);
			} catch (StorageEntryException ex){
				// Failure is shown only by setSuccessful(false); the method then returns null
				// normally, and the cache keeps its old value.
				DEBUG.Trace("OutputLoadThreshold Storage Entry Exception");
				// storage wasn't write-able
				theResult.setSuccessful(false);
			}
			return theChange;
		} else {
			DEBUG.Trace("OutputLoadThreshold Verification failed");
			throw new InvalidValueException();
		}
	}	

	private boolean validateResponse(Integer theVal)
	{
		// Both bounds are inclusive: 20 to 100 pass, while 19 and 101 fail.
		boolean theReturnVal = true;
		// check for range <20 or >100
		if(theVal.intValue() > kMaxValue || theVal.intValue() < kMinValue ){
			theReturnVal = false;
		}          
		
		return theReturnVal;
	}

}
