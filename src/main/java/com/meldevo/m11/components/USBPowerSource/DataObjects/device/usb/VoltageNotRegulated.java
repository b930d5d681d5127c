/*
 * Mirrors one Boolean device value in a cache that updateData refreshes and getData reads.
 * updateData calls getNonCachedData, which queries the device translator and accepts only a
 * non-null Boolean. When the cache is empty or differs from the reply, updateData stores the new
 * value and returns it as a DataChange. getData never contacts the device, so a value read fails
 * until a poll has succeeded.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * <P>
 * Title: M11 Support<BR>
 * Description: VoltageNotRegulated<BR>
 */

public class VoltageNotRegulated extends BaseDataObject
    implements IReadableDataObject, IUpdatableDataObject {


	// Private Data
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Null until the first successful updateData; the null state is what both the value and status
	 * modifiers of getData test.
	 */
	private Boolean theCachedValue = null;

	private static final String kDataObjectName = "VoltageNotRegulated";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.VoltageNotRegulated.kOid;


/**
 * Constructor
 * @param aDeviceTranslator IDeviceTranslator
 */
public VoltageNotRegulated(IDeviceTranslator aDeviceTranslator)
{
	theDeviceTranslator = aDeviceTranslator;
	setDataObjectName(kDataObjectName);
	setDynamic(true);
	addSupportedOid(kObjectId);        
}   

/**
 * getData
 * @param aId ObjectId
 * @param aModifier int
 * @throws InvalidObjectIdException
 * @throws NotInitializedException
 * @return GetResult
 */
public GetResult getData(ObjectId aId, int aModifier)
	throws InvalidObjectIdException, NotInitializedException {

	if (!supportsOid(aId)) {
		DEBUG.Trace("VoltageNotRegulated invalid oid exception");
		throw new InvalidObjectIdException();
	}

	GetResult aResult = new GetResult();

	switch (aModifier) {
	case 0: // value
		// Reading the value before any successful poll throws instead of returning a default.
		if (null == theCachedValue)
			throw new NotInitializedException();
		aResult.setValue(theCachedValue);
		break;
	case 1: // status
		// The status modifier reports only whether a value has been cached, never the value
		// itself.
		aResult.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
		break;
	case 3: // text
		aResult.setValue(new TranslatingFormatter(this));
		break;
	// Any modifier outside 0, 1 and 3, such as 2, marks the result as an error rather than
	// throwing.
	default:
		aResult.setError();
	}
	return aResult;
}

/**
 * getNonCachedData
 * @param aId ObjectId
 * @throws InvalidObjectIdException
 * @throws CommunicationException
 * @throws InvalidValueException
 * @return GetResult
 */
public GetResult getNonCachedData(ObjectId aId)
	throws InvalidObjectIdException, CommunicationException, InvalidValueException
{

	// If invalid ObjectId throw an InvalidObjectIdException
	if (!supportsOid(aId)) {
		DEBUG.Trace("VoltageNotRegulated invalid oid exception");
		throw new InvalidObjectIdException();
	}

	GetResult aResult = new GetResult();
	Object aValue = null;

	// If comm fails throw CommunicationException
	try {
		aValue = theDeviceTranslator.queryDevice(kObjectId.toString());
	} catch (Exception ex) {
		// Only the exception type is carried over, as a fresh instance; every other failure,
		// runtime errors included, becomes a CommunicationException.
		if (ex instanceof InvalidValueException)
			throw new InvalidValueException();
		if (ex instanceof InvalidObjectIdException)
			throw new InvalidObjectIdException();
		throw new CommunicationException();
	}

    // A null reply is rejected the same way as a reply of the wrong type.
    if (null == aValue) {
        DEBUG.Trace("VoltageNotRegulated null return value ");
        throw new InvalidValueException();
    } else if (aValue instanceof Boolean) {
		aResult.setValue(aValue);
	} else {
        DEBUG.Trace("VoltageNotRegulated invalid type " + aValue);
		throw new InvalidValueException();
	}

	return aResult;
}

/**
 * updateData
 * @throws InvalidValueException
 * @throws CommunicationException
 * @return Vector
 */
public Vector updateData()
	throws InvalidValueException, CommunicationException
{

	Vector	aUpdateVector = null;
	GetResult aResult = null;

	try {
		// Failures from the query propagate before the cache is touched, so a failed poll keeps
		// the old value.
		aResult = getNonCachedData(kObjectId);
		if (aResult.hasError())
			throw new InvalidValueException();
	}
	catch (InvalidObjectIdException ex) {
		throw new InvalidValueException(ex);
	}
	// getNonCachedData only stores a Boolean, so this cast holds.
	Boolean newValue = (Boolean) aResult.getValue();
    // With cache true, a poll of true returns null; a poll of false stores false and returns one
    // change carrying false.
    if ((null == theCachedValue) || !theCachedValue.equals(newValue)) {
		theCachedValue = newValue;
        aUpdateVector = new Vector();
		aUpdateVector.addElement(new DataChange(kObjectId, theCachedValue));
	}
	// Null, not an empty Vector, means nothing changed.
	return aUpdateVector;
}

}
