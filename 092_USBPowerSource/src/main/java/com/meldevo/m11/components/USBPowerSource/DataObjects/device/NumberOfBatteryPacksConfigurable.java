package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;

import java.util.Vector;

/**
 * This is the data object used to get and set the configured number
 * of battery packs.
 * @exclude
 **/
public class NumberOfBatteryPacksConfigurable extends BaseDataObject 
	implements IReadableDataObject, 
	IUpdatableDataObject,
	IWritableDataObject {

	/*
	 * The device translator used to access device information.
	 */
	private IDeviceTranslator theDeviceTranslator = null;

	/**
	 * This is the cached value of this data object.
	 */
	private Integer theCachedValue = null;

	/**  
	 * Data object name for the USB power source. 
	 */
	private static final String kDataObjectName = "NumberOfBatteryPacksConfigurable";
		
	/**
	 * The object ID associated with this data object.
	 */
	private static final ObjectId kObjectId = NumberOfBatteriesConfigurable.kOid;

	/**
	 * Constructor.
	 * @param pDeviceTranslator device translator
	 */
	public NumberOfBatteryPacksConfigurable(IDeviceTranslator pDeviceTranslator) 
	{
		theDeviceTranslator = pDeviceTranslator;
		setDataObjectName(kDataObjectName);
		// This object is dynamic, so the battery pack count can change while the device is
		// connected, for example after setData.
		setDynamic(true);
		addSupportedOid(kObjectId);
	}

	/**
	 * Implements IReadableDataObject.getData
	 */
	public GetResult getData(ObjectId pOid, int pKey) 
		throws InvalidObjectIdException, NotInitializedException
	{
   // Check if this is a valid request.
   if (!supportsOid(pOid)) {
      DEBUG.Trace("NumberOfBatteryPacksConfigurable invalid oid exception");
      throw new InvalidObjectIdException();
   }
		GetResult lGetResult = new GetResult();
		switch (pKey) {
			case 0:
				// cached value
				if (null == theCachedValue) {
					// A null cache means no read has succeeded yet; setData can also leave the
					// cache null if its refresh fails.
					throw new NotInitializedException();
				}
				lGetResult.setValue(theCachedValue);
				break;
			case 1:
				// availability
				lGetResult.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
				break;
			case 3:
				// formatter
				lGetResult.setValue(new NumberFormatter(this));
				break;
			default:
				lGetResult.setError();
				break;
		}
		return (lGetResult);
	}

	/**
	 * Converts device return values to data object return values.
	 */
	public GetResult getNonCachedData(ObjectId pOid) throws
		InvalidObjectIdException, CommunicationException,
		InvalidValueException {
			if (!supportsOid(pOid)) {
			   DEBUG.Trace("NumberOfBatteryPacksConfigurable invalid oid exception");
			   throw new InvalidObjectIdException();
			}
		GetResult lGetResult = new GetResult();
		
		Object lValue = null;
		try {
			
		
			// Exceptions from the translator are mapped to the three declared types, and anything
			// unrecognised becomes a CommunicationException.
			lValue = theDeviceTranslator.queryDevice(
					kObjectId.toString());
		}
		catch(Exception e) {
			if(e instanceof InvalidValueException) {
				throw new InvalidValueException();
			}
			else if(e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException();
			}
			else {
				throw new CommunicationException();
			}
		}
		// Only Integer is accepted, so a null reply or any other numeric type throws
		// InvalidValueException.
		if (lValue instanceof Integer) {
			lGetResult.setValue(lValue);
		}
		else {
			DEBUG.Trace("NumberOfBatteryPacksConfigurable invalid type " + lValue);
			throw new InvalidValueException();
		}
		return(lGetResult);
	}
	
	/**
	 * This method will invoke getNonCachedData to get the value.  This
	 * is used both here, and in setData.
	 */
	public Vector updateData() throws InvalidValueException, CommunicationException {
		GetResult lResult = null;
		Vector lDataChanges = null;
		try {
			lResult = getNonCachedData(kObjectId);
			if (lResult.hasError()) {
				throw new InvalidValueException();
			}
		}
		catch (InvalidObjectIdException e) {
			// Ignored; the object ID is always supported here.
		}
		// This cast is safe only because getNonCachedData admits Integer values alone; a caught
		// InvalidObjectIdException would leave lResult null here.
		Integer lNewValue = (Integer)lResult.getValue();
		// Integer.equals compares values, so reading the same count again returns null and sends
		// no change notice.
		if (null == theCachedValue || !theCachedValue.equals(lNewValue)) {
			theCachedValue = lNewValue;
			lDataChanges = new Vector();
			lDataChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}
		return(lDataChanges);
	}
	/**
	 * Implements IWritableDataObject.setData
	 */
	public DataChange setData(ObjectId pOid, Object pNewValue, 
			SetResult pSetResult) throws InvalidObjectIdException, 
			CommunicationException, InvalidValueException {
				
		// Check if this is a valid request.
		if (!supportsOid(pOid)) {
			DEBUG.Trace("NumberOfBatteryPacksConfigurable invalid oid exception");
			throw new InvalidObjectIdException();
		}
		// The type is checked before any write, so only Integer values reach the device; the count
		// itself is passed on unchecked for range.
		if (null == pSetResult || null == pNewValue ||  !(pNewValue instanceof Integer) ) {
			DEBUG.Trace("NumberOfBatteryPacksConfigurable invalid value exception");
			throw new InvalidValueException();
		}
		try {
			 theDeviceTranslator.writeToDevice(kObjectId.toString(), pNewValue);
		}
		catch (Exception e) {
			// InvalidObjectIdException is tested first, and the value test in the next branch runs
			// only when it does not match.
			if(e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException();
			}
			if(e instanceof InvalidValueException) {
				throw new InvalidValueException();
			}
			else {
			throw new CommunicationException();
			}
		}
		// Refresh the cached value from the device; failures are ignored.
		try {
			// Reading back after the write makes the cache hold the device's actual value, not the
			// requested one; the change Vector this returns is discarded.
			updateData();
		}catch(Exception e){}
		
			// If the refresh failed, this change carries the earlier cached value, which may be
			// null, and the set is still marked successful.
			DataChange lChange = new DataChange(kObjectId, theCachedValue);
			pSetResult.setSuccessful(true);
			
		return (lChange);
	}
}
