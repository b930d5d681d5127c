package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * Contains the Code related to the InputLineFailCause DataObject.
 *
 *
 */
public class InputLineFailCause extends BaseDataObject implements IDataObject, IUpdatable{

	private IDeviceTranslator theDeviceTranslator;
	private IStateMonitor theStateMonitor;
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.input.InputLineFailCause.kOid;
	private static final String kUPSLinkCommand = "G";
	private static final String kDataObjectName = "InputLineFailCause";
	private String theCachedValue;

	/**
	 * Creates a new instance of InputLineFailCause
	 *
	 * @param theStateMonitor
	 * @param theDeviceTranslator
	 */
	public InputLineFailCause(IStateMonitor theStateMonitor,
			IDeviceTranslator theDeviceTranslator) {
		// The cached value stays null until the first successful update, so attribute 0 throws
		// NotInitializedException and availability is false until then.
		theCachedValue = null;
		this.theDeviceTranslator = null;
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * Responds to data source get for InputLineFailCause.
	 * @param id the object id for InputLineFailCause
	 * @param field the attribute to be returned
	 * @return the data requested
	 * @throws InvalidObjectIdException if the oid requested was not the
	 * Input line fail cause
	 */
	public GetResult getData(ObjectId id, int field)
		throws	InvalidObjectIdException, NotInitializedException{
		if ((id == null) || (!id.equals(kObjectId)))
			throw new InvalidObjectIdException();
		GetResult result = new GetResult();

		switch(field) {
			case 0:
				// A new String is returned, so callers never get the cached reference.
				if (theCachedValue != null)
					result.setValue(new String(theCachedValue));
				else
					throw new NotInitializedException();
				break;
			case 1:
				result.setValue(new Availability(theCachedValue != null));
				break;
			case 3:
				TranslatingFormatter formatter =
					new TranslatingFormatter(kDataObjectName);
				result.setValue(formatter);
				break;
			default:
				result.setError();
				break;
		}
		return result;
	}

	/**
	 * Returns the Non-Cached Input Line Fail Cause
	 * @param id the oid of the data object must be the
	 * ObjectIds.InputLineFailCause
	 * @throws InvalidObjectIdException if the oid passed in was not
	 * the ObjectIds.InputLineFailCause
	 * @throws CommunicationException If there is a commication Error
	 */
	public GetResult getNonCachedData(ObjectId id)
		throws
			InvalidObjectIdException, CommunicationException {
		String response = null;
		if ((id == null) || (!id.equals(kObjectId)))
			throw new InvalidObjectIdException();
		GetResult result = new GetResult();
		// Any failure from the inquiry, including retries being used up, is reported as a
		// CommunicationException.
		try {
			response = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		} catch (Exception exception) {
			throw new CommunicationException(exception);
		}

		response = cleanResponse(response);

		// An invalid reply gives an error result rather than an exception; updateData then turns
		// it into InvalidValueException.
		if (validateResponse(response) == false) {
			if (OEMDebug.OEM)
				OEMDebug.log(kDataObjectName + " unknown response " + response);
			result.setError();
		} else {
			result.setValue(response);
		}
		return result;
	}

	/**
	 * Updates the Data for the Input Line FailCause Data Object
	 * @throws InvalidValueException if the data cannot be converted to
	 * its correct value
	 */
	public void updateData() throws InvalidValueException {
		try {
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError())
				throw new InvalidValueException();
			String newValue = (String) result.getValue();
			// The state monitor is told only when the value is first seen or actually changes.
			if ((theCachedValue == null) || (!theCachedValue.equals(newValue))) {
				theCachedValue = newValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		} catch (CommunicationException exception) {
			DEBUG.Trace(kDataObjectName + " comm err");
			// A communication failure is reported to the state monitor on kDetectDeviceId with the
			// value 2, and the cached value is left as it was.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException exception) {
			DEBUG.Trace(kDataObjectName + " invalid object id");
		}
	}

	public boolean isDynamic() {
		return true;
	}

	/**
	 * Checks to see that the response is not null and is a valid CauseOfFailure Response
	 * which is a single char.  Possible responses are:
	 * R, H, L, T, O, S, B, K
	 * @param response the response to check.
	 * @return true if the response is valid
	 */
	private boolean validateResponse(String response) {
		// Only one of the eight listed single letters is accepted; anything else, including an
		// empty or longer reply, is rejected.
		boolean result = true;
		if ((response == null) ||
			(response.length() != 1) ||
			((!response.equals("R")) &&
			 (!response.equals("H")) &&
			 (!response.equals("L")) &&
			 (!response.equals("T")) &&
			 (!response.equals("O")) &&
			 (!response.equals("S")) &&
			 (!response.equals("B")) &&
			 (!response.equals("K")))) {
			result = false;
		}
		return result;
	}
}
