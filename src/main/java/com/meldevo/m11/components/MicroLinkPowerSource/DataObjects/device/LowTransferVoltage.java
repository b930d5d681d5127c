package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.LowTransferVoltageVC;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * Data object for the low transfer voltage. It is readable, updatable and writable, and it caches
 * the last value read from the device as a String.
 */
public class LowTransferVoltage extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject,
		IWritableDataObject {
	// The translator for accessing the device
	private IDeviceTranslator theDeviceTranslator;
	// A cached value
	private String theCachedValue;
	// The converter that translates the value from it's device-specific
	// representation to it's internal POJO representation.
	private IConverter theConverter;
	private IValidator theValidator;
	/**
	 * One LowTransferVoltageVC instance serves as both the validator and the converter, and
	 * getData index 2 reads its allowed values.
	 */
	private LowTransferVoltageVC theValidatorConverter;
	// The name of the object
	private static final String kDataObjectName = "LowTransferVoltage";
	// The oid of the object
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage.kOid;

	/**
	 * The constructor for this data object.
	 * 
	 * @param theDeviceTranslator
	 *            The translator for this Data Object
	 */

	public LowTransferVoltage(IDeviceTranslator theDeviceTranslator) {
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
		// Dynamic, unlike the identification objects, because setData can change the value at run
		// time.
		setDynamic(true);
		addSupportedOid(kObjectId);
		theValidatorConverter  = new LowTransferVoltageVC(theDeviceTranslator, kObjectId);
		theValidator = theValidatorConverter;
		theConverter = theValidatorConverter;
	}

	@Override
	public GetResult getData(ObjectId oid, int index) throws InvalidObjectIdException, NotInitializedException {
		// Index 0 returns the cached value and throws NotInitializedException until updateData has
		// stored one. Index 1 reports availability and never throws. Index 2 returns the allowed
		// values and index 3 a formatter. Any other index sets an error on the result instead of
		// throwing.
		final GetResult result;
		if (!supportsOid(oid)) {
			if (M11Debug.Development) {
				M11Debug.log("LowTransferVoltage invalid oid exception");
			}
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

		case 2: // allowed values
			result.setValue(theValidatorConverter.getAllowedValues());
			break;

		case 3: // formatter
			result.setValue(new NumberFormatter(this));
			break;
		default:
			result.setError();
			break;
		}
		return result;
	}

	/**
	 * Reads the device directly and leaves the cache alone. It throws InvalidValueException when
	 * the device reports no data or when the converted value fails validation.
	 */
	@Override
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		final GetResult result;
		if (!supportsOid(oid)) {
			if (M11Debug.Development) {
				M11Debug.log("LowTransferVoltage invalid oid exception");
			}
			throw new InvalidObjectIdException();
		} else {
			result = new GetResult();
		}

		/*
		 * Create the value from the device
		 */
		Object value = null;
		/*
		 * The usage data object
		 */
		IUsageData usageData = null;
		/*
		 * Attempt to query for the data
		 */
		try {
			/* Query the device */
			usageData = theDeviceTranslator.queryDevice(kObjectId.toString());
		}
		/*
		 * Handle exceptions thrown by queryDevice
		 */
		catch (final Exception e) {
			// Each exception from queryDevice is rewrapped into one of the three declared types.
			// Any other exception becomes a CommunicationException.
			if (e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			} else if (e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			} else {
				throw new CommunicationException(e);
			}
		}

		if (null != usageData && usageData.isDataPresent()) {
			/*
			 * Convert the usage to component format
			 */
			final Object convertedData = theConverter.convertToComponentFormat(usageData);
			/* Validate the device data */
			if (true == theValidator.validateValue(convertedData)) {
				result.setValue(convertedData);
			} else {

				if (M11Debug.Development) {
					M11Debug.log("LowTransferVoltage validate failed " + usageData);
				}

				throw new InvalidValueException();
			}
		} else {

			if (M11Debug.Development) {
				M11Debug.log("LowTransferVoltage not present " + usageData);
			}

			throw new InvalidValueException();
		}
		return result;
	}

	/**
	 * Writes the value, then refreshes the cache, and returns a DataChange built from the
	 * refreshed cache. The value must be a non-null String that Integer.valueOf accepts. For
	 * example, "106" is written as the Integer 106, while "abc" throws NumberFormatException,
	 * which is rethrown as a CommunicationException.
	 */
	@Override
	public DataChange setData(ObjectId oid, Object value, SetResult result) throws InvalidObjectIdException,
			CommunicationException, InvalidValueException {
		DataChange dataChange = null;
		// Check for valid oid
		if (!supportsOid(oid)) {
			if (M11Debug.Development) {
				M11Debug.log("LowTransferVoltage invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}
		// Check for valid result
		if ((null == result) || (null == value) || (!(value instanceof String))) {
			if (M11Debug.Development) {
				M11Debug.log("LowTransferVoltage invalid value exception");
			}
			throw new InvalidValueException();
		}
		// check the value against the allowed values
		if (!theValidator.validateValue(value)) {
			if (M11Debug.Development) {
				M11Debug.log("LowTransferVoltage invalid value exception");
			}
			throw new InvalidValueException();
		}

		// Voltage value to be written
		Integer intVoltageValue;
		// Attempt to write to the device
		try {
			intVoltageValue = Integer.valueOf(value.toString());
			theDeviceTranslator.writeToDevice(kObjectId.toString(), intVoltageValue);
		} catch (Exception e) {
			if (e instanceof InvalidObjectIdException) {
				throw new InvalidObjectIdException(e);
			}
			if (e instanceof InvalidValueException) {
				throw new InvalidValueException(e);
			}
			throw new CommunicationException(e);
		}

		/*
		 * Verify that the device is reporting the expected value
		 */
		if (!isUPSDataCurrent(kObjectId, value)) {
			if (M11Debug.Development) {
				M11Debug.log("Expected value not yet written to UPS: " + value.toString());
			}
		}

		// Tells the system to update the cache
		// Try three times to update.
		for (int i = 0; i < 3; i++) {
			try {
				this.updateData();
				break;
			} catch (Exception e) {
				try {
					Thread.sleep(50L);
				} catch (Exception f) {
				}
			}
		}

		/*
		 * Create the data change for the output vector of updateData()
		 */
		dataChange = new DataChange(kObjectId, theCachedValue);
		result.setSuccessful(true);
		return (dataChange);
	}

	/**
	 * Returns null when the device value equals the cache. Otherwise it updates the cache and
	 * returns a one-element Vector of DataChange.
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
		// When getNonCachedData throws InvalidObjectIdException the catch is empty, so getResult
		// stays null. Only this assert guards it, and asserts run only when enabled.
		assert (getResult != null);
		// The cast assumes the converter produces a String. Any other type throws
		// ClassCastException.
		value = (String) getResult.getValue();
		if (M11Debug.Development) {
			M11Debug.log(value);
		}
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
