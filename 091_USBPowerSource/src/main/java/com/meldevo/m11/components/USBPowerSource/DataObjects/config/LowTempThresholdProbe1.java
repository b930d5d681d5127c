/*
 * Holds the low-temperature threshold for probe 1 as a Float from 0 to 80, kept in permanent
 * storage under its own key and cached after the first read. getData serves the value,
 * availability and formatter fields, and fills the cache through getNonCachedData on the first
 * value request. setData accepts a Float, checks its range, writes it when it differs from the
 * cache and returns a DataChange. If a write fails, setData throws a CommunicationException
 * instead of returning normally.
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
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class LowTempThresholdProbe1 extends BaseDataObject implements IReadableDataObject, IWritableDataObject
{
	private String theCurrentValue = null;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	/**
	 * Null until filled by a value read or a successful write; availability is derived from it.
	 */
	private Float theCachedValue;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe1.kOid;
	private static final String kConfigurationKey = "LowTempThresholdProbe1";
	private static final String kDataObjectName = "LowTempThresholdProbe1";
	/**
	 * An int, boxed into a Float in getNonCachedData; it is used only when the storage read
	 * throws.
	 */
	private static final int kDefaultValue = 0;
	 	
	
	public LowTempThresholdProbe1(IConfiguration theConfiguration)
	{
		thePermanentStorage = theConfiguration.getPermanentStorage();
		theComponentId = theConfiguration.getComponentId();
		
		this.setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
			
	}
	
	public GetResult getData(ObjectId theOid, int theField)
	throws InvalidObjectIdException, NotInitializedException
	{
		// Compares directly with the single object id instead of going through supportsOid; a null
		// id is rejected the same way.
		if (theOid == null || !theOid.equals(kObjectId))
		throw new InvalidObjectIdException();
		GetResult theResult = new GetResult();

		
		switch (theField)
		{
			case IReadableDataObject.kValue:
			{
				if(theCachedValue == null){
					try
					{
						// Any exception from the read or the cast is caught here, so a failure
						// reaches the caller only through the error check below.
						theResult = getNonCachedData(kObjectId);
						theCachedValue = (Float)theResult.getValue();
					} catch (Exception ex)	{
					DEBUG.Trace("LowTempThresholdProbe1 Exception");
					}
				}
				// If the storage read above failed, the cache is still null and an error is
				// reported instead.
				if (theCachedValue == null)
					theResult.setError();
				else
					theResult.setValue(new Float(theCachedValue.floatValue()));
				break;
			}
			case IReadableDataObject.kAvailability:
			{
				// True only once the cache holds a value.
				theResult.setValue(new Availability(theCachedValue != null));
			}
			break;
			
			case IReadableDataObject.kFormatter:
			{	
				theResult.setValue(new NumberFormatter(this));				
				break;
			}
			default: 
				theResult.setError();
		}
		return theResult;
	}
	
	public GetResult getNonCachedData(ObjectId theOid)
	throws InvalidObjectIdException, CommunicationException
	{
		if (theOid == null || !theOid.equals(kObjectId))
			throw new InvalidObjectIdException();
		GetResult theResult = new GetResult();
		// The stored value is not range-checked here, so whatever storage returns is cached as it
		// is.
		Float theVal = new Float(kDefaultValue);
		//get the data from persistance		
		try
		{
			theVal = (Float) thePermanentStorage.readData(theComponentId,kConfigurationKey);
		} 
		catch (StorageEntryException ex)
		{
		}
		
		theResult.setValue(theVal);
		return theResult;
	}

	public DataChange setData(ObjectId theOid, Object theData, SetResult theResult)
	throws InvalidObjectIdException, CommunicationException,InvalidValueException
	{
		if (theOid == null || !theOid.equals(kObjectId))
			throw new InvalidObjectIdException();
		
		// theData is cast to Float, so callers must pass a Float.
		if (theData == null || !verifyValue((Float) theData))
			throw new InvalidValueException();

		DataChange theChange = null;
		try
		{
			// Float.equals compares the values, so writing the same threshold again skips storage
			// and returns null.
			if (null == theCachedValue || !theData.equals(theCachedValue))
			{
				thePermanentStorage.writeData(theComponentId, kConfigurationKey, theData);
				theCachedValue = (Float) theData;
				theChange = new DataChange(theOid, theCachedValue);
			}
			theResult.setSuccessful(true);
		}
		catch (StorageEntryException ex)
		{
			// The result is marked failed and the exception propagates, so the cache keeps its old
			// value and no DataChange is produced.
			DEBUG.Trace("LowTempThresholdProbe1 Storage Entry Exception");
			theResult.setSuccessful(false);
			// storage wasn't write-able so throw CommunicationException
			 throw new CommunicationException();
		}
		return theChange;
	}
	
	private boolean verifyValue(Float anEntity)
	{
		//bounds checking - range is 0 to 80
		boolean theReturnVal = true;
		// intValue truncates toward zero: 80.9 becomes 80 and passes, -0.5 becomes 0 and passes,
		// and 81.0 fails.
		if (anEntity.intValue() > 80 || anEntity.intValue() < 0)
			theReturnVal = false;
		return theReturnVal;
	}
}
