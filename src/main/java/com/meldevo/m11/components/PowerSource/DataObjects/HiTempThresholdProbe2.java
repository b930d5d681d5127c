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
 * The HiTempThresholdProbe2 object supports the getData, getNonCachedData, setData, and getFormatter
 * operations.
 * <p>
 * The HiTempThresholdProbe2 object uses the component's permanent storage and
 * implements the IDataObject interface.
 * <p>
 *  It does not have available values.
 */
public class HiTempThresholdProbe2 extends BaseDataObject implements IDataObject
{
	/**
	 * A reference to the state monitor for this data object.  This reference
	 * is used to alert the state monitor when the data object's value
	 * has changed.  It is initialized in the constructor and used by
	 * the <code>setData()</code> operation, i.e. <code>getData()</code> does
	 * not alter the data state.
	 */
	private IStateMonitor theStateMonitor;
	
	/**
	 * A reference to the permanent storage for this data object.  This reference
	 * is used for accessing the configuration data for this data object.  It 
	 * is initialized in the constructor and used as needed.
	 */
	private IPermanentStorage thePermanentStorage;
	
	/**
	 * A reference to the component's ComponentID used for accessing permanent 
	 * storage.  It is initialized in the constructor.
	 */
	private ComponentID theComponentId;

	/** 
 	 * Unused; always null.
	 */
	private String theCurrentValue = null;

	/**
	 * A constant reference to the object's OID
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe2.kOid;

	/** 
	 * The key for accessing permanent storage.
	 */
	private static final String kConfigurationKey = "HiTempThresholdProbe2";
	
	/** 
	 * The data object name.
	 */
	private static final String kDataObjectName = "HiTempThresholdProbe2";

	/** 
 	 * The default threshold returned when permanent storage has no value.
	 */
	private static final int kDefaultValue = 35;	

	/** The cached threshold, read from permanent storage the first time
	 * the value is requested.
	 */
	private Float theCachedValue;

		/**
		 * The Constructor.
		 * @param aConfiguration The corresponding IConfiguration for this data
		 * object.
		 * @param aStateMonitor The corresponding IStateMonitor for this data
		 * object.  This monitor is used to notify the component database when
		 * this data object's value has changed.
		 */	
	public HiTempThresholdProbe2(IConfiguration aConfiguration, IStateMonitor aStateMonitor)
	{
		super();

		theStateMonitor = aStateMonitor;
		
		thePermanentStorage = aConfiguration.getPermanentStorage();

		theComponentId = aConfiguration.getComponentId();

		setDataObjectName(kDataObjectName);
		
		addSupportedOid(kObjectId);
	}

	/**
	 * Generic getter for the HiTempThresholdProbe2 data object.
	 * @param anObjectId The ObjectId of the data object we are requesting is
	 * "HiTempThresholdProbe2"
	 */
	public GetResult getData(ObjectId anObjectId, int anAttribute)
			throws InvalidObjectIdException, NotInitializedException 
	{	
		
	    // The OID must match exactly; a null or foreign OID is rejected before any attribute is
	    // examined.
	    if (anObjectId == null || anObjectId.equals(kObjectId) == false)
			throw new InvalidObjectIdException();

		GetResult result;
  		
		switch (anAttribute)
		{
			case 0:
				result = new GetResult();
				// The threshold is read from permanent storage only once; later calls reuse the
				// cached Float until setData replaces it.
				if (theCachedValue == null)
				{
					try
					{
						// value isn't initialized, get it now
						result = getNonCachedData(kObjectId);
						// getNonCachedData already falls back to the default of 35 on a storage
						// read failure, so this cast normally yields a value.
						theCachedValue = (Float)result.getValue();
					}
					catch (Exception e)
					{
						// A failure here is only traced, so theCachedValue stays null and the
						// unboxing below then throws a NullPointerException to the caller.
						DEBUG.Trace("HiTempThresholdProbe2 Exception");
					}
				}
				// A new Float is returned so callers never hold the cached instance itself.
				result.setValue(new Float(theCachedValue.floatValue()));
				break;

			case 1:
				result = new GetResult();
				// Availability is true only after the value has been read once or set; it does not
				// trigger a read itself.
				result.setValue(new Availability(theCachedValue != null));
				break;

			case 3:
				result = new GetResult();
				// Formatter arguments 2 and 0 are passed unchanged to NumberFormatter for this
				// object's name.
				result.setValue(new NumberFormatter(kDataObjectName, 2, 0));
				break;

			default:
				result = new GetResult();
				result.setError();
				break;
		}
		
		return result;
	}

	/**
	 * Reads the threshold from permanent storage; the default value is
	 * returned if it cannot be read.
	 */
	public GetResult getNonCachedData(ObjectId anObjectId)
			throws InvalidObjectIdException, CommunicationException
	{
		if (anObjectId == null || anObjectId.equals(kObjectId) == false)
			throw new InvalidObjectIdException();

		GetResult getResult = new GetResult();
		
		// Start from the default so a StorageEntryException leaves 35 as the returned threshold.
		Float theValue = new Float(kDefaultValue);
		
		try {
			// The stored entry is cast straight to Float; an entry of another type throws
			// ClassCastException, which the catch below does not handle.
			theValue = (Float) thePermanentStorage.readData(theComponentId, kConfigurationKey);
		} catch (StorageEntryException e) {
			// this is a read, can't get it? 
			// don't do anything, just leave the default 
		}
		
		getResult.setValue(theValue);
		
		return getResult;
	}

	/**
	 * Stores the new threshold in permanent storage and notifies the
	 * state monitor when the value has changed.
	 */
	public void setData(ObjectId anObjectId, Object aValue, SetResult aResult)
			throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if (anObjectId == null || anObjectId.equals(kObjectId) == false)
			throw new InvalidObjectIdException();
			
		// The value is cast to Float before range checking, so a non-Float value throws
		// ClassCastException rather than InvalidValueException.
		if (aValue == null || verifyValue((Float)aValue) == false )
			throw new InvalidValueException();
		
		// at this point we know we have a valid floating point 
		try {
			// The value is written before the cache is touched, so a failed write leaves the
			// cached threshold unchanged.
			thePermanentStorage.writeData(theComponentId, kConfigurationKey, aValue);
		}
		catch (StorageEntryException e) {
			DEBUG.Trace("HiTempThresholdProbe2 Storage Entry Exception");
			// The result is marked unsuccessful before rethrowing, so the caller sees failure both
			// in aResult and as the exception.
			aResult.setSuccessful(false);
			throw new CommunicationException(e);
		}
		// The state monitor is notified only on a real change or the first set; rewriting the same
		// value stays silent.
		if (theCachedValue == null || ! aValue.equals(theCachedValue) )
		{		
			theCachedValue = (Float)aValue;
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
		}
		aResult.setSuccessful(true);
	}
	
	private boolean verifyValue(Float aFloatValue) 
	{
		boolean response = true;
		
		// Accepts 0 through 80 inclusive; for example 80.0 passes and 80.5 or -1 is rejected.
		if (aFloatValue > 80 || aFloatValue < 0) 
		{
			response = false;			
			if (OEMDebug.OEM) OEMDebug.log("HiTempThresholdProbe2 unknown response " + aFloatValue);
		}
		
		return response;
	}
}
