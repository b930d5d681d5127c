/*
 * Keeps a sleep time configuration value in permanent storage and serves it through a read-through
 * cache. On the first read, getData loads the value through getNonCachedData and keeps it. setData
 * validates the new value and writes it to storage. Only after the write succeeds does it update
 * the cache and, if the value changed, notify the state monitor. Storage holds the value under the
 * component id and the "SleepTime" key.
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
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * sleep time data                          
 */
public class SleepTime extends BaseDataObject implements IDataObject {		

	private IStateMonitor theStateMonitor;
	private IPermanentStorage thePermanentStorage;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.SleepTime.kOid;
	/**
	 * Key under which the value is read from and written to permanent storage; it is also passed
	 * to the formatter returned for request 3.
	 */
	private static final String kConfigurationKey = "SleepTime";
	private static final String kDataObjectName = "SleepTime";
	/**
	 * Returned when storage has no entry for the key, so a value never written reads as 0.
	 */
	private static final int kDefaultValue = 0;
	/**
	 * Null until the first read or write. After that, reads are served from here without touching
	 * storage.
	 */
	private Integer theCachedValue = null;
	private ComponentID theComponentId;
	
	public SleepTime (IConfiguration aConfiguration, IStateMonitor aStateMonitor ) {
		theStateMonitor = aStateMonitor;
		thePermanentStorage = aConfiguration.getPermanentStorage();
		theComponentId = aConfiguration.getComponentId();
		setDataObjectName(kDataObjectName);
		addSupportedOid( kObjectId );
	}

	public GetResult getData(ObjectId oid, int request)
				throws  InvalidObjectIdException,  NotInitializedException {
		if ((oid == null) || (!oid.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();
		// Request 0 returns the value, 1 always reports it available, 3 returns a NumberFormatter
		// for the key, and any other code sets an error.
		switch (request) {
			case 0 :
				if (theCachedValue == null) {
					try {
						// The GetResult from storage replaces the empty one, and its value becomes
						// the cache. A fresh Integer copy of that cache is then set on it below.
						result = getNonCachedData( kObjectId );
						theCachedValue = (Integer)result.getValue();
					} catch ( Exception ex ) {
						DEBUG.Trace("SleepTime Exception");
					}
				}
				// return a copy of the cached value
				result.setValue(new Integer(theCachedValue.intValue()));
				break;
			case 1 :
				result.setValue(new Availability(true) );
				break;
			case 3 :
				result.setValue(new NumberFormatter(kConfigurationKey, 5, 0));
				break;
			default :
				result.setError();
		}
		return result;
	}

	public GetResult getNonCachedData(ObjectId oid) 
			throws InvalidObjectIdException, CommunicationException 
	{
		if ((oid == null) || (!oid.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}

		Integer resultValue = new Integer( kDefaultValue );
		GetResult result = new GetResult();
		
		try {
			// The stored object is cast straight to Integer. A missing entry falls through to the
			// default value below.
			resultValue = (Integer)(thePermanentStorage.readData(theComponentId, kConfigurationKey));
		
		} catch (StorageEntryException see) {
			// set default value if no entry
			resultValue = new Integer(kDefaultValue);
		}
		
		result.setValue(resultValue);
		return result;
	}

	
	public void setData(ObjectId oid, Object value, SetResult result)
			throws InvalidObjectIdException, CommunicationException, 
				   InvalidValueException {
		// validate object ID
		if ((oid == null) || (!oid.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}

		// The value must be non-null and a multiple of 360 before anything is written.
		if ((value == null) || (!validateResponse( (Integer)value ) )) {
			throw new InvalidValueException();
		}
		
		try {
			thePermanentStorage.writeData(theComponentId, kConfigurationKey, (Integer)value);
		} catch (StorageEntryException see) {
			DEBUG.Trace("SleepTime Storage Exception " + see.getMessage( ) );
			result.setSuccessful(false);
			throw new CommunicationException(see);
		}
		// The cache update and notification come after the storage write, so a failed write leaves
		// both unchanged. Writing the same value again stores it but sends no notification.
		if ( ( theCachedValue == null ) || 
				( !value.equals( theCachedValue ) ) ) {
			theCachedValue = (Integer)value;
			theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
		}
		result.setSuccessful(true);
	}
	
	/*
	 *  Validate response is correct range.
	 *  Must be multiple of 360.
	 */
	private boolean validateResponse( Integer responseInt ) {
		boolean validResponse = true;
		
		// Only the remainder is checked, so 0, 720 and -360 pass and 100 fails. No upper or lower
		// bound is applied.
		if ( (responseInt.intValue( ) % 360) != 0 ) {
			validResponse = false;
			if ( OEMDebug.OEM ) {
				OEMDebug.log("SleepTime unknown response " + responseInt );
			}
		}
		
		return validResponse;
	}
}
