/*
 * Holds the low-runtime threshold setting, an integer from 0 to 70, which is kept under one key in
 * permanent storage and cached in memory. A value request through getData fills the cache on first
 * use by calling getNonCachedData. That method reads storage and falls back to 5 when the entry
 * can't be read or is out of range. setData validates a new Integer, writes it only when it
 * differs from the cache, updates the cache and returns a DataChange. Availability depends only on
 * whether the cache has been filled, either by a value read or by a successful write.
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

public class LowRuntimeThreshold extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	/**
	 * Null until the first value read or a successful write; while it is set, getData never reads
	 * storage again.
	 */
	private Integer theCachedValue;
	
	private static final String kDataObjectName = "LowRuntimeThreshold";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold.kOid;
	private static final String kConfigurationKey = "LowRuntimeThreshold";
	/**
	 * Fallback value whenever the stored entry can't be read or lies outside 0 to 70.
	 */
	private static final Integer kDefaultValue = new Integer(5);
	private static final int kMaxValue = 70;
		
	public LowRuntimeThreshold(IConfiguration theConfiguration)
	{
		thePermanentStorage = theConfiguration.getPermanentStorage();
		theComponentId = theConfiguration.getComponentId();
		
		this.setDataObjectName("LowRuntimeThreshold");
		addSupportedOid(kObjectId);
	}
	
	public GetResult getData(ObjectId theOid, int theField) throws InvalidObjectIdException, NotInitializedException
	{
		if(!supportsOid(theOid))
		{
			DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		
		switch(theField){
			case IReadableDataObject.kValue:
				// Any exception during this lazy read is swallowed, which leaves the cache null so
				// the value returned is null.
				if(theCachedValue == null) {
					try{ 
						theResult = getNonCachedData(kObjectId);
						theCachedValue = (Integer)theResult.getValue();
					} catch (Exception ex) {}					
				}
				theResult.setValue(theCachedValue); 
				break;
			case IReadableDataObject.kAvailability:             
				// Reports from the cache alone, so it shows not available until a value read or a
				// write has filled it.
				theResult.setValue(null == theCachedValue ? kNotAvailable : kAvailable); break;
			case IReadableDataObject.kFormatter:                theResult.setValue(new NumberFormatter(this)); break;
			default: theResult.setError();
		}
		
		return theResult;
	}
	public GetResult getNonCachedData(ObjectId theOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException{
		if(!supportsOid(theOid)){
			DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		Integer theVal = kDefaultValue;
		//get the data from persistance
		try{ 
			// A stored 90 fails the range check and is replaced by 5; a stored 70 is kept.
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
		if(!supportsOid(theOid))
		{
			DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
			throw new InvalidObjectIdException();
		}
		// Every condition must hold: a null result holder, a non-Integer value or an out-of-range
		// value such as 71 all end in InvalidValueException.
		if(null != theResult && null != theData && theData instanceof Integer && validateResponse((Integer) theData)){
			Integer theIntegerData = (Integer)theData;
			// is there a change?
			DataChange theChange = null;
			try{
				// When the new value equals the cache, nothing is written, success is still
				// reported and null is returned in place of a DataChange.
				if(null == theCachedValue || !theIntegerData.equals(theCachedValue) ){
					thePermanentStorage.writeData(theComponentId, kConfigurationKey, theIntegerData);
					theCachedValue = theIntegerData;
					theChange = new DataChange(theOid, theCachedValue);
				}			
				theResult.setSuccessful(true);
			} catch (StorageEntryException ex){
				// A failed write is reported only through theResult; no exception escapes, the
				// cache keeps its old value and null is returned.
				DEBUG.Trace("LowRuntimeThreshold Storage Entry Exception");
				// storage wasn't write-able
				theResult.setSuccessful(false);
			}
			return theChange;
		} else {
			DEBUG.Trace("LowRuntimeThreshold Verification failed");
			throw new InvalidValueException();
		}
	}	

	private boolean validateResponse(Integer theVal)
	{
		// Both bounds are inclusive: 0 and 70 pass, while -1 and 71 fail.
		boolean theReturnVal = true;
		// check for range <0 or >70
		if(theVal.intValue() < 0 || theVal.intValue() > kMaxValue ){
			theReturnVal = false;
		}          
		
		return theReturnVal;
	}

}
