/*
 * Presents the device's bypass status as two read-only values, the bypass state and a bypass
 * reason, both computed from one Boolean the device reports. A poller calls updateData, which
 * reads the device through getNonCachedData and turns the Boolean into a state code kept in
 * theCachedValue. getData then answers from that cache only and never reads the device. The reason
 * oid has no cache of its own and is computed from the state code each time getData asks for it.
 * Until the first successful update, reading the state value throws NotInitializedException.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;

import java.util.Vector;

public class Bypass extends BaseDataObject implements IReadableDataObject,
		IUpdatableDataObject {

	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Holds kStateUnknown, kStateNotInBypass or kStateInBypass, and is null until updateData first
	 * receives a Boolean from the device; once set, it is never reset to null.
	 */
	private Integer theCachedValue;

	private static final String kDataObjectName = "BypassStatus";
	private static final ObjectId kObjectId = BypassState.kOid;
	private static final ObjectId kBypassReasonId = BypassReason.kOid;

	private static final int kStateUnknown = 1;
	private static final int kStateInBypass = 3;
	private static final int kStateNotInBypass = 2;

	public Bypass(IDeviceTranslator theDeviceTranslator) {
		this.theDeviceTranslator = theDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
		addSupportedOid(kBypassReasonId);
	}

	/**
	 * Answers from the cache only: attribute 0 gives the value, 1 gives availability, 3 gives a
	 * formatter wrapping this object, and any other attribute sets an error on the result. An
	 * unsupported oid throws before any attribute is checked.
	 */
	public GetResult getData(ObjectId oid, int attribute)
			throws InvalidObjectIdException, NotInitializedException {
		if (false == supportsOid(oid)) {
			DEBUGTrace("BypassStatus invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();
		switch (attribute) {
		case 0:
			if (oid.equals(kObjectId)) {
				if (null == theCachedValue) {
					throw new NotInitializedException();
				} else {
					getResult.setValue(theCachedValue);
				}
			} else if (oid.equals(kBypassReasonId)) {
				// The reason is derived from the cached bypass state: 2 while in bypass, otherwise 1
				if ((null != theCachedValue)
						&& (theCachedValue.intValue() == kStateInBypass)) {
					getResult.setValue(new Integer(kStateNotInBypass));
				}else {
					getResult.setValue(new Integer(kStateUnknown));
				}
			}
			break;
		case 1:
			// Availability follows the state cache alone, so the state oid and the reason oid
			// become available at the same moment.
			getResult.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
			break;
		case 3:
			getResult.setValue(new TranslatingFormatter(this));
			break;
		default:
			getResult.setError();
		}

		return getResult;
	}

	
	
	/**
	 * Whichever supported oid is passed, the device is queried with the state oid's string, so the
	 * reason oid gets the same raw Boolean and not a reason code.
	 */
	public GetResult getNonCachedData(ObjectId oid)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		if (false == supportsOid(oid)) {
			DEBUGTrace("BypassStatus invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult getResult = new GetResult();
		Object value = null;
		try {
			value = theDeviceTranslator.queryDevice(kObjectId.toString());
		} catch (Exception ex) {
			// Each failure is rethrown as a new exception of the matching kind, and any other
			// exception type becomes CommunicationException.
			if (ex instanceof InvalidValueException) {
				throw new InvalidValueException();
			} else if (ex instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException();
			}else {
				throw new CommunicationException();
			}
		}

		if (null == value) {
			DEBUGTrace("BypassStatus null return value ");
			throw new InvalidValueException();
		}else if (false == (value instanceof Boolean)) {
			DEBUGTrace("BypassStatus invalid type " + value);
			throw new InvalidValueException();
		}
		else{
			getResult.setValue(value);
		}
		
		return getResult;
	}
	
	
	/**
	 * Returns a one-element Vector holding a DataChange for the state oid only when the state code
	 * changes, and null otherwise.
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
			
		}
		
		// getResult is still null only when getNonCachedData threw InvalidObjectIdException, which
		// was swallowed above; the cache is then left as it was and null is returned.
		if(getResult != null) {
			Boolean caps= (Boolean)getResult.getValue();
			if (null != caps) {
				if (null == theCachedValue)
				{
					// On the first poll the cache is seeded with kStateUnknown, so any first
					// reading counts as a change. For example, a first reply of false moves the
					// cache from null to 1 and then to 2, and a DataChange carrying 2 is emitted.
					// A second false leaves it at 2 and returns null.
					theCachedValue = new Integer(kStateUnknown);
				}
				
				if (true == caps.booleanValue()) {
					if (null != theCachedValue
							&& theCachedValue.intValue() != kStateInBypass) {
						theCachedValue = new Integer(
								kStateInBypass);
						updateData = new Vector();
						updateData.addElement(new DataChange(kObjectId,
								theCachedValue));
					}
				} else {
					if (null != theCachedValue
							&& theCachedValue.intValue() != kStateNotInBypass) {
						theCachedValue = new Integer(
								kStateNotInBypass);
						updateData = new Vector();
						updateData.addElement(new DataChange(kObjectId,
								theCachedValue));
					}
				}
			}
		}

		return updateData;
	}

		
}
