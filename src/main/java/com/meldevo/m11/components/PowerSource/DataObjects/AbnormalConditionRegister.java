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

public class AbnormalConditionRegister extends BaseDataObject
									   implements IDataObject, IUpdatable {

	// Constructors

	public AbnormalConditionRegister(IStateMonitor theStateMonitor, 
									 IDeviceTranslator theDeviceTranslator) {
		super();
		this.theDeviceTranslator = theDeviceTranslator;
		this.theStateMonitor = theStateMonitor;
		
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	// Public

	// IDataObject methods
	public GetResult getData(ObjectId attribute, int aspect)
			throws InvalidObjectIdException, NotInitializedException {
		
		if (attribute == null || !attribute.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		
		switch(aspect) {
			case 0: // value
				if (theCachedValue != null) {
					getResult.setValue(new Integer(theCachedValue.intValue()));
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
			default:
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
		try {
			theResponse = InquiryDataObject.inquiryGetNonCached(theDeviceTranslator, kUPSLinkCommand);
		} catch (Exception e) {
			throw new CommunicationException(e);
		}
		
		theResponse = cleanResponse(theResponse);
		if (!validateResponse(theResponse)) {
			if (OEMDebug.OEM) {
				OEMDebug.log("AbnormalConditionRegister unknown response " + theResponse);
			}
			getResult.setError();
		} else {
			int theValue = 0;
			for (int i = 0; i < theResponse.length(); i++) {
				theValue = theValue << 4;
				theValue += Integer.parseInt(theResponse.substring(i, i+1), 16);
			}
			getResult.setValue(new Integer(theValue));
		}
		return getResult;
	}

	// IUpatbale methods
	public void updateData() throws InvalidValueException {
		try {
			GetResult theResult = getNonCachedData(kObjectId);
			if (theResult.hasError()) {
				throw (new InvalidValueException());
			}
			Integer theValue = (Integer) theResult.getValue();
			if (theCachedValue == null || !theCachedValue.equals(theValue)) {
				theCachedValue = theValue;
				theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
			}

		} catch (CommunicationException e) {
			DEBUG.Trace("AbnormalConditionRegister comm err");
			// 2 reports a device communication error
			theStateMonitor.dataChangeNotify(kDetectDeviceId, new Integer(2));
		} catch (InvalidObjectIdException e) {
			DEBUG.Trace("AbnormalConditionRegister invalid object id");
		}

	}

	public boolean isDynamic() {
		return true;
	}
	
	// Private

	// Private Constants
	private static final ObjectId kObjectId = 
							com.meldevo.m11.ds.powersource.device.AbnormalConditionRegister.kOid;
	
	private static final String kUPSLinkCommand = "\u0005";
	private static final String kDataObjectName = "AbnormalConditionRegister";
	
	// Private Attributes
	private IDeviceTranslator theDeviceTranslator = null;
	private IStateMonitor     theStateMonitor;
	private Integer           theCachedValue;
	
	// Private methods
	private boolean validateResponse(String theResponse) {
		// response should be a HEX string of length 8
		boolean returnValue = true;
		if (theResponse.length() != 8 ||
			!isHexString(theResponse)) {
			returnValue = false;
		}
		
		return returnValue;
	}
	// End Private methods

}
