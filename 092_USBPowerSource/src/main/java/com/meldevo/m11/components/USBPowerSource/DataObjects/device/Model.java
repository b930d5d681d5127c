package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.util.Vector;

/**
 * This is the data object used to get the model name of the device.
 * @exclude
 **/
public class Model extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {

	/*
	 * The device translator used to access device information.
	 */
	private IDeviceTranslator theDeviceTranslator = null;

	/**
	 * This is the cached value of this data object.
	 */
	private String theCachedValue = null;

	/**  
	 * Data object name for the USB power source. 
	 */
	private static final String kDataObjectName = "Model";

	/**
	 * The object ID associated with this data object.
	 */
	private static final ObjectId kObjectId = ModelName.kOid;

	/**
	 * Constructor.
	 * @param pDeviceTranslator device translator
	 */
	public Model(IDeviceTranslator pDeviceTranslator) 
	{
		// Model is the only one of these data objects marked non-dynamic, so its value is expected
		// not to change while the device stays connected.
		theDeviceTranslator = pDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(false);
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
		      DEBUG.Trace("Model invalid oid exception");
		      throw new InvalidObjectIdException();
		   }
		// Keys 0, 1 and 3 are answered from the cache or built locally, and no device query
		// happens here; key 2 and any other key fall to the error result.
		GetResult lGetResult = new GetResult();
		switch (pKey) {
			case 0:
				// cached value
				if (null == theCachedValue) {
					// A null cache means updateData has not yet succeeded, so key 0 throws while
					// key 1 reports the value as not available.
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
				lGetResult.setValue(new SimpleFormatter(this));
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
			   DEBUG.Trace("Model invalid oid exception");
			throw new InvalidObjectIdException();
		}
		GetResult lGetResult = new GetResult();
		
		Object lValue = null;
		try {
			
			lValue = theDeviceTranslator.queryDevice(
					kObjectId.toString());
		}
		catch(Exception e) {
			// New exceptions of the same type are thrown, so the translator's message and stack
			// trace are dropped; any other failure, runtime exceptions included, becomes a
			// CommunicationException.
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
		// A null reply from the device fails this check too and is reported as an invalid value.
		if (lValue instanceof String) {
			lGetResult.setValue(lValue);
		}
		else {
			DEBUG.Trace("Model invalid type " + lValue);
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
			// The device translator rejected the query: pass it on as an invalid value.
			throw new InvalidValueException(e);
		}
		String lNewValue = (String)lResult.getValue();
		// A change is reported only on the first successful read or when the string differs, so
		// callers get null when nothing changed, not an empty Vector.
		if (null == theCachedValue || !theCachedValue.equals(lNewValue)) {
			theCachedValue = lNewValue;
			lDataChanges = new Vector();
			lDataChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}
		return(lDataChanges);
	}
}
