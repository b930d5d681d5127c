/*
 * Mirrors the device's bypass internal-fault flag as a read-only Boolean. updateData polls the
 * device through getNonCachedData, caches the Boolean in theCachedValue and returns a DataChange
 * only when it differs from the cached one. getData reads only that cache and throws
 * NotInitializedException for the value until the first successful update.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.bypass.InternalFaultState;

import java.util.Vector;

public class BypassInternalFault extends BaseDataObject implements IReadableDataObject,
		IUpdatableDataObject {

	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Null until the first successful poll; after that it always holds the last Boolean the device
	 * returned.
	 */
	private Boolean theCachedValue;

	private static final String kDataObjectName = "BypassInternalFaultState";
	private static final ObjectId kObjectId = InternalFaultState.kOid;

	public BypassInternalFault(IDeviceTranslator theDeviceTranslator) {
		this.theDeviceTranslator = theDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
	}

	/**
	 * Attribute 0 gives the cached Boolean, 1 gives kAvailable or kNotAvailable according to
	 * whether the cache is set, 3 gives a NumberFormatter on this object, and any other attribute
	 * flags the result as an error.
	 */
	public GetResult getData(ObjectId oid, int attribute)
			throws InvalidObjectIdException, NotInitializedException {
		if (false == supportsOid(oid)) {
			DEBUG.Trace("BypassInternalFaultState invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();
		switch (attribute) {
		case 0:
			if (null == theCachedValue) {
				throw new NotInitializedException();
			} else {
				getResult.setValue(theCachedValue);
			}
			break;
		case 1:
			getResult.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
			break;
		case 3:
			getResult.setValue(new NumberFormatter(this));
			break;
		default:
			getResult.setError();
		}

		return getResult;
	}

	
	
	public GetResult getNonCachedData(ObjectId oid)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		if (false == supportsOid(oid)) {
			DEBUG.Trace("BypassInternalFaultState invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();
		Object value = null;
		try {
			// The device is addressed by the oid's string form. Failures are rethrown as fresh
			// InvalidValueException or InvalidObjectIdException, or as CommunicationException for
			// any other exception.
			value = theDeviceTranslator.queryDevice(kObjectId.toString());
		} catch (Exception ex) {
			if (ex instanceof InvalidValueException) {
				throw new InvalidValueException();
			} else if (ex instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException();
			}else {
				throw new CommunicationException();
			}
		}

		// A null reply is not a Boolean, so it is rejected here with InvalidValueException, just
		// like a reply of the wrong type.
		if (false == (value instanceof Boolean)) {
			DEBUG.Trace("BypassInternalFaultState invalid type " + value);
			throw new InvalidValueException();
		}
		else{
			getResult.setValue(value);
		}
		
		return getResult;
	}
	
	
	/**
	 * Produces a one-element Vector with a DataChange when the flag is first seen or flips, and
	 * returns null otherwise.
	 */
	public Vector updateData() throws InvalidValueException,
			CommunicationException {
		GetResult getResult = null;
		Vector updateData = null;
		try {
			getResult = getNonCachedData(kObjectId);
			if (getResult.hasError()) {
				throw new InvalidValueException();
			}
		} catch (InvalidObjectIdException ex) {
			// An InvalidObjectIdException is wrapped as the cause of an InvalidValueException, so
			// the poller only needs to handle the two declared exceptions.
			throw new InvalidValueException(ex);
		}
		
		Boolean caps= (Boolean)getResult.getValue();
		// For example, a cache of false and a device reply of true stores true and emits
		// DataChange(kObjectId, true). A repeated true returns null.
		if ((null ==theCachedValue) || (false == theCachedValue.equals(caps))) {
			theCachedValue = caps;
			updateData = new Vector();
			updateData.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return updateData;
	}

		
}
