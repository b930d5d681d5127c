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
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Contains the code related to the InputLineVoltage Data Object.
 *
 *
 */
public class InputLineVoltage extends BaseDataObject implements IDataObject, IUpdatable{

	private IDeviceTranslator theDeviceTranslator;
	private IStateMonitor theStateMonitor;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.input.InputLineVoltage.kOid;
	private static final String kUPSLinkCommand = "L";
	private static final String kDataObjectName = "InputLineVoltage";
	private Float theCachedValue;

	/**
	 * Creates a new instance of InputLineVoltage
	 *
	 * @param theStateMonitor
	 * @param theDeviceTranslator
	 */
	public InputLineVoltage(IStateMonitor theStateMonitor,
			IDeviceTranslator theDeviceTranslator) {
		theCachedValue = null;
		this.theDeviceTranslator = null;
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * Responds to data source get for InputLineVoltage.
	 * @param id the object id for InputLineVoltage
	 * @param field the attribute to be returned
	 * @return the data requested
	 * @throws InvalidObjectIdException if the oid requested was not the
	 * Input line voltage
	 */
	public GetResult getData(ObjectId id, int field)
		throws	InvalidObjectIdException, NotInitializedException{
		if ((id == null) || (!id.equals(kObjectId)))
			throw new InvalidObjectIdException();
		// The reply is first checked for shape and then parsed; a parse failure also gives an
		// error result instead of throwing.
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
				// Attribute 3 gives a formatter, with 3 as return precision and 1 as display
				// precision.
				int returnPrecision = 3;
				int displayPrecision = 1;
				NumberFormatter formatter =
					new NumberFormatter(kDataObjectName, returnPrecision, displayPrecision);
				result.setValue(formatter);
				break;
			default:
				result.setError();
				break;
		}
		return result;
	}

	/**
	 * Returns the Non-Cached Input Voltage
	 * @param id the oid of the data object must be the
	 * ObjectIds.InputLineVoltage
	 * @throws InvalidObjectIdException if the oid passed in was not
	 * the ObjectIds.InputLineVoltage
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

		response = cleanResponse(response);

		if (validateResponse(response) == false) {
			if (OEMDebug.OEM)
				OEMDebug.log(kDataObjectName + " unknown response " + response);
			result.setError();
		} else {
			try {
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
	 * Updates the Data for the Input Line Voltage Data Object
	 * @throws InvalidValueException if the data cannot be converted to
	 * its correct value
	 */
	public void updateData() throws InvalidValueException {
		try {
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError())
				throw new InvalidValueException();
			Float newValue = (Float) result.getValue();
			// A new reading that equals the cached Float causes no notification.
			if ((theCachedValue == null) || (!theCachedValue.equals(newValue))) {
				theCachedValue = newValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		} catch (CommunicationException exception) {
			DEBUG.Trace(kDataObjectName + " comm err");
			// A communication failure notifies kDetectDeviceId with 2 and leaves the cached
			// voltage unchanged.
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
	 * the response string should be 5 characters long
	 * and be a decimal string.
	 * @param response the string to be validated
	 */
	private boolean validateResponse(String response) {
		// A valid reply is exactly five characters and passes isDecimalString with 3, for example
		// "118.5".
		boolean result = true;
		if ((response == null) ||
			(response.length() != 5) ||
			(!isDecimalString(response, 3))) {
			result = false;
		}
		return result;
	}
}
