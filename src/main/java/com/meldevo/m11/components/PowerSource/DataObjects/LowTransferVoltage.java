package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Data object for the low transfer voltage, read and written with the "l" command and restricted
 * to a configured list of allowed values.
 */
public class LowTransferVoltage
 	extends BaseDataObject
 	implements IDataObject, IUpdatable, IEepromSelectDataObject 
 {
 
 	// member references
 	private IDeviceTranslator theDeviceTranslator = null;
 	private IStateMonitor theStateMonitor; // assigned in constructor
 
 	// the object ID
 	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage.kOid;
 	
 	// the UPSLink command used to get the data from the UPS
 	private static final String kUPSLinkCommand = "l";
 	
 	// The name of this data object
 	private static final String kDataObjectName = "LowTransferVoltage";
 
 	// cached value
 	private String theCachedValue;
 	/**
 	 * Allowed values as built by resetAllowedValues; validateValue accepts only strings found in
 	 * this list.
 	 */
 	private Vector theAvailableValues;
 	
 	/**
 	 * LowTransferVoltage constructor
 	 *
 	 * @param stateMonitor A StateMonitor to which data changes should be sent.
 	 * @param deviceTranslator The translator for the UPS being managed
 	 * @param allowedValues the allowed values, separated by the delimiter
 	 * @param delimiter the delimiter between the allowed values
 	 */
 	public LowTransferVoltage(IStateMonitor stateMonitor,
 								IDeviceTranslator deviceTranslator,
 								String allowedValues,
 								char delimiter)
 	{
 		theDeviceTranslator = deviceTranslator;
 		theStateMonitor = stateMonitor;
 		// The allowed values must be set before any get or set, because validateValue dereferences
 		// this list.
 		resetAllowedValues(allowedValues,delimiter);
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
		// Field 0 is the cached value, field 1 its availability, field 2 a copy of the allowed
		// values and field 3 the formatter.
		case 0 :
			if (theCachedValue != null) {
				gr.setValue(new String(theCachedValue));
			} else {
				// Reading the value before the first successful update or set is reported as not
				// initialized rather than as null.
				throw new NotInitializedException();
			}
			break;
		case 1 :
			gr.setValue(new Availability( theCachedValue != null));
			break;
		case 2 :
			// A clone is returned so callers cannot change the list that validation uses.
			gr.setValue(theAvailableValues.clone());
			break;
		case 3 :
			// Formatter for the value, built with the arguments 3 and 0.
			gr.setValue(new NumberFormatter(kDataObjectName,3,0));
			break;
		default :
			// Any other field number is reported through the result's error flag, not as an
			// exception.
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
 	 	throws InvalidObjectIdException, CommunicationException
 	 {
 		
 		if ((objectId == null) || !objectId.equals(kObjectId)) {
 			throw new InvalidObjectIdException();
 		}
 		
 		// setup result and temporary variables
 		GetResult result = new GetResult();
 		String response = null;
		
		// The cleaned response must match one allowed value exactly, so a response differing only
		// in formatting is rejected.
		response =
			cleanResponse(EepromSelectDataObject.selectGetNonCached(
								theDeviceTranslator,kUPSLinkCommand));
		//validate and save new value
 		if (!validateValue(response)) {
 			if (OEMDebug.OEM) {
 				OEMDebug.log(kDataObjectName + " unknown response " + response);
 			}
 			// An unknown response is an error result; updateData turns it into
 			// InvalidValueException.
 			result.setError();
 		} else {
 			result.setValue(response);
 		}
 		
 		return result;
 				
 	} // getNonCachedData
 	
 	
 	/**
 	 * setData
 	 * 
 	 * Sets the data object to the specified value.
 	 *
 	 * @param objectId the oid to be set.
 	 * @param newValue the data to set.
 	 * @param result if true the send was successful
 	 * @see com.meldevo.m11.arch.datasource.IDataSource#setData
 	 */
 	 
 	public void setData(ObjectId objectId, Object newValue, SetResult result)
 										throws InvalidObjectIdException, 
 										CommunicationException,
 										InvalidValueException
 	{
 		// ensure that the specified object id is as expected
 		if ((objectId == null) || !objectId.equals(kObjectId)) {
 			throw new InvalidObjectIdException();
 		}
 		
 		// ensure that the data is of the correct type
 		if ((newValue == null) || !(newValue instanceof String)) {
 			throw new InvalidValueException();
 		}
 		
 		// if the setting is the same as the cached value do nothing
 		if ((theCachedValue == null) || !theCachedValue.equals(newValue)) 
		{
			// Validation runs only when the value differs from the cache, so setting the current
			// value never reaches the device.
			if (!validateValue((String)newValue)) {
				throw new InvalidValueException();
			}
			String response = 
					EepromSelectDataObject.eepromSelectSet(theDeviceTranslator,
					newValue, kUPSLinkCommand); 
					
			// The write counts only if the device echoes back exactly the requested value;
			// anything else, including null, is a communication error.
			if ((null != response) && response.equals(newValue)) {
				theCachedValue = response;
				// The cache is updated before listeners are notified, so they read the new value.
				theStateMonitor.dataChangeNotify(kObjectId,theCachedValue);										
			} else {
				throw new CommunicationException();
			}
 			
 		}
 		// Success is reported both after a confirmed write and when the value already matched the
 		// cache.
 		result.setSuccessful(true);
		
 	} // setData
 
 	
 	/**
 	 * updateData
 	 * 
 	 * Gets data from the UPS using the UPSLinkCommand and updates the cached value.
 	 * Any change is sent to the state monitor.
 	 * @exception InvalidValueException raised if the value retrieved from the UPS is invalid.
 	 */
	public void updateData() throws InvalidValueException
 	{
 		try {
 			GetResult result = getNonCachedData(kObjectId);
 			if (result.hasError()) {
 				throw new InvalidValueException();
 			} else {
 				String newValue = (String)result.getValue();
 				// Listeners are notified only when the value changes or on the first read.
 				if ((theCachedValue == null) || !(newValue.equals(theCachedValue))) {
 					theCachedValue = newValue;
 					theStateMonitor.dataChangeNotify(kObjectId,theCachedValue);
 				}
 			}
 		} catch (CommunicationException ce) {
 			// A communication error leaves the cached value unchanged and is forwarded to device
 			// detection instead.
 			DEBUG.Trace("LowTransferVoltage comm err");
 			// 2 reports a communication error to the device detection
 			theStateMonitor.dataChangeNotify(kDetectDeviceId,
 												new Integer(2));
 		} catch (InvalidObjectIdException ioie) {
 			DEBUG.Trace("LowTransferVoltage invalid object id");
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
	 * Replaces the allowed list; the command character is passed along with the delimiter when
	 * building it.
	 */
	public void resetAllowedValues(String values, char delimiter)
	{
		theAvailableValues = 
				EepromSelectDataObject.setAvailableValues(values, kUPSLinkCommand.charAt(0), delimiter);
	}
 	
	/**
 	 * validateValue.
 	 * 
 	 * tests whether the value is one of the available values.
 	 
 	 * @param value value to be tested
 	 * @return true if the value is one of the available values
 	 */
 	private boolean validateValue(String value) {
 		boolean valid = true;
 		
 		// A null value is always rejected, even if the list could hold null.
 		if ((value == null) || theAvailableValues.indexOf(value) == -1 ) {
 			valid = false;
 		} 
 		return valid;
 	} // validateValue
 	
};
