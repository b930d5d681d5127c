package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/** Manages the outlet setting object.
*/
public class OutletSetting extends BaseDataObject implements IDataObject, IUpdatable {

	// data
	private IDeviceTranslator theDeviceTranslator = null;		
	private IStateMonitor     theStateMonitor;

	// constants
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletSetting.kOid;
	private static final char	  kDeviceId = 0x82;
	/**
	 * With no action or payload the device returns the current setting directly.
	 */
	private static final char	  kFunctionId = 0xd6;
	private static final String	  kDataObjectName = "OutletSetting";

	// private data
	private String 	theCachedValue = null;

	// methods
	/** Creates an outlet setting object
	@param aStateMonitor IStateMonitor interface of object's parent
	@param aDeviceTranslator IDeviceTranslator interface of mediator
	*/
	public OutletSetting(IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator) {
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
				 // A fresh String is handed out so callers never hold the cached instance itself.
				 retVal.setValue(new String(theCachedValue));
			 } else {
				 throw new NotInitializedException();
			 }
			 break;

		 case 1 :	// availability
			 retVal.setValue(new Availability((theCachedValue != null)));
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
		
		// get the outlet setting from the device
		try {
			// Any failure inside the write, of whatever type, is turned into a
			// CommunicationException.
			valStr = DoubleByteDataObject.write(theDeviceTranslator, String.valueOf(kDeviceId), String.valueOf(kFunctionId));
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		// Cleaning comes after the try, so it only runs on a reply that was actually received.
		valStr = cleanResponse(valStr);

		// if the result failed validation then log that in the debug file
		if (!validateResponse(valStr)) {
			if (OEMDebug.OEM) {
				OEMDebug.log("OutletSetting unknown response " + valStr);
			}

			retVal.setError();
		} else {
			// The setting is kept as the raw text, for example "0,1"; OutletState reads only its
			// first character.
			retVal.setValue(valStr);	// set it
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
				// A malformed reply is thrown to the caller, unlike a communication failure, which
				// is reported and swallowed.
				throw new InvalidValueException();
			}

			String dataValue = (String)result.getValue();
			// only update the cache and notify if the value changed
			if ((theCachedValue == null) || !theCachedValue.equals(dataValue)) {
				theCachedValue = dataValue;
				// Notification comes only on a change, so OutletState sees each distinct setting
				// once.
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
		} catch (CommunicationException e) {
		    // error generated if cannot communicate with the mediator
			DEBUG.Trace("OutletSetting comm err");
			// Value 2 on the device detection id signals lost communication; the cache keeps the
			// last good setting.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException e) {
		    // this should never happen since we are built using the internal object Id
			DEBUG.Trace("OutletSetting invalid object id");
		}
	}

	
	/** Used to determine if this object has dynamic data that should be updated automatically
	@return True if this object contains dynamic data
	*/
	public boolean isDynamic() {
		return true;
	}


	// private methods
	/** Validates the response received from the mediator.
	@param aData a response received from transmitting data to the mediator
	@return true if aData is a valid response
	*/
	private boolean validateResponse(String aData) {
		// if aData is not null, it is of length 3, the first and third
		// characters are numeric, and the second character is a comma
		return ((aData != null) && (aData.length() == 3) &&
				isNumericString(aData.substring(0,1)) &&
				isNumericString(aData.substring(2,3)) &&
				(aData.charAt(1) == ','));
	}
}
