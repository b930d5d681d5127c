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

/** Manages the outlet time to go object.
*/
public class OutletTimeToGo extends BaseDataObject implements IDataObject, IUpdatable {
	// data
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor     theStateMonitor;
	
	// Constants
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletTimeToGo.kOid;
	private static final char     kDeviceId = 0x82;
	/**
	 * Like OutletSetting, this is a plain read with no action or payload.
	 */
	private static final char     kFunctionId = 0xd7;
	private static final String   kDataObjectName = "OutletTimeToGo";

	private Integer 		  theCachedValue = null;
	
	// Methods
	/** Creates an outlet time to go object
	@param aStateMonitor IStateMonitor interface of object's parent	
	@param aDeviceTranslator IDeviceTranslator interface of mediator
	*/
	public OutletTimeToGo(IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator) {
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
			 // The display shows the value through a NumberFormatter built with 10 and 0.
			 retVal.setValue(new NumberFormatter(kDataObjectName, 10, 0));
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
		String valStr;
		
		// get the value
		try {
			valStr = DoubleByteDataObject.write(theDeviceTranslator, String.valueOf(kDeviceId), String.valueOf(kFunctionId));
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		// The response is cleaned before validation, so stray padding does not fail the numeric
		// check.
		valStr = cleanResponse(valStr);

		// check if we have a valid response
		if (!validateResponse(valStr)) {
			// the response was not valid.  log that in the debug file and complain
			if (OEMDebug.OEM) {
				OEMDebug.log("OutletTimeToGo unknown response " + valStr);
			}

			retVal.setError();
		} else {
		    // assuming we parse a valid number out of the string set the return value
			try {
				// Even a numeric reply can still fail here, for example when it is too large for
				// an int, so parsing has its own catch and reports an error instead of throwing.
				retVal.setValue(new Integer(valStr));	// set it
			} catch (Exception e) {
				// an invalid number was parsed.  log it and complain
				if (OEMDebug.OEM) {
					OEMDebug.log("OutletTimeToGo unknown response " + valStr);
				}

				retVal.setError();
			}
		}

		return retVal;
	}

	
	/** Updates data stored in the cache for dynamic data.
	@exception InvalidValueException if the value read for the data is not valid
	*/
	public void updateData() throws InvalidValueException {
		try {
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError()) {
				// A bad or unparseable reply reaches the caller as InvalidValueException, and the
				// previous cached value stays.
				throw new InvalidValueException();
			}

			Integer dataValue = (Integer)result.getValue();
			// only update the cache and notify if the value changed
			if ((theCachedValue == null) || !theCachedValue.equals(dataValue)) {
				theCachedValue = dataValue;
				// Listeners are notified only when the count actually changes, not on every poll.
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		} catch (CommunicationException e) {
		    // error generated if cannot communicate with the mediator
			DEBUG.Trace("OutletTimeToGo comm err");
			// A lost link is signalled through the device detection id with value 2 rather than
			// thrown.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException e) {
		    // this should never happen since we are built using the internal object Id
			DEBUG.Trace("OutletTimeToGo invalid object id");
		}
	}

	
	/** Used to determine if this object has dynamic data that should be updated automatically
	@return True if this object contains dynamic data
	*/
	public boolean isDynamic() {
		// Always true, so the countdown is refreshed on every poll cycle.
		return true;
	}


	// private methods
	/** Validates the response received from the mediator.
	@param aData a response received from transmitting data to the mediator
	@return true if aData is a valid response
	*/
	private boolean validateResponse(String aData) {
		// aData must be non-null and numeric
		return ((aData != null) && isNumericString(aData));
	}
}
