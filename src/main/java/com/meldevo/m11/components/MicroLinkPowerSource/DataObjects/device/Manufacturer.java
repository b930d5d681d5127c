package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.StringValidator;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * This object represents the UPS's manufacturer
 */
public class Manufacturer extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {
	// The translator for accessing the device
	private IDeviceTranslator theDeviceTranslator;
	// The cached value
	private String theCachedValue;
	// The validator for the object
	private IValidator theValidator;
	// The name of the object
	private static final String kDataObjectName = "Manufacturer";
	// The OID of the object
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.Manufacturer.kOid;
	// The string that is returned by this object
	private static final String kExpectedReturnString = "Northwind Energy Devices";

	/**
	 * The constructor for this data object.
	 * 
	 * @param theDeviceTranslator
	 *            The translator for this Data Object
	 */
	public Manufacturer(IDeviceTranslator theDeviceTranslator) {
		/*
		 * Set the device translator (will be used by queryDevice and/or
		 * writeToDevice
		 */
		this.theDeviceTranslator = theDeviceTranslator;
		/*
		 * Set the data object name (the toString() method will return this
		 * value)
		 */
		setDataObjectName(kDataObjectName);
		/*
		 * The value is not dynamic it will not change
		 */
		setDynamic(false);
		/* Add the oid to this data object */
		addSupportedOid(kObjectId);
		/*
		 * The validator for this object
		 */
		theValidator = new StringValidator(8, 0, 0, kExpectedReturnString);
	}

	/**
	 * Same index contract as the other data objects: index 0 throws until the cache is set, and
	 * index 2 is not supported.
	 */
	@Override
	public GetResult getData(ObjectId oid, int index) throws InvalidObjectIdException, NotInitializedException {
		final GetResult result;
		if (!supportsOid(oid)) {
			DEBUG.Trace("Manufacturer invalid oid exception");
			throw new InvalidObjectIdException();
		} else {
			result = new GetResult();
		}

		switch (index) {
		case 0: // value
			if (null == theCachedValue) {
				throw new NotInitializedException();
			}
			result.setValue(theCachedValue);
			break;

		case 1: // availability
			result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
			break;

		case 3: // formatter
			result.setValue(new SimpleFormatter(this));
			break;
		default:
			result.setError();
			break;
		}
		return result;
	}

	/**
	 * The device is never queried, so this always succeeds for the supported oid. Neither the
	 * validator nor the translator is used on this path.
	 */
	@Override
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		final GetResult result;
		if (!supportsOid(oid)) {
			DEBUG.Trace("Manufacturer invalid oid exception");
			throw new InvalidObjectIdException();
		} else {
			result = new GetResult();
		}

		/*
		 * There is no query for this value, it will always be the same string
		 */
		result.setValue(new String(kExpectedReturnString));
		// Returns a new String equal to kExpectedReturnString, and since equals compares content
		// the cache comparison still holds.
		return result;
	}

	/**
	 * The first call fills the cache and returns one DataChange. Every later call returns null
	 * because the value never changes.
	 */
	@Override
	public Vector updateData() throws InvalidValueException, CommunicationException {
		/*
		 * The result from the call to getNonCachedData
		 */
		GetResult getResult = null;
		/*
		 * A vector containing the dataChanges
		 */
		Vector dataChanges = null;
		/*
		 * The value from the device
		 */
		final String value;
		/* Get the non-cached data */
		try {
			getResult = getNonCachedData(kObjectId);
			/* If there was a problem get the data */
			if (getResult.hasError()) {
				throw new InvalidValueException();
			}
		} catch (InvalidObjectIdException e) {
			/*
			 * Don't expect this from getNonCachedData because we are sending it
			 * a known oid
			 */
		}
		// getResult is null only if the caught InvalidObjectIdException occurred, which cannot
		// happen with the fixed value above.
		assert (getResult != null);

		value = (String) getResult.getValue();
		/*
		 * If the cached value has changed then update the cache
		 */
		if ((null == theCachedValue) || (!theCachedValue.equals(value))) {
			theCachedValue = value;
			/*
			 * Create the data change for the output vector of updateData()
			 */
			dataChanges = new Vector<DataChange>();
			dataChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}
		return (dataChanges);
	}

}
