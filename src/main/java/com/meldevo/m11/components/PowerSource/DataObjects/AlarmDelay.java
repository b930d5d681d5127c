/*
 * Keeps a device configuration setting as a string that must be one of a fixed list of allowed
 * values, built once in the constructor from a default value, the first character of the command
 * and a delimiter. updateData reads the device through getNonCachedData, checks the reply against
 * that list and, when it differs from the cache, stores it and tells the state monitor. setData
 * validates a new value, writes it, and accepts it only if the device echoes the same string.
 * getData serves the cache, a copy of the allowed list and a translating formatter, and throws on
 * the value aspect until a read or a write has filled the cache.
 */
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

import java.util.Vector;

public class AlarmDelay extends BaseDataObject
							   implements IDataObject, IUpdatable {

	// Constructors

	public AlarmDelay(	IStateMonitor theStateMonitor, 
						IDeviceTranslator theDeviceTranslator,
						String theDefaultValue,
						char theDelimiter) {
		super();
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		
		// This list is the only thing validateValue checks, so device replies and caller values
		// alike must match one of its entries exactly.
		theAvailableValues = EepromSelectDataObject.setAvailableValues(theDefaultValue, 
											kUPSLinkCommand.charAt(0), theDelimiter);
		
		setDataObjectName(kDataObjectName);
				
		addSupportedOid(kObjectId);		
	}
	
	// Public

	// From IDataObject
	public GetResult getData(ObjectId attribute, int aspect)
			throws InvalidObjectIdException, NotInitializedException {
		
		if (attribute == null || !attribute.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		
		switch(aspect) {
			case 0: // value
				if (theCachedValue != null) {
					getResult.setValue(new String(theCachedValue));
				} else {
					throw new NotInitializedException();
				}
				
				break;
			case 1: // availability
				getResult.setValue(
									new Availability(
													theCachedValue != null
												    )
								  );				
				break;
			case 2: // available values
				// Vector.clone makes a shallow copy, so a caller can change the returned list
				// without changing the one used for validation.
				getResult.setValue(theAvailableValues.clone());				
				break;
			case 3: // formatter
				getResult.setValue(new TranslatingFormatter(kDataObjectName));				
				break;
			default:
				// Aspects outside 0 to 3 come back as an error result rather than an exception.
				getResult.setError();
		}

		return getResult;
	}

	public GetResult getNonCachedData(ObjectId attribute) 
							throws InvalidObjectIdException, CommunicationException {
		
		if (attribute == null || !attribute.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		String theResponse = null;
		theResponse = EepromSelectDataObject.selectGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		
		theResponse = cleanResponse(theResponse);
		// A reply not in the allowed list becomes an error result, which updateData turns into
		// InvalidValueException without touching the cache.
		if (!validateValue(theResponse)) {
			if (OEMDebug.OEM) {
				OEMDebug.log("AlarmDelay unknown response " + theResponse);
			}
			getResult.setError();
		} else {
			getResult.setValue(theResponse);
		}
		
		
		return getResult;
	}

	public void setData(ObjectId attribute, Object theValue, SetResult theSetResult) 
						throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		if (attribute == null || !attribute.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
		if (theValue == null || !(theValue instanceof String)) {
			throw new InvalidValueException();
		} else {
			// Setting the value already cached skips both validation and the device write, yet
			// still reports success.
			if (theCachedValue == null || !theCachedValue.equals(theValue)) {
				if (!validateValue((String) theValue)) {
					throw new InvalidValueException();
				}
				String theResponse = EepromSelectDataObject.eepromSelectSet(theDeviceTranslator, theValue, kUPSLinkCommand);
				// The device must echo exactly the requested string; on any other reply, or none,
				// CommunicationException is thrown and the cache keeps its old value.
				if (theResponse == null || !theResponse.equals(theValue)) {
					throw new CommunicationException();
				}
				theCachedValue = theResponse;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}
			theSetResult.setSuccessful(true);
		}
	}


	// From IUpdatable
	public void updateData() throws InvalidValueException {

		try {
			GetResult theResult = getNonCachedData(kObjectId);
			// This InvalidValueException is not caught by the clauses below, so it reaches the
			// caller and no change notice is sent.
			if (theResult.hasError()) {
				throw (new InvalidValueException());
			}
			String theValue = (String) theResult.getValue();
			if (theCachedValue == null || !theValue.equals(theCachedValue)) {
				theCachedValue = theValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}

		} catch (CommunicationException e) {
			DEBUG.Trace("AlarmDelay comm err");
			// 2 reports a device communication error
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException e) {
			DEBUG.Trace("AlarmDelay invalid object id");
		}

	}

	public boolean isDynamic() {
		return true;
	}

	// Private Constants
	private static final ObjectId kObjectId = 
		com.meldevo.m11.ds.powersource.configuration.AlarmDelay.kOid;
	
	private static final String kUPSLinkCommand = "k";
	private static final String kDataObjectName = "AlarmDelay";
	
	// Private Attributes
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor     theStateMonitor;
	private Vector            theAvailableValues;
	private String			  theCachedValue;
	
	// Private methods

	private boolean validateValue(String theResponse) {
		boolean returnValue = true;
		// indexOf compares with equals, so matching is exact and case-sensitive; a null reply is
		// rejected before the lookup.
		if (theResponse == null || theAvailableValues.indexOf(theResponse) == -1) {
			returnValue = false;
		}
		return returnValue;
	}
	
	// End Private methods
}
