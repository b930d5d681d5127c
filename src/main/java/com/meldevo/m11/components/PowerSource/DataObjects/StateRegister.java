/*
 * Reads the device's state register with a "~" inquiry and publishes it as an integer. updateData
 * runs getNonCachedData, which queries the device, checks the reply and parses it as hexadecimal.
 * A value that differs from the cache is stored and pushed to the state monitor. getData reads
 * only that cache, so it reports no value until updateData has succeeded once.
 */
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

/**
 * Get the state register                  
 */
public class StateRegister extends BaseDataObject implements IDataObject, IUpdatable {		

	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor theStateMonitor;
	private static final ObjectId kObjectId
		= com.meldevo.m11.ds.powersource.state.StateRegister.kOid;
	private static final String kUPSLinkCommand = "~";
	private static final String kDataObjectName = "StateRegister";
	/**
	 * Last parsed register value; null until the first successful update.
	 */
	private Integer theCachedValue; 
	
	public StateRegister (IStateMonitor aStateMonitor, 
							IDeviceTranslator aDeviceTranslator) {
		theDeviceTranslator = aDeviceTranslator;		
		theStateMonitor = aStateMonitor;
		setDataObjectName(kDataObjectName);
		addSupportedOid( kObjectId );
	}

	public GetResult getData(ObjectId oid, int request)
				throws  InvalidObjectIdException,  NotInitializedException {
		if ((oid == null) || (!oid.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();
		// Request 0 returns a copy of the cache or throws NotInitializedException, 1 reports
		// whether a value is cached, and any other code sets an error.
		switch (request) {
			case 0 :
					if (theCachedValue != null) {
						// return a copy of the cached value
						result.setValue(new Integer(theCachedValue.intValue()));
					} else {
						throw new NotInitializedException();
					}
				break;
			case 1 :
				result.setValue(new Availability( (theCachedValue != null) ) );
				break;
			default :
				result.setError();
		}
		return result;
	}

	public GetResult getNonCachedData(ObjectId oid) 
			throws InvalidObjectIdException, CommunicationException {
		if ((oid == null) || (!oid.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();
		String responseString = null;

		// Any failure of the inquiry, whatever its type, is rethrown as CommunicationException.
		try {
			responseString = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		
		responseString = cleanResponse(responseString);
		
		if ( !validateResponse( responseString )) {
			if ( OEMDebug.OEM ) {
				OEMDebug.log( "StateRegister unknown response " + responseString );
			}
			result.setError();
		} else {
			// The reply is read as hexadecimal: "1F" gives 31 and "0A" gives 10.
			result.setValue(new Integer( Integer.parseInt (responseString, 16) ) );		
		}
		return result;
	}

	public void updateData () throws InvalidValueException {
		// Communication errors are reported to the state monitor as a device failure.

		try {
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError()) {
				// Thrown inside the try but caught by neither handler below. An invalid reply
				// therefore reaches the caller and leaves the cache unchanged.
				throw new InvalidValueException();
			}
			Integer newValue = (Integer) result.getValue();
			// The state monitor hears only changes; an identical reading is dropped.
			if ( (theCachedValue == null) || !theCachedValue.equals(newValue) ) {
				theCachedValue = newValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			} 
		} catch (CommunicationException cex) {
			DEBUG.Trace( "StateRegister comm err" );
			// A communication failure does not throw. Instead it reports the value 2 under
			// kDetectDeviceId and leaves the cached register as it was.
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException ioe) {
			DEBUG.Trace( "StateRegister invalid object id" );
		}		
	}
	
	public boolean isDynamic() {
		return true;
	} 	

	/**
	 * Accepts only replies of exactly two characters that isHexString also accepts, so parseInt
	 * always receives a two-character string.
	 */
	private boolean validateResponse(String data) {
		boolean valid = true;
		// check the response
		if (!(data.length() == 2) || !isHexString(data)) {
			// Response is invalid
			valid = false;
		}
		return valid;
	}
}
