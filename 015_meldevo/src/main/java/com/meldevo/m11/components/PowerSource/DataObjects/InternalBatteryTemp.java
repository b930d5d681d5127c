package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Contains the code for the InternalBattertyTemp Data Object.
 *
 *
 */
public class InternalBatteryTemp extends BaseDataObject implements IDataObject, IUpdatable{

	private IDeviceTranslator theDeviceTranslator;
	private IStateMonitor theStateMonitor;
	private IPowerSourceDataSource thePowerSourceDataSource;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp.kOid;
	private static final String kUPSLinkCommand = "C";
	private static final String kDataObjectName = "InternalBatteryTemp";
	/**
	 * kBatteryDisconnectOid, kDisconnectedBatteryDefault and thePowerSourceDataSource are kept but
	 * not read by any method shown here.
	 */
	private static final ObjectId kBatteryDisconnectOid = com.meldevo.m11.ds.powersource.battery.BatteryDisconnected.kOid;
	private static final String kDisconnectedBatteryDefault = "000.0";
	private Float theCachedValue;

	/**
	 * Creates a new instance of InternalBatteryTemp
	 *
	 * @param theStateMonitor
	 * @param theDeviceTranslator
	 * @param thePowerSourceDataSource
	 */
	public InternalBatteryTemp(IStateMonitor theStateMonitor,
			IDeviceTranslator theDeviceTranslator,
			IPowerSourceDataSource thePowerSourceDataSource) {
		theCachedValue = null;
		this.theDeviceTranslator = null;
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		this.thePowerSourceDataSource = thePowerSourceDataSource;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * Responds to data source get for InternalBatteryTemp.
	 * @param id the object id for InternalBatteryTemp
	 * @param field the attribute to be returned
	 * @return the data requested
	 * @throws InvalidObjectIdException if the oid requested was not the
	 * Internal Battery Temp
	 */
	public GetResult getData(ObjectId id, int field)
		throws	InvalidObjectIdException, NotInitializedException{
		if ((id == null) || (!id.equals(kObjectId)))
			throw new InvalidObjectIdException();
		GetResult result = new GetResult();

		switch(field) {
			case 0:
				if (theCachedValue != null)
					result.setValue(new Float(theCachedValue.floatValue()));
				else
					throw new NotInitializedException();
				break;
			case 1:
				result.setValue(new Availability(theCachedValue != null));
				break;
			case 3:
				int returnPrecision = 3;
				int displayPrecision = 1;
				// Attribute 3 gives a formatter, with 3 as return precision and 1 as display
				// precision.
				NumberFormatter formatter = new NumberFormatter(
					kDataObjectName, returnPrecision, displayPrecision);
				result.setValue(formatter);
				break;
			default:
				result.setError();
				break;
		}
		return result;
	}

	/**
	 * Returns the Non-Cached Interal Battery Temp
	 * @param id the oid of the data object must be the
	 * ObjectIds.InternalBatteryTemp
	 * @throws InvalidObjectIdException if the oid passed in was not
	 * the ObjectIds.InternalBatteryTemp
	 * @throws CommunicationException If there is a commication Error
	 */
	public GetResult getNonCachedData(ObjectId id)
		throws
			InvalidObjectIdException, CommunicationException {
		String response = null;
		if ((id == null) || (!id.equals(kObjectId)))
			throw new InvalidObjectIdException();
		GetResult result = new GetResult();
		try {
			response = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		} catch (Exception exception) {
			throw new CommunicationException(exception);
		}

		// The reply is cleaned before validation, so the length-of-five check applies to the
		// cleaned text.
		response = cleanResponse(response);
		if (validateResponse(response) == false) {
			if (OEMDebug.OEM)
				OEMDebug.log(kDataObjectName + " unknown response " + response);
			result.setError();
		} else {
			try {
				// The Float constructor parses the text; a NumberFormatException is caught and
				// becomes an error result.
				Float resultResponse = new Float(response);
				result.setValue(resultResponse);
			} catch (Exception exception) {
				if (OEMDebug.OEM)
					OEMDebug.log(kDataObjectName + " unknown response " + response);
				result.setError();
			}
		}
		return result;
	}

	/**
	 * Updates the Data for the Internal Battery Temp Data Object
	 * @throws InvalidValueException if the data cannot be converted to
	 * its correct value
	 */
	public void updateData() throws InvalidValueException {
		try {
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError())
				throw new InvalidValueException();
			Float newValue = (Float) result.getValue();
			// Only a first or changed temperature is passed to the state monitor.
			if ((theCachedValue == null) || (!theCachedValue.equals(newValue))) {
				theCachedValue = newValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		} catch (CommunicationException exception) {
			DEBUG.Trace(kDataObjectName + " comm err");
			// A communication failure notifies kDetectDeviceId with 2 and keeps the previous
			// temperature cached.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException exception) {
			DEBUG.Trace(kDataObjectName + " invalid object id");
		}
	}

	public boolean isDynamic() {
		return true;
	}

	/**
	 * Validates that the response is in the correct format.
	 * the response string should be 5 characters long and
	 * be a decimal string.
	 * @param response the string to validate
	 */
	private boolean validateResponse(String response) {
		boolean result = true;
		// A valid reply is exactly five characters and passes isDecimalString with 3, for example
		// "025.4".
		if ((response == null) ||
			(response.length() != 5) ||
			(!isDecimalString(response, 3))) {
			result = false;
		}
		return result;
	}
}
