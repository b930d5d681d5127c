package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.DateConverter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Date;

/**
 * ManufactureDate
 * The manufacture date data object.
 */
public class ManufactureDate 
 	extends BaseDataObject 
 	implements IDataObject, IUpdatable {
 
 	// member references
 	private IDeviceTranslator theDeviceTranslator = null;
 	/**
 	 * Data object for the manufacture date, read with the "m" command; isDynamic returns false.
 	 */
 	private IStateMonitor theStateMonitor;	// assigned in constructor
 
 	// the object ID
 	private static final ObjectId kObjectId = 
 			com.meldevo.m11.ds.powersource.identification.ManufactureDate.kOid;

 	// the UPSLink command used to get the data from the UPS
 	private static final String kUPSLinkCommand = "m";
 	
 	// The name of this data object
 	private static final String kDataObjectName = "ManufactureDate";
 	
 	// cached value
 	private Date theCachedValue = null;
 	
 	
 	/**
 	 * ManufactureDate constructor
 	 *
 	 * @param stateMonitor A StateMonitor to which data changes should be sent.
 	 * @param deviceTranslator The translator for the UPS being managed
 	 */
 	public ManufactureDate(	IStateMonitor stateMonitor, IDeviceTranslator deviceTranslator)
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
				// A clone is returned because Date is mutable and the cached instance must not
				// change through callers.
				gr.setValue(theCachedValue.clone());
			} else {
				throw new NotInitializedException();
			}
			break;
		case 1 :
			gr.setValue(new Availability( theCachedValue != null));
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
 		
 		// Any failure of the inquiry, not only communication errors, is rethrown as
 		// CommunicationException.
 		try {
 			response = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
 		} catch (Exception ce) {
 		 	throw new CommunicationException(ce);
 		}

 		String value = cleanResponse(response);
 		
 		// convert the response to a date
 		DateConverter dc = new DateConverter();
 		try {
 		 	// A response the converter cannot parse becomes an error result rather than an
 		 	// exception.
 		 	result.setValue(dc.convertStringToDate(value));
 		} catch (Exception e) {
 			if (OEMDebug.OEM) {
 				OEMDebug.log(kDataObjectName + " unknown response " + value);
 			}
 			result.setError();
 			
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
	public void updateData() throws InvalidValueException	{
		try {
 			GetResult result = getNonCachedData(kObjectId);
 			if (result.hasError()) {
 				throw new InvalidValueException();
 			} else {
 				Date newValue = (Date)result.getValue();
 				// Dates are compared with equals, so a re-read of the same date sends no
 				// notification.
 				if ((theCachedValue == null) || !(theCachedValue.equals(newValue))) {
 					theCachedValue = newValue;
 					theStateMonitor.dataChangeNotify(kObjectId,theCachedValue);
 				}
 			}
 		} catch (CommunicationException ce) {
 			// Device detection receives code 2 on a communication failure; the cached date is
 			// kept.
 			DEBUG.Trace("ManufactureDate comm err");
 			// 2 reports a communication error to the device detection
 			theStateMonitor.dataChangeNotify(kDetectDeviceId,
 												new Integer(2));
 		} catch (InvalidObjectIdException ioie) {
 			DEBUG.Trace("ManufactureDate invalid object id");
 		}
 	} // updateData
 	
 	
 	/**
 	 * isDynamic
 	 * @return false
 	 */
	public boolean isDynamic() {
 		return false;
 	} // isDynamic

	
	private boolean validateResponse(String response) {
		return true;
	}
 	
}; // ManufactureDate
