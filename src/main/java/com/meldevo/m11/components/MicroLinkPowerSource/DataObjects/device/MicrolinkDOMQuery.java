package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObjectParam;
import com.meldevo.m11.debug.DEBUG;

/**
 * This is the object that is used to query the UPS's DOM.
 */
public class MicrolinkDOMQuery extends BaseDataObject implements IReadableDataObjectParam {
	// The translator for accessing the device
	private IDeviceTranslator theDeviceTranslator;
	// The name of the object
	private static final String kDataObjectName = "MicrolinkDOMQuery";
	// The oid of this object
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.microlink.MicrolinkDOMQuery.kOid;

	/**
	 * The constructor for this data object.
	 * 
	 * @param theDeviceTranslator
	 *            The translator for this Data Object
	 */
	public MicrolinkDOMQuery(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource theDataSource) {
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
		 * The value is dynamic
		 */
		setDynamic(true);
		/* Add the oid to this data object */
		addSupportedOid(kObjectId);
	}

	/**
	 * Index 0 throws InvalidObjectIdException because the value is reachable only through
	 * getData(oid, param). Index 1 always reports available.
	 */
	@Override
	public GetResult getData(ObjectId oid, int index) throws InvalidObjectIdException, NotInitializedException {
		final GetResult result;
		if (!supportsOid(oid)) {
			DEBUG.Trace("MicrolinkDOMQuery invalid oid exception");
			throw new InvalidObjectIdException();
		} else {
			result = new GetResult();
		}

		switch (index) {
		case 0: // value, only available through the parameterized query
			throw new InvalidObjectIdException();

		case 1: // availability
			result.setValue(kAvailable);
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
	 * The param must be a String, and a non-String or null param is reported as
	 * InvalidObjectIdException rather than an invalid value. The DOM query runs on every call with
	 * no caching.
	 */
	@Override
	public GetResult getData(ObjectId oid, Object param) throws InvalidObjectIdException, NotInitializedException {
		final GetResult result;
		if (!supportsOid(oid) || !(param instanceof String)) {
			DEBUG.Trace("MicrolinkDOMQuery invalid oid exception");
			throw new InvalidObjectIdException();
		} else {
			result = new GetResult();
		}

		result.setValue(theDeviceTranslator.queryDOM((String) param));
		return (result);
	}

	@Override
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		// There is no non-parameterized value, so this returns null instead of a GetResult.
		// Callers must handle null.
		return (null);
	}
}
