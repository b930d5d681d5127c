/*
 * Exposes the bypass upper limit as a String setting that can be read and written. updateData
 * reads the device through getNonCachedData and keeps the string in theCachedValue, emitting a
 * DataChange when it changes. getData serves reads from that cache, plus the device's
 * allowed-value list. setData writes the new string to the device, then re-reads it through
 * updateData so that the returned DataChange carries the value the device now reports. Changes are
 * built with the DataChange type from the MicroLinkPowerSource component.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.bypass.UpperBypassLimit;

import java.util.Vector;

public class BypassHighVoltageTransfer extends BaseDataObject implements
		IReadableDataObject, IUpdatableDataObject, IWritableDataObject {

	private IDeviceTranslator theDeviceTranslator;
	private IPowerSourceDataSource thePowerSource;
	/**
	 * Last String read from the device, and null until updateData succeeds; getData attribute 0
	 * throws NotInitializedException while it is null.
	 */
	private String theCachedValue;

	private static final String kDataObjectName = "Bypass High Voltage Transfer";
	private static final ObjectId kObjectId = UpperBypassLimit.kOid;

	public BypassHighVoltageTransfer(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSource) {
		this.thePowerSource = thePowerSource;
		this.theDeviceTranslator = theDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
	}

	public GetResult getData(ObjectId oid, int attribute)
			throws InvalidObjectIdException, NotInitializedException {
		if (false == supportsOid(oid)) {
			DEBUG.Trace("Bypass High Voltage Transfer invalid oid exception");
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
		// Allowed values are fetched from the translator at call time, keyed by the oid string,
		// and are not cached here.
		case 2:
			getResult.setValue(theDeviceTranslator.getAllowedValues(kObjectId.toString()));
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
			DEBUG.Trace("Bypass High Voltage Transfer invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();
		Object value = null;
		try {
			// Translator exceptions are rethrown as new exceptions of the matching kind, and any
			// other exception type is reported as CommunicationException.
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

		// Only a String reply is accepted, and null fails this test too, so callers of this method
		// always get a String value.
		if (false == (value instanceof String)) {
			DEBUG
					.Trace("Bypass High Voltage Transfer invalid type "
							+ value);
			throw new InvalidValueException();
		}
		else{
			getResult.setValue(value);
		}
		
		return getResult;
	}

	
	/**
	 * Rejects the write with InvalidValueException unless setResult is non-null and newValue is a
	 * String. An unsupported oid is rejected first with InvalidObjectIdException.
	 */
	public DataChange setData(ObjectId oid, Object newValue,
			SetResult setResult) throws InvalidObjectIdException,
			CommunicationException, InvalidValueException {
		if (false == supportsOid(oid)) {
			DEBUG.Trace("Bypass High Voltage Transfer invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		if ((null != setResult) && (null != newValue)
				&& (newValue instanceof String)) {
			try {
				// The string goes to the device unchanged; range checks, if any, happen in the
				// translator and surface as InvalidValueException.
				theDeviceTranslator.writeToDevice(kObjectId.toString(),newValue);
			}catch (Exception ex){
				if (ex instanceof InvalidObjectIdException) {
					throw new InvalidObjectIdException();
				}
				else if (ex instanceof InvalidValueException) {
					throw new InvalidValueException();
				}
				else {
					throw new CommunicationException();
				}

			}
		}
		else {
			DEBUG.Trace("Bypass High Voltage Transfer invalid value exception");
			throw new InvalidValueException();
		}
		
		// Refresh the cache; on failure the previous cached value is reported
		try {
			updateData();
		}catch (Exception ex){	
		}
		
		
		// If this is the first use and the refresh failed, theCachedValue is still null and the
		// DataChange carries null.
		DataChange setDataChange = new DataChange(kObjectId, theCachedValue);
		// The result is marked successful once the device write has returned, whether or not the
		// refresh afterwards succeeded.
		setResult.setSuccessful(true);

		return setDataChange;
	}
	
	/**
	 * Returns a single-element Vector with a DataChange when the device string is new or differs,
	 * and null when it matches the cache.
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
			// An unsupported oid here is reported to the poller as InvalidValueException, with the
			// original exception kept as its cause.
			throw new InvalidValueException(ex);
		}
		
		String caps= (String)getResult.getValue();
		// Strings are compared with equals. For example, a cache of "120" and a reply of "120"
		// give null, while a reply of "125" replaces the cache and emits DataChange(kObjectId,
		// "125").
		if ((null ==theCachedValue) || (false == theCachedValue.equals(caps))) {
			theCachedValue = caps;
			updateData = new Vector();
			updateData.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return updateData;
	}
	

}
