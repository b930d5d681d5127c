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
 * Internal temperature alarm threshold held as a Float in permanent storage, with 70 used when no
 * stored value exists.
 */
public class HiInternalTempThreshold extends BaseDataObject implements IDataObject {

	/** current value of the data object */
	private String theCurrentValue = null;

	/**
	 * Holds the threshold across restarts; read on the first get and written on every valid set.
	 */
	private IPermanentStorage thePermanentStorage;

	private ComponentID theComponentId;
	
	/** StateMonitor used for notifying the state machine of value changes. */
	private IStateMonitor theStateMonitor;

	/** Object id of alarm threshold data object. */
	private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.HiInternalTempThreshold.kOid;

	/** Configuration key for the High Temp Threshold value. */
	private final static String kConfigurationKey = "HiInternalTempThreshold";
	
	/** Data object name string. */
	private final static String kDataObjectName = "HiInternalTempThreshold";

	/** Default value of alarm threshold **/
	private final static int kDefaultValue = 70; // 70C
	
	/** a cached copy of the value */
	private Float theCachedValue;
	
	/**
	 * Constructor.
	 * 
	 * @param theConfiguration IConfiguration
	 * @param theStateMonitor IStateMonitor
	 */
	public HiInternalTempThreshold(IConfiguration theConfiguration, IStateMonitor theStateMonitor) {

		super();

		this.theStateMonitor = theStateMonitor;
		this.thePermanentStorage = theConfiguration.getPermanentStorage();
		this.theComponentId = theConfiguration.getComponentId();

		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}
	
	/**
	 * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#getData(com.meldevo.m11.arch.ObjectId,int)
	 */
	@Override
	public GetResult getData(ObjectId oid, int fieldNumber) throws InvalidObjectIdException, NotInitializedException {

		if ((oid == null) || (!oid.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();

		/*
		 * Set the property in the getResult object based on the field number
		 * (0 = value, 1 = availability, 3 = formatter).
		 */
		switch (fieldNumber) {
			case 0:
				// The cache is loaded once from storage or the default; later gets reuse it.
				if (theCachedValue == null ) {
					try {
						getResult = getNonCachedData(kObjectId);
						theCachedValue = (Float)getResult.getValue();
					}
					catch (Exception e) {
						DEBUG.Trace( kDataObjectName + " Exception");
					}
				}
				
				// A null cache after a non-entry exception makes the unboxing below throw.
				Float fObj = theCachedValue;
				getResult.setValue(new Float(fObj.floatValue()));

				break;
			case 1:
				// if we've read a value from storage then it's available, otherwise not
				getResult.setValue(new Availability((theCachedValue != null )));
	
				break;
			case 3:
				getResult.setValue(new NumberFormatter(kDataObjectName, 2, 0));
	
				break;
	
			default:
				getResult.setError();
	
				break;
		}

		return getResult;
	}

	/**
	 * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#getNonCachedData(com.meldevo.m11.arch.ObjectId)
	 */
	@Override
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException {

		if ((oid == null) || (!oid.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();

		// try to read value from perm storage, 
		// if an exception is thrown then use the default value
		Float fSp = new Float(kDefaultValue);
		try	{
			// The stored entry must be a Float; the default is built from the int constant, so 70
			// becomes 70.0.
			fSp = (Float)thePermanentStorage.readData(theComponentId, kConfigurationKey);
		}
		catch (StorageEntryException see) {
			
		}
		getResult.setValue(fSp);

		return getResult;
	}

	/**
     * @see com.meldevo.m11.components.PowerSource.Interfaces.IDataObject#setData(com.meldevo.m11.arch.ObjectId,java.lang.Object,com.meldevo.m11.arch.datasource.SetResult)
     */
	@Override
	public void setData(ObjectId oid, Object aNewValue, SetResult setResult) throws InvalidObjectIdException,
			CommunicationException, InvalidValueException {
		if ((oid == null) || (!oid.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}

		// An Integer value would fail this cast; callers must pass a Float.
		if ((aNewValue == null) || !verifyValue((Float) aNewValue)) {
			throw new InvalidValueException();
		}

		//store the new value
		try {
			// The write happens before the cache update, so a failed write changes nothing in
			// memory.
			thePermanentStorage.writeData(theComponentId, kConfigurationKey, aNewValue);
		}
		catch (StorageEntryException see) {
			DEBUG.Trace(kDataObjectName + " Storage Entry Exception");
			setResult.setSuccessful(false);
			throw new CommunicationException(see);
		}

		// If value different than cache, notify state machine of change
		if (theCachedValue == null || !aNewValue.equals(theCachedValue)) {
			theCachedValue = (Float) aNewValue;
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);					
		}

		setResult.setSuccessful(true);

		return;
	}

	/**
	 * Validates the alarm threshold value.
	 * 
	 * @param f threshold to validate
	 * 
	 * @return true if the value is valid, false otherwise.
	 */
	private boolean verifyValue(Float f) {

		boolean isValid = true;

		// Accepts 0.0 through 80.0 inclusive; NaN fails both comparisons and is accepted.
		if ((f > 80.0F) || (f < 0.0F)) {

			if (OEMDebug.OEM)
				OEMDebug.log(kDataObjectName + " unknown response " + f);
			isValid = false;
		}

		return isValid;
	}

}
