/*
 * Reports battery capacity as a Float, read from the device unless the power source data source
 * says the battery is disconnected. getNonCachedData first asks the data source for the disconnect
 * flag, then either sends the inquiry command or substitutes the fixed reply 000.0. Both kinds of
 * reply go through the same clean, length and decimal checks before being parsed. updateData
 * caches a changed value and notifies the state monitor, and getData serves the cached value, its
 * availability and a number formatter.
 */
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
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

public class BatteryCapacity extends BaseDataObject
							  implements IDataObject, IUpdatable {

	// Constructors

	public BatteryCapacity( IStateMonitor theStateMonitor, 
							IDeviceTranslator theDeviceTranslator,
							IPowerSourceDataSource theDataSource) {
		super();
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		thePowerSourceDataSource = theDataSource;
		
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
					getResult.setValue(new Float(theCachedValue.floatValue()));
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
			case 3: // formatter
				getResult.setValue(new NumberFormatter(kDataObjectName, 3, 1));				
				break;
			default:
				// Aspect 2 and any other unlisted aspect yield an error result.
				getResult.setError();
		}

		return getResult;
	}

	// Private constants
	private static final ObjectId kObjectId = 
								com.meldevo.m11.ds.powersource.battery.BatteryCapacity.kOid;
	
	private static final String   kUPSLinkCommand = "f";
	private static final String   kDataObjectName = "BatteryCapacity";
	private static final ObjectId kBatteryDisconnectOid =
									com.meldevo.m11.ds.powersource.battery.BatteryDisconnected.kOid;
	/**
	 * Fixed reply used while disconnected; it passes the same five-character check as a device
	 * reply and parses to 0.0, so a disconnected battery reads as zero capacity.
	 */
	private static final String   kDisconnectedBatteryDefault = "000.0";
		
	// Private Attributes
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor     theStateMonitor;
	private IPowerSourceDataSource thePowerSourceDataSource;
	private Float                  theCachedValue = null;
	
	public GetResult getNonCachedData(ObjectId attribute) 
			throws InvalidObjectIdException, CommunicationException {
		if (attribute == null || !attribute.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}

		// Starting from not disconnected means that when the flag can't be read, through an error
		// result or an exception swallowed below, the device is still queried.
		Boolean batteryDisconnected = Boolean.FALSE;
		try {
			GetResult disconnectResult = thePowerSourceDataSource.get(kBatteryDisconnectOid);
			if (!disconnectResult.hasError()) {
				batteryDisconnected = (Boolean) disconnectResult.getValue();
			}
		} catch (Exception e) { }
		
		GetResult getResult = new GetResult();
		String theResponse = null;

		// While disconnected no command is sent, so this path can never raise the communication
		// error that updateData reports.
		if (!batteryDisconnected.booleanValue()) {
			try {
				theResponse = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
			} catch (Exception e) {
				// Any inquiry exception becomes CommunicationException, which updateData catches
				// and reports on the device-detect id instead of updating the cache.
				throw new CommunicationException(e);
			}
		} else {
			theResponse = kDisconnectedBatteryDefault;
		}
		
		theResponse = cleanResponse(theResponse);
		if (!validateResponse(theResponse)) {
			if (OEMDebug.OEM) {
				OEMDebug.log("BatteryCapacity unknown response " + theResponse);
			}
			getResult.setError();
		} else {
			try {
				getResult.setValue(new Float(theResponse));
			} catch (Exception e) {
				if (OEMDebug.OEM) {
					OEMDebug.log("BatteryCapacity unknown response " + theResponse);
				}
				getResult.setError();
			}
		}
		return getResult;

	}

	// From IUpdateable
	public void updateData() throws InvalidValueException {

		try {
			GetResult theResult = getNonCachedData(kObjectId);
			if (theResult.hasError()) {
				// Thrown past the catch clauses below, so an invalid reply reaches the caller with
				// the cache unchanged and no notice sent.
				throw (new InvalidValueException());
			}
			Float theValue = (Float) theResult.getValue();
			// Only changes are reported: while disconnected the value stays 0.0 after the first
			// poll, so later polls send no further notices.
			if (theCachedValue == null || !theCachedValue.equals(theValue)) {
				theCachedValue = theValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}

		} catch (CommunicationException e) {
			DEBUG.Trace("BatteryCapacity comm err");
			// 2 reports a device communication error
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException e) {
			DEBUG.Trace("BatteryCapacity invalid object id");
		}

	}

	public boolean isDynamic() {
		return true;
	}

	// Private methods
	private boolean validateResponse(String theResponse) {
		boolean returnValue = true;
		if (theResponse == null || theResponse.length() != 5 || !isDecimalString(theResponse, 3)) {
			returnValue = false;
		}
		return returnValue;
	}
	// End Private methods
}
