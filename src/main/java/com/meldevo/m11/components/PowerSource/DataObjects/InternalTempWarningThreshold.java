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
 * This is a read/write Data Object to maintain the InternalBatteryTempWarning value.
 */
public class InternalTempWarningThreshold extends BaseDataObject implements
		IDataObject {
	/**
	 * Current value (unused)
	 */
	private String theCurrentValue = null;
	/**
	 * State monitor to notify of changes
	 */
	private IStateMonitor theStateMonitor;
	/**
	 * Permanent storage holding the threshold
	 */
	private IPermanentStorage thePermanentStorage;
	/**
	 * Component id used for the permanent storage
	 */
	private ComponentID theComponentId;
	
	/**
	 * ObjectId of the InternalTempWarningThreshold
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.InternalTempWarningThreshold.kOid;

	/**
	 * Configuration key for the Internal Temp Threshold.
	 */
	private static final String kConfigurationKey = "InternalTempWarningThreshold";

	/**
	 * DataObject Name
	 */
	private static final String kDataObjectName = "InternalTempWarningThreshold";
	
	/**
	 * Default Internal temp warning threshold
	 */
	private static final int kDefaultValue = 65;
	
	/**
	 * Internal Temp Warning Threshold 
	 */
	private Float theCachedValue;

	/**
	 * Constructor 
	 * @param aConfiguration IConfiguration Object
	 * @param aStateMonitor IStateMonitor 
	 */
	public InternalTempWarningThreshold(IConfiguration aConfiguration,
			IStateMonitor aStateMonitor) {
		theStateMonitor = aStateMonitor;
		thePermanentStorage = aConfiguration.getPermanentStorage();
		theComponentId = aConfiguration.getComponentId();
		this.setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * Provide the explicit implementation for the getData method for a specific
	 * value requested
	 * 
	 * @param displayId the id of the data value to retrieve
	 * @param attribute the simple data attribute requested
	 * @returns GetResult the returned data
	 * @throws InvalidObjectIdException if the displayId is not supported
	 * @throws NotInitializedException if the attribute requested is dependent on initialization.
	 */
	@Override
	public GetResult getData(ObjectId displayId, int attribute)
			throws InvalidObjectIdException, NotInitializedException {
		if (displayId == null || !(displayId.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch (attribute) {
			case 0:
				// Load from permanent storage if not cached yet
				if (theCachedValue == null) {
					try {
						result = getNonCachedData(kObjectId);
						theCachedValue = (Float)result.getValue();
					} catch (Exception e) {
						// If loading fails the cache stays null and the result is marked as an error.
						String strExp = "InternalTempWarningThreshold Exception";
						DEBUG.Trace(strExp);
					}
				}
				if (theCachedValue != null) {
					result.setValue(new Float(theCachedValue.floatValue())); 
				} else {
					result.setError();
				}
				break;
	
			case 1:
				result.setValue(new Availability(theCachedValue!=null));
				break;
			case 3:
				// The formatter is given the object name with 2 and 0 as its numeric arguments.
				result.setValue(new NumberFormatter(kDataObjectName, 2, 0));		
				break;	
	
			default:
				result.setError();
				break;
		}
		return result;
	}

	/**
	 * @param displayId the id of the data value to retrieve from the non-cached source
	 * @returns GetResult the returned data
	 * @throws InvalidObjectIdException if the displayId is not supported
	 * @throws CommunicationException if a communication failure is encountered.
	 */
	@Override
	public GetResult getNonCachedData(ObjectId displayId)
			throws InvalidObjectIdException, CommunicationException {
		if (displayId == null || !(displayId.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}
		
		GetResult result = new GetResult();
		
		// The default of 65 is returned whenever the storage entry is missing, so the first read
		// always yields a value.
		Float storedValue = new Float(kDefaultValue);

		try {

			// The stored entry is assumed to be a Float; another type would throw
			// ClassCastException, which this catch does not handle.
			storedValue = (Float)thePermanentStorage.readData(theComponentId, kConfigurationKey);
			
		} catch (StorageEntryException e) {
			
				// keep the default value if the entry is missing or not initialized in permanent storage.
		}
			
		result.setValue(storedValue);
		
		return result;
	}

	/**
	 * @param displayId the id of the data value to set
	 * @param value the expected variable type for this data
	 * @param result the result of the set operation
	 * @throws InvalidObjectIdException if the displayId is not supported
	 * @throws CommunicationException if a communication failure is encountered.
	 * @throws InvalidValueException if the value is missing or out of range.
	 */
	@Override
	public void setData(ObjectId displayId, Object value, SetResult result)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		if (displayId == null || !(displayId.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}

		// Range is checked before anything is written, so rejected values never reach storage or
		// the cache.
		if (value == null || !verifyValue((Float)value)) {
			throw new InvalidValueException();
		}
		
		// Permanent storage.
		try {
			// Storage is written before the cache is updated; a storage failure leaves the cache
			// and the state monitor untouched and marks the result unsuccessful.
			thePermanentStorage.writeData(theComponentId, kConfigurationKey, value);
		} catch (StorageEntryException e) {
			String strExp = "InternalTempWarningThreshold Storage Entry Exception";
			DEBUG.Trace(strExp);
			result.setSuccessful(false);
			throw new CommunicationException(e);
		}
		// The state monitor is notified only on an actual change, so writing the same value twice
		// raises no threshold events.
		if (theCachedValue == null || !value.equals(theCachedValue)) {
			// update our current value.
			theCachedValue = (Float)value;
			
			// Notify the state monitor of the change.
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
		}
		result.setSuccessful(true);
	}

	/**
	 * Internal Method to verify the values
	 * @param anObject Object to verify
	 * @return boolean true/false depending on input
	 */
	private boolean verifyValue(Float anObject)
	{
		boolean retVal = true;
	
		// Accepted range is 0 to 80 inclusive; 80.0 passes and 80.1 fails.
		if ((anObject > 80.0f) || (anObject < 0.0f) ) {
			if (OEMDebug.OEM) {
				OEMDebug.log("InternalTempWarningThreshold unknown response " + anObject);
			}
			
			retVal = false;
		}

		return retVal;
	}
}
