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
 * Humidity alarm threshold for probe 2, kept in permanent storage under its own key, with 80 used
 * when no stored value exists.
 */
public class HiHumidityThresholdProbe2 extends BaseDataObject implements IDataObject {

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
	private final static ObjectId kObjectId = com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe2.kOid;

	/** Configuration key for the humidity threshold value. */
	private final static String kConfigurationKey = "HiHumidityThresholdProbe2";
	
	/** Data object name string. */
	private final static String kDataObjectName = "HiHumidityThresholdProbe2";

	/** Maximum value for the relative humidity **/
	private final static int kMaxInRelHumid = 90; // 90%

	/** Minimum value for the relative humidity **/
	private final static int kMinInRelHumid = 0; // 0%
	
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
	public HiHumidityThresholdProbe2(IConfiguration theConfiguration, IStateMonitor theStateMonitor) {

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
				// The first read loads from storage; afterwards only setData changes the cached
				// value.
				if (theCachedValue == null ) {
					try {
						getResult = getNonCachedData(kObjectId);
						theCachedValue = (Integer)getResult.getValue();
					}
					catch (Exception e) {
						DEBUG.Trace( kDataObjectName + " Exception");
						getResult.setError();
						return getResult;
					}
				}
				
				Integer iObj = theCachedValue;
				getResult.setValue(new Integer(iObj.intValue()));

				break;
	
			case 1:
				// if we've read a value from storage then it's available, otherwise not
				getResult.setValue(new Availability((theCachedValue != null )));
				break;
	
			case 3:
				// Field 3 gives a formatter; field 2 and all other numbers give an error result.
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
			// A missing entry keeps 80; a stored object that is not an Integer would fail this
			// cast.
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

		// The cast assumes an Integer; any other type raises ClassCastException before validation.
		if ((aNewValue == null) || !verifyValue((Integer) aNewValue)) {
			throw new InvalidValueException();
		}

		//store the new value
		try {
			// Persisting comes first, so a storage failure reports unsuccessful and leaves the
			// cache unchanged.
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

		// Bounds are inclusive: 0 and 90 pass, while -1 and 91 fail.
		if ((i.intValue() > kMaxInRelHumid) || (i.intValue() < kMinInRelHumid)) {
			if (OEMDebug.OEM)
				OEMDebug.log(kDataObjectName + " unknown response " + i);

			isValid = false;
		}
		return isValid;
	}

}
