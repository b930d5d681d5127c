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
 * Minimum line voltage read with the "N" command; it follows the same rules as MaximumLineVoltage.
 */
public class MinimumLineVoltage 
    	extends BaseDataObject 
    	implements IDataObject, IUpdatable {
    
    // member references
    private IDeviceTranslator theDeviceTranslator = null;
    private IStateMonitor theStateMonitor;	// assigned in constructor
    
    // the object ID
    private static final ObjectId kObjectId = 
    		com.meldevo.m11.ds.powersource.input.MinimumLineVoltage.kOid;

    // the UPSLink command used to get the data from the UPS
    private static final String kUPSLinkCommand = "N";
    
    // The name of this data object
    private static final String kDataObjectName = "MinimumLineVoltage";
    
    // cached value
    private Float theCachedValue = null;
    
    
    /**
     * MinimumLineVoltage constructor
     *
     * @param stateMonitor A StateMonitor to which data changes should be sent.
     * @param deviceTranslator The translator for the UPS being managed
     */
    public MinimumLineVoltage(	IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator)
    {
    	theDeviceTranslator = deviceTranslator;
    	theStateMonitor = stateMonitor;
    	setDataObjectName( kDataObjectName );
    	addSupportedOid(kObjectId);
    	
    	
    }
    
    /**
     * getData
     * 
     * Gets the data.  
     	@param objectId the oid of the data to be retrieved.
     	@param field the field of the data to be retrieved.
     * @see com.meldevo.m11.arch.datasource.IDataSource#getData
     */
    public GetResult getData(ObjectId objectId, int field) 
				 throws InvalidObjectIdException, NotInitializedException
	{
		if ((objectId == null) || !objectId.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
	
		GetResult gr = new GetResult();
		
		// report the value 
		switch (field) {
		case 0 :
			if (theCachedValue != null) {
				gr.setValue(new Float(theCachedValue.floatValue()));
			} else {
				throw new NotInitializedException();
			}
			break;
		case 1 :
			gr.setValue(new Availability( theCachedValue != null));
			break;
		// Field 2 is not provided here, so only fields 0, 1 and 3 succeed.
		case 3 :
			gr.setValue(new NumberFormatter(kDataObjectName,3,1));
			break;
		default :
			gr.setError();
			break;
		}
	
		return gr;
		
	} // getData 
	   
	 /**
	  *  getNonCachedData
	  *
	 * Gets the data directly from the UPS even if data for the specified object id 
	 * is cached.
	 *
	  *
	  * @param objectId the oid of the data to be retrieved.
	  */  
	 public GetResult getNonCachedData(ObjectId objectId) 
	 			throws InvalidObjectIdException,
	 			CommunicationException
	 {
		if ((objectId == null) || !objectId.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
		
		// setup result and temporary variables
		GetResult result = new GetResult();
		String response = null;
		
		try {
			response = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		} catch (Exception ce) {
		 	// Every exception from the inquiry becomes a CommunicationException carrying the
		 	// cause.
		 	throw new CommunicationException(ce);
		}

		String value = cleanResponse(response);
		
		// validate that the response contains valid data
		if (!validateResponse(value)) {
			if (OEMDebug.OEM) {
				OEMDebug.log(kDataObjectName + " unknown response " + value);
			}
			result.setError();
		} else {
		
			// set value
			try {
				// A value that passes validation but fails to parse is still reported as an error
				// result.
				result.setValue(new Float(value));
			} catch (Exception e) {
				if (OEMDebug.OEM) {
					OEMDebug.log(kDataObjectName + " unknown response " + value);
				}
				result.setError();
				
			}
		}
		
		return result;
		
	 } // getNonCachedData
	 
	 /**
	  * updateData
	  * 
	  * Gets data from the UPS using the UPSLinkCommand and updates the cached value.
	  * Any change is sent to the state monitor.
	  * @exception InvalidValueException raised if the value retrieved from the UPS is invalid.
	  */
	public void updateData() throws InvalidValueException {
		try {
			GetResult result = getNonCachedData(kObjectId);
			if (result.hasError()) {
				throw new InvalidValueException();
			} else {
				Float newValue = (Float)result.getValue();
				// Listeners hear only changes; the first successful read always notifies because
				// the cache starts null.
				if ((theCachedValue == null) || !(theCachedValue.equals(newValue))) {
					theCachedValue = newValue;
					theStateMonitor.dataChangeNotify(kObjectId,theCachedValue);
				}
			}
		} catch (CommunicationException ce) {
			DEBUG.Trace("MinimumLineVoltage comm err");
			// 2 reports a communication error to the device detection
			theStateMonitor.dataChangeNotify(kDetectDeviceId,
												new Integer(2));
		} catch (InvalidObjectIdException ioie) {
			DEBUG.Trace("MinimumLineVoltage invalid object id");
		}
	} // updateData
	
	/**
	 * isDynamic
	 * @return true
	 */
	public boolean isDynamic() {
		return true;
	} // isDynamic
	
	/**
	 * validateResponse.
	 * 
	 * tests whether the response contains a valid minimum line voltage
	 
	 * @param response response to be tested
	 * @return true if the response is correctly formatted
	 */
	private boolean validateResponse(String response) {
		boolean valid = true;

		
		// response must not be null, must be 5 characters long
		// and must be a decimal string
		if ((response == null) || (response.length() != 5) || 
									!(isDecimalString(response,3))) {
			valid = false;
		} 
		return valid;
	} // validateResponse
	
}; // MinimumLineVoltage
