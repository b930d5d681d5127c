/*
 * Polls the device for a load power reading and holds it as a Float under the load-power object
 * id. updateData calls getNonCachedData, which sends the inquiry command, rejects any cleaned
 * reply that is not five characters long or fails the shared decimal check, and parses the rest. A
 * changed value is cached and reported to the state monitor, while a communication failure is
 * reported on the device-detect id instead. getData answers only from the cache and throws on its
 * value aspect until a first successful poll.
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
import com.meldevo.m11.ds.powersource.battery.LoadPower;
import com.meldevo.util.OEMDebug.OEMDebug;

public class ApparentLoadPower extends BaseDataObject
							   implements IDataObject, IUpdatable {

	// Constructors

	public ApparentLoadPower(IStateMonitor theStateMonitor, 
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
			// Aspect 2 is not handled here, so a request for available values comes back as an
			// error result.
			case 3: // formatter
				getResult.setValue(new NumberFormatter(kDataObjectName, 2, 2));				
				break;
			default:
				getResult.setError();
		}

		return getResult;
	}

	// From IUpdateable
	public void updateData() throws InvalidValueException {

		try {
			GetResult theResult = getNonCachedData(kObjectId);
			if (theResult.hasError()) {
				// This InvalidValueException is outside the catch clauses below, so it propagates
				// to the caller and leaves the cache and the monitor untouched.
				throw (new InvalidValueException());
			}
			Float theValue = (Float) theResult.getValue();
			// Float.equals compares the float bit patterns, so a reading equal to the cached one
			// sends no notice; only a different number is stored and reported.
			if (theCachedValue == null || !theCachedValue.equals(theValue)) {
				theCachedValue = theValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}

		} catch (CommunicationException e) {
			DEBUG.Trace("ApparentLoadPower comm err");
			// 2 reports a device communication error
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException e) {
			DEBUG.Trace("ApparentLoadPower invalid object id");
		}

	}

	public boolean isDynamic() {
		return true;
	}

	public GetResult getNonCachedData(ObjectId attribute) 
				throws InvalidObjectIdException, CommunicationException {

		if (attribute == null || !attribute.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		String theResponse = null;

		try {
			// Any exception from the inquiry, not only communication ones, is wrapped in
			// CommunicationException, so updateData reports every inquiry failure the same way.
			theResponse = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		
		theResponse = cleanResponse(theResponse);
		if (!validateResponse(theResponse)) {
			if (OEMDebug.OEM) {
				OEMDebug.log("ApparentLoadPower unknown response " + theResponse);
			}
			getResult.setError();
		} else {
			try {
				// A five-character reply such as 012.5 that passes the check becomes 12.5; if the
				// Float constructor still rejects the text, the result is an error rather than an
				// exception.
				getResult.setValue(new Float(theResponse));
			} catch (Exception e) {
				if (OEMDebug.OEM) {
					OEMDebug.log("ApparentLoadPower unknown response " + theResponse);
				}
				getResult.setError();
			}
		}
		return getResult;
	}

	// Private
	
	// Private Constants
	private static final ObjectId kObjectId = LoadPower.kOid;
	
	private static final String kUPSLinkCommand = "\\";
	private static final String kDataObjectName = "ApparentLoadPower";
	
	// Private Attributes
	private IDeviceTranslator  theDeviceTranslator = null;
	private IStateMonitor      theStateMonitor;
	private IPowerSourceDataSource thePowerSourceDataSource;
	private Float                  theCachedValue = null;
	
	// Private methods
	private boolean validateResponse(String theResponse) {
		boolean returnValue = true;
		// The null test comes first, so length is never called on a null reply.
		if (theResponse == null || theResponse.length() != 5 || !isDecimalString(theResponse, 3)) {
			returnValue = false;
		}
		return returnValue;
	}	
	// End Private methods
}
