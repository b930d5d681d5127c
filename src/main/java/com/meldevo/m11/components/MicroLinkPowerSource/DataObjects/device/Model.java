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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.StringValidator;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the object that represents the UPS's model string
 */
public class Model extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject {
	private static final Logger theLogger = LogManager.getLogger(Model.class);
	// The translator for accessing the device
	private IDeviceTranslator theDeviceTranslator;
	// The cached value
	private String theCachedValue;
	// The validator for the object
	private IValidator theValidator;
	// The name of the object
	private static final String kDataObjectName = "Model";
	// The OID of the object
	private static final ObjectId kObjectId = ModelName.kOid;

	/**
	 * The constructor for this data object.
	 * 
	 * @param theDeviceTranslator
	 *            The translator for this Data Object
	 */
	public Model(IDeviceTranslator theDeviceTranslator) {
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
		theValidator = new StringValidator(1, 32, 0, null);
	}

	@Override
	public GetResult getData(ObjectId oid, int index) throws InvalidObjectIdException, NotInitializedException {
		final GetResult result;
		if (!supportsOid(oid)) {
			DEBUG.Trace("Model invalid oid exception");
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

	@Override
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		final GetResult result;
		if (!supportsOid(oid)) {
			DEBUG.Trace("Model invalid oid exception");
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

		if (null != usageData && usageData.isDataPresent() && null != usageData.toString()) {

			/* Validate the device data */
			if (true == theValidator.validateValue(usageData.toString())) {
				result.setValue(clean(usageData.toString()));
			} else {
				if (M11Debug.Development) {
					M11Debug.log("Model validate failed " + usageData);
				}
				throw new InvalidValueException();
			}
		} else {
			if (M11Debug.Development) {
				M11Debug.log("Model not present " + usageData);
			}
			throw new InvalidValueException();
		}
		return result;
	}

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

		try {
			getResult = getNonCachedData(kObjectId);
			/* If there was a problem get the data */
			if (getResult.hasError()) {
				throw new InvalidValueException();
			}
		} catch (InvalidObjectIdException e) {
			/*
			 * The device translator rejected the query: pass it on as an
			 * invalid value
			 */
			throw new InvalidValueException(e);
		}
		assert (getResult != null);

		value = (String) getResult.getValue();
		/*
		 * If the cached value has changed then update the cache
		 */
		if ((null == theCachedValue) || (!theCachedValue.equals(value))) {
			theLogger.warn(value);
			theCachedValue = value;
			/*
			 * Create the data change for the output vector of updateData()
			 */
			dataChanges = new Vector<DataChange>();
			dataChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}
		return (dataChanges);
	}

	// Replaces \u0001 characters with spaces, collapses repeated spaces and trims
	private String clean(String modelName) {
		return (modelName.replace('\u0001', ' ').replaceAll("[ ]+", " ").trim());
	}
}
