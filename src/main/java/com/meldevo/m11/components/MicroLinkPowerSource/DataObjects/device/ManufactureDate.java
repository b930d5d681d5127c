package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.DateConverter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.util.Date;
import java.util.Vector;

/**
 * This object represents the manufacture date
 */
public class ManufactureDate extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {
	// The translator for accessing the device
	private IDeviceTranslator theDeviceTranslator;
	// The cached value
	private Date theCachedValue;
	// The converter that translates the value from it's device-specific
	// representation to it's internal POJO representation.
	private IConverter theConverter;
	// The name of the object
	private static final String kDataObjectName = "ManufactureDate";
	// The oid of the object
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.ManufactureDate.kOid;

	/**
	 * The constructor for this data object.
	 * 
	 * @param theDeviceTranslator
	 *            The translator for this Data Object
	 */
	public ManufactureDate(IDeviceTranslator theDeviceTranslator) {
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
		// There is no validator here; getNonCachedData accepts the converted value only if it is a
		// Date.
		theConverter = new DateConverter();
	}

	/**
	 * There is no case 2 (allowed values), so index 2 falls to the default and sets an error.
	 */
	@Override
	public GetResult getData(ObjectId oid, int index) throws InvalidObjectIdException, NotInitializedException {
		final GetResult result;
		if (!supportsOid(oid)) {
			DEBUG.Trace("ManufactureDate invalid oid exception");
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
			result.setValue(new DateFormatter(this));
			break;
		default:
			result.setError();
			break;
		}
		return result;
	}

	/**
	 * Throws InvalidValueException when the device has no data or the converter does not return a
	 * Date.
	 */
	@Override
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		final GetResult result;
		if (!supportsOid(oid)) {
			DEBUG.Trace("ManufactureDate invalid oid exception");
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
			if (convertedData instanceof Date) {
				result.setValue(convertedData);
			} else {

				if (M11Debug.Development) {
					M11Debug.log("ManufactureDate validate failed " + usageData);
				}

				throw new InvalidValueException();
			}
		} else {

			if (M11Debug.Development) {
				M11Debug.log("ManufactureDate not present " + usageData);
			}

			throw new InvalidValueException();
		}
		return result;
	}

	/**
	 * Not dynamic, but the cache is still refreshed here. It returns null when the date has not
	 * changed.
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
		final Date value;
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
		// If the catch above ran, getResult is null and the next lines throw NullPointerException
		// unless asserts are enabled.
		assert (getResult != null);

		value = (Date) getResult.getValue();
		if (M11Debug.Development) {
			// value.toString() is called only in development builds, so the debug flag decides
			// whether a null value fails here.
			M11Debug.log("MANUFACTURE DATE " + value.toString());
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
