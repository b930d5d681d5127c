package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/** Manages the outlet SOG control object.
*/
public class OutletSOGControl extends BaseDataObject implements IDataObject, IUpdatable {
	// data
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor     theStateMonitor;
	
	// Constants
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletSOGControl.kOid;
	private static final char     kDeviceId = 0x82;
	private static final char     kFunctionId = 0xed;
	private static final char     kOutletId = 49;
	private static final char     kActionIncBy1 = 0xca;
	private static final char     kActionDecBy1 = 0xcb;
	private static final char     kActionSet = 0xcc;
	private static final String   kDataObjectName = "OutletSOGControl";

	private Integer 		  theCachedValue = null;
	
	// Methods
	/** Creates an outlet SOG control object
	@param aStateMonitor IStateMonitor interface of object's parent	
	@param aDeviceTranslator IDeviceTranslator interface of mediator
	*/
	public OutletSOGControl(IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator) {
		theDeviceTranslator = aDeviceTranslator;
		theStateMonitor = aStateMonitor;

		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}


	/** Gets cached/meta-data for this object
	 @param anOid The object Id for the attribute being retrieved
	 @param aType The type of data value being requested.  One of the following:
		   <ul>
		   <li>DataSource.VALUE
		   <li>DataSource.AVAILABILITY
		   <li>DataSource.DISPLAY_FORMAT
		   </ul>
	@return The requested data.
	@throws InvalidObjectIdException thrown if anOid is invalid
	@throws NotInitializedException thrown if all the necessary values required for the requested value have not been set
	*/
	public GetResult getData(ObjectId anOid, int aType) throws InvalidObjectIdException, NotInitializedException {
		if ((anOid == null) || !anOid.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}

		GetResult	retVal = new GetResult();
		switch (aType) {
		 case 0 :	// value
			 if (theCachedValue != null) {
				 retVal.setValue(new Integer(theCachedValue.intValue()));
			 } else {
				 throw new NotInitializedException();
			 }
			 break;

		 case 1 :	// availability
			 retVal.setValue(new Availability((theCachedValue != null)));
			 break;

		 case 3 :	// display format
			 retVal.setValue(new TranslatingFormatter(kDataObjectName));
			 break;

		 default :
			 retVal.setError();
			 break;
		}


		return retVal;
	}


	/** Requests dynamic data.
	 @param anOid The object Id for the attribute being retrieved
	 @return The dynamic data for this object.
	@throws InvalidObjectIdException thrown if anOid is invalid
	@throws CommunicationException thrown if attempting to communicate with the device and communication fails.
	*/
	public GetResult getNonCachedData(ObjectId anOid) throws InvalidObjectIdException, CommunicationException {
		if ((anOid == null) || !anOid.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}

		GetResult retVal = new GetResult();
		
		// query the outlet SOG value through the mediator, passing the outlet id
		String valStr;
		try {
			// The query passes no action, only the outlet id, so the device replies with that id,
			// a colon and the current value, for example "49:1".
			valStr = cleanResponse(DoubleByteDataObject.write(theDeviceTranslator, String.valueOf(kDeviceId), String.valueOf(kFunctionId), null, String.valueOf(kOutletId)));
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		
		if (valStr != null) {
			// The prefix is the text of kOutletId, two characters, so substring(2) leaves the
			// value; a reply for any other outlet is treated as no reply.
			if (valStr.startsWith(String.valueOf(kOutletId) + ":"))
				valStr = valStr.substring(2);
			else
				valStr = null;
		}

		// if the result failed validation then log that in the debug file
		if (!validateResponse(valStr)) {
			if (OEMDebug.OEM) {
				OEMDebug.log("OutletSOGControl unknown response " + valStr);
			}

			retVal.setError();
		} else {
			// validateResponse admits only "0" or "1", so this parse cannot fail.
			retVal.setValue(Integer.valueOf(valStr));	// set it
		}

		return retVal;
	}

	
	/** Sets writable data.  Notification of the result is made through the passed in observer.
	 @param anOid The object Id for the attribute being manipulated
	 @param aValueToSet The data to be set.  The class type must be the same value as that returned by getData or getDynamicData
	 @param aSetResult      Storage structure for result
	@exception InvalidObjectIdException thrown if anOid is invalid
	@exception CommunicationException thrown if attempting to communicate with the device and communication fails.
	@exception InvalidValueException thrown if aValueToSet is invalid
	*/
	public void setData(ObjectId anOid, Object aValueToSet, SetResult aSetResult) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		if ((anOid == null) || !anOid.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		} else if (!(aValueToSet instanceof OutletCommand)) {
			throw new InvalidValueException();
		}

		OutletCommand outCmd = (OutletCommand)aValueToSet;
		char deviceAction;
		// The outlet id comes from the command, not from kOutletId, so the reply check below uses
		// the command's id too.
		String sendThis = String.valueOf(outCmd.getOutletId());

		switch (outCmd.getCommand()) {
		 case 0 : {
			deviceAction = kActionIncBy1;
		 }
			 break;

		 case 1 : {
			deviceAction = kActionDecBy1;
		 }
			 break;

		 case 2 : {
			deviceAction = kActionSet;
			// Only a set carries a value; an increment or decrement sends just the outlet id.
			String value = String.valueOf(outCmd.getValue());

			// validate the value we will be setting
			if (!validateResponse(value)) {
				// A set value must itself be "0" or "1"; anything else is refused before the
				// device is contacted.
				throw new InvalidValueException();
			} else if (((theCachedValue != null) && theCachedValue.equals(Integer.valueOf(value)))) {
				// avoid setting the same value twice to the outlet
				aSetResult.setSuccessful(true);
				// When the cache already holds the value, nothing is sent and no change is
				// notified, but the caller still gets success.
				return;
			}

			sendThis = sendThis.concat(":" + value);
		 } break;


		 default : {
			 throw new InvalidValueException();
		 }
		}

		// now that we know the action send it to the device through the mediator
		String response;
		try {
			response = cleanResponse(DoubleByteDataObject.write(theDeviceTranslator, String.valueOf(kDeviceId), String.valueOf(kFunctionId), String.valueOf(deviceAction), sendThis));
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		
		// check the result. the device should echo back the ID number on success
		if (response != null) {
			// After a set, the whole reply must equal what was sent, for example "49:1"; after a
			// step, only the id and colon prefix must match, since the new value is not known in
			// advance.
			if ((deviceAction == kActionSet) && response.equals(sendThis) ||
				(deviceAction != kActionSet) && response.startsWith(String.valueOf(outCmd.getOutletId()) + ":")) {
				// substring(2) assumes an outlet id of two characters; a longer id would leave
				// part of the prefix in the value and fail validation.
				response = response.substring(2);
			} else {
				response = null;
			}
		}

		// A null or mismatched reply ends here as an unsuccessful result without an exception, and
		// the cache stays as it was.
		if (validateResponse(response)) {
			// this is the new value of the outlet SOG
			theCachedValue = Integer.valueOf(response);
			// The cache is updated and a change notified after every successful write, even if the
			// value did not change.
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			aSetResult.setSuccessful(true);
		} else {
			aSetResult.setSuccessful(false);
		}
	}

	
	/** Updates data stored in the cache for dynamic data.
	@exception InvalidValueException if the value read for the data is not valid
	*/
	public void updateData() throws InvalidValueException {
		try {
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError()) {
				throw new InvalidValueException();
			}

			Integer dataValue = (Integer)result.getValue();
			// only update the cache and notify if the value changed
			if ((theCachedValue == null) || !theCachedValue.equals(dataValue)) {
				theCachedValue = dataValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		} catch (CommunicationException e) {
		    // error generated if cannot communicate with the mediator
			DEBUG.Trace("OutletSOGControl comm err");
			// A lost link is reported as value 2 on the device detection id instead of being
			// thrown, and the cached value is kept.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException e) {
		    // this should never happen since we are built using the internal object Id
			DEBUG.Trace("OutletSOGControl invalid object id");
		}
	}

	
	/** Used to determine if this object has dynamic data that should be updated automatically
	@return True if this object contains dynamic data
	*/
	public boolean isDynamic() {
		// Always true, so this object is always polled through updateData.
		return true;
	}


	// private methods
	/** Validates the response received from the mediator.
	@param aData a response received from transmitting data to the mediator
	@return true if aData is a valid response
	*/
	private boolean validateResponse(String aData) {
		// aData must be "0" or "1"
		return ((aData != null) && ((aData.equals("0") || aData.equals("1"))));
	}
}
