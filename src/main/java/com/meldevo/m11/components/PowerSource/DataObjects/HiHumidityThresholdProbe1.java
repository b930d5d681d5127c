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
 * Humidity alarm threshold for probe 1, kept in permanent storage under its configuration key,
 * with 80 used when no stored value exists.
 */
public class HiHumidityThresholdProbe1 extends BaseDataObject implements IDataObject {

	/** current value of the data object */
	private String theCurrentValue = null;

	/**
	 * Holds the threshold across restarts; read on the first get and written on every valid set.
	 */
	private IPermanentStorage thePermanentStorage;

	private ComponentID theComponentId;

	/** StateMonitor used for notifying the state machine of value changes. */
	private IStateMonitor theStateMonitor;

	/** Object id of humidity threshold data object. */
	private final static ObjectId kObjectId = com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe1.kOid;

	/** Configuration key for the humidity threshold value. */
	private final static String kConfigurationKey = "HiHumidityThresholdProbe1";
	
	/** Data object name string. */
	private final static String kDataObjectName = "HiHumidityThresholdProbe1";

	/** Default value of alarm threshold **/
	private final static int kDefaultValue = 80; // 80%
	
	/** a cached copy of the value */
	private Integer theCachedValue;
	
	/**
	 * Constructor.
	 * 
	 * @param theConfiguration IConfiguration
	 * @param theStateMonitor IStateMonitor
	 */
	public HiHumidityThresholdProbe1(IConfiguration theConfiguration, IStateMonitor theStateMonitor) {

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
				// The first read fills the cache from storage; later reads do not go back to
				// storage until a set replaces the cache.
				if (theCachedValue == null ) {
					try {
						getResult = getNonCachedData(kObjectId);
						theCachedValue = (Integer)getResult.getValue();
					}
					catch (Exception e) {
						DEBUG.Trace( kDataObjectName + " Exception ");
						getResult.setError();
						return getResult;
					}
				}
				
				Integer iObj = theCachedValue;
				getResult.setValue(new Integer(iObj.intValue()));

				break;
	
			case 1:
				// Reports false until a value has been cached by a read or a set.
				getResult.setValue(new Availability((theCachedValue != null )));
				break;
	
			case 3:
				// Field 3 gives a formatter; field 2 is not handled and falls to the error case.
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
		Integer iSp = new Integer(kDefaultValue);
		try	{
			// A missing entry leaves the default in place; the stored object must be an Integer or
			// the cast fails.
			iSp = (Integer)thePermanentStorage.readData(theComponentId, kConfigurationKey);
		}
		catch (StorageEntryException see) {
			
		}
		getResult.setValue(iSp);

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

		// A value that is not an Integer fails the cast with ClassCastException instead of
		// InvalidValueException.
		if ((aNewValue == null) || !verifyValue((Integer) aNewValue)) {
			throw new InvalidValueException();
		}

		//store the new value
		try {
			// Storage is written before the cache, so a failed write leaves the cache and
			// listeners untouched.
			thePermanentStorage.writeData(theComponentId, kConfigurationKey, aNewValue);
		}
		catch (StorageEntryException see) {
			DEBUG.Trace(kDataObjectName + " Storage Entry Exception");
			setResult.setSuccessful(false);
			throw new CommunicationException(see);
		}

		// If value different than cache, notify state machine of change
		if (theCachedValue == null || !aNewValue.equals(theCachedValue)) {
			theCachedValue = (Integer) aNewValue;
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
		}

		setResult.setSuccessful(true);

		return;
	}

	/**
	 * Validates the alarm threshold value.
	 * 
	 * @param i threshold to validate
	 * 
	 * @return true if the value is valid, false otherwise.
	 */
	private boolean verifyValue(Integer i) {

		boolean isValid = true;

		// The accepted range is 0 to 90 inclusive.
		if ((i.intValue() > 90) || (i.intValue() < 0)) {

			if (OEMDebug.OEM)
				OEMDebug.log(kDataObjectName + " unknown response " + i);
			isValid = false;
		}
		return isValid;
	}

}
