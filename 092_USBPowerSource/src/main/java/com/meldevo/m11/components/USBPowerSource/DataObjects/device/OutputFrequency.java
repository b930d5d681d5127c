package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * This is the data object used to get the output frequency.
 * @exclude
 **/
public class OutputFrequency extends BaseDataObject 
	implements IReadableDataObject, 
	IUpdatableDataObject{
	
	
	/*
	 * The device translator used to access device information.
	 */
	private IDeviceTranslator theDeviceTranslator = null;

	/**
	 * This is the cached value of this data object.
	 */
	private Float theCachedValue = null;

	/**  
	 * Data object name for the USB power source. 
	 */
	private static final String kDataObjectName = "OutputFrequency";

	/**
	 * The object ID associated with this data object.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.output.OutputFrequency.kOid;

	/**
	 * Constructor.
	 * @param pDeviceTranslator device translator
	 */
	public OutputFrequency(IDeviceTranslator pDeviceTranslator) 
	{
		theDeviceTranslator = pDeviceTranslator;
		setDataObjectName(kDataObjectName);
		// Dynamic, because the output frequency is expected to vary over time.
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
		      DEBUG.Trace("OutputFrequency invalid oid exception");
		      throw new InvalidObjectIdException();
		   }
		GetResult lGetResult = new GetResult();
		switch (pKey) {
			case 0:
				// cached value
				if (null == theCachedValue) {
					// Until updateData succeeds the value stays null, so callers should check key
					// 1 before asking for key 0.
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
			   DEBUG.Trace("OutputFrequency invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult lGetResult = new GetResult();
		
		
		Object lValue = null;
		try {
			
			// Any non-declared exception from the query, including runtime errors, is reported as
			// a CommunicationException.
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
		// Only Float is accepted; a Double or Integer reading, or null, is rejected as an invalid
		// value.
		if (lValue instanceof Float) {
			lGetResult.setValue(lValue);
		}
		else {
			DEBUG.Trace("OutputFrequency invalid type " + lValue);
			throw new InvalidValueException();
		}
		return(lGetResult);
	}
	
	/**
	 * This method will invoke getNonCachedData to get the value and
	 * refresh the cached value.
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
			// This shouldn't happen.
		}
		// A caught InvalidObjectIdException would leave lResult null, and this cast would then
		// throw a NullPointerException.
		Float lNewValue = (Float)lResult.getValue();
		// Float.equals compares bit patterns, so 0.0f and -0.0f count as different and NaN counts
		// as equal to NaN.
		if (null == theCachedValue || !theCachedValue.equals(lNewValue)) {
			theCachedValue = lNewValue;
			// The Vector exists only when the value changed; otherwise null is returned.
			lDataChanges = new Vector();
			lDataChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}
		return(lDataChanges);
	}
}
