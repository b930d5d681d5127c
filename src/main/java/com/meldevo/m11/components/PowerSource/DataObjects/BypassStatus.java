package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassInternalFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassMaintenance;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassUserInitiated;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;

import java.util.Vector;

/**
 * Maps the power source state register to a bypass state and reason, and raises bypass start and
 * end events on each transition into or out of bypass.
 */
public class BypassStatus extends BaseDataObject implements IDataObject,IStateDataObject {

private IPowerSourceDataSource thePowerSourceDataSource;
private static final String kDataObjectName = "BypassStatus";

private static final ObjectId kStateObjectId = BypassState.kOid;
private static final ObjectId kReasonObjectId = BypassReason.kOid;
private static final ObjectId kStateRegId = com.meldevo.m11.ds.powersource.state.StateRegister.kOid;

private static final int kStateUnknown = 1;
private static final int kStateInBypass = 3;
private static final int kStateNotInBypass = 2;
private static final int kReasonNone = 1;
private static final int kReasonHardware = 2;
private static final int kReasonSwitched = 3;
private static final int kReasonSoftware = 4;

private static final ObjectId kMaintEventId = BypassMaintenance.kOid;
private static final ObjectId kFaultEventId = BypassInternalFault.kOid;
private static final ObjectId kUserEventId = BypassUserInitiated.kOid;
private static final ObjectId kEndEventId = BypassEnded.kOid;

/**
 * Single bits of the state register; together they make the 0x002A mask used by getBypassState.
 */
private static final int kUserMask     =   0x0008;
private static final int kFaultMask    =   0x0002;
private static final int kSwitchedMask =   0x0020;

private Integer theCachedValue = null;
private Event theLastEvent = null;

//***************************************************************************************
// Constructor - creates the date object name and adds the supported object IDs
//
//***************************************************************************************
public BypassStatus(IPowerSourceDataSource aPowerSourceDataSource) {
	thePowerSourceDataSource = aPowerSourceDataSource;

	setDataObjectName(kDataObjectName);

	addSupportedOid(kStateObjectId);
	addSupportedOid(kReasonObjectId);
}

//***************************************************************************************
// getData - creates a GetResult and sets the data according to the given Object ID
//
// parameters:\
// anOid - the Object ID of the data object requested by the user
//***************************************************************************************
public GetResult getData (ObjectId anOid,int aMode) throws InvalidObjectIdException,NotInitializedException {
	// State and reason are both derived from the one cached register value, so either OID is
	// served here.
	if((anOid != null) && (anOid.equals(kStateObjectId) || anOid.equals(kReasonObjectId))) {
		GetResult theResult = new GetResult();
		switch(aMode) {
			case 0:
						// Mode 0 reads only the cache; nothing is fetched from the device, so it
						// fails until a state register notification has arrived.
						if(theCachedValue == null)
							throw new NotInitializedException();
						if(anOid.equals(kStateObjectId))
							theResult.setValue(new Integer(getBypassState(theCachedValue)));
						else
							theResult.setValue(new Integer(getBypassReason(theCachedValue)));
						break;
			case 1:
						theResult.setValue(new Availability(theCachedValue != null));
						break;
			case 3:
						theResult.setValue(new TranslatingFormatter(kDataObjectName));
						break;
			default:
						theResult.setError();
						break;
		}
		return theResult;
	} else
		throw new InvalidObjectIdException();
}

//***************************************************************************************
// dataChangeNotify - creates a new vector for the generated events and, if necessary,
// 		calls the undoLastEvent method. Creates an event corresponding to it and adds it 
// 		into the events vector. This method also caches the new value of the received bypass
// 		state.
//
// parameters:\
// anOid - the Object ID of the data object requested by the user
//***************************************************************************************
public Vector dataChangeNotify(ObjectId anOid,Object aValue) {
	Vector theRetVal = new Vector();

	Event theEvent = null;
	if((anOid != null) && anOid.equals(kStateRegId)){
		Integer theNewState = (Integer)aValue;

		//If the new state is in bypass and the old was not. Or if cache valu eis null it generates 
		//a new event
		if(theNewState != null) { 
			// An event is raised only on entry into bypass; repeated notifications while already
			// in bypass produce nothing. A null cache counts as not in bypass, so the first value
			// seen can raise an event.
			if((getBypassState(theNewState) == kStateInBypass) && 
			   (theCachedValue == null || getBypassState(theCachedValue) != kStateInBypass)) {
				// The previous event is undone before the new one is added, so the returned vector
				// holds the undo first.
				undoLastEvent(theRetVal,theLastEvent);

				// A reason of kReasonNone matches no case, leaving theEvent null; the null is
				// still added to the vector and kept as theLastEvent.
				switch(getBypassReason(theNewState)) {
					case kReasonHardware:	theEvent = makeEvent(kFaultEventId);
											break;
					case kReasonSwitched:	theEvent = makeEvent(kMaintEventId);
											break;
					case kReasonSoftware:	theEvent = makeEvent(kUserEventId);
											break;
				}
				theRetVal.addElement(theEvent);
				theLastEvent = theEvent;

			} 
			else if((getBypassState(theNewState) != kStateInBypass) && 
					(theCachedValue != null && getBypassState(theCachedValue) == kStateInBypass)) {	
				undoLastEvent(theRetVal,theLastEvent);
				theEvent = makeEvent(kEndEventId);

				theRetVal.addElement(theEvent);
				theLastEvent = theEvent;
			}
		}
		// The cache is updated even when the new value is null, which makes getData mode 0 throw
		// again.
		theCachedValue = theNewState;
	} 
	return theRetVal;
}

//***************************************************************************************
// getBypassState - determines and returns the device's bypass state from the bypass 
//                  related bits (status register), based on which bypass bits are on
//
// parameters:\
// theNewState - the new state of the bypass register - has to be done from this value, because
//				 the caching of the bypass state only occurs if at the end of this method
//				 no errors have occured.
//***************************************************************************************
private int getBypassState (Integer theNewState) {
	int theValue = kStateUnknown;

	// Any one of the three bits means in bypass, e.g. 0x0008 or 0x0022 are both in bypass, 0x0001
	// is not.
	int theBypassMask =    0x002A;	// user + hw fault + switched

	if(theNewState != null) {
		// A null register gives kStateUnknown, which is neither in nor out of bypass for the event
		// checks.
		if ((theNewState.intValue() & theBypassMask) != 0) {
			theValue = kStateInBypass;
		} else {
			theValue = kStateNotInBypass;
		}		
	}
	return theValue;
}

//***************************************************************************************
// getBypassReason - returns the bypass reason from the bypass register. Determines the reason 
//					 of the bypass state from the status register.
//
// parameters:\
// theNewState - the new state of the bypass register - has to be done from this value, because
//				 the caching of the bypass state only occurs if at the end of this method
//				 no errors have occured.
//***************************************************************************************
private int getBypassReason (Integer theNewState) {
	int theReason = kReasonNone;

	if (getBypassState(theNewState) == kStateInBypass) {

		// Order sets precedence: the switched bit wins over the others, so 0x0022 is reported as
		// switched, not hardware.
		if ((theNewState.intValue() & kSwitchedMask) == kSwitchedMask) {
			theReason = kReasonSwitched;
		}
		else if ((theNewState.intValue() & kUserMask) == kUserMask &&
				 (theNewState.intValue() & kFaultMask) != kFaultMask) {
			theReason = kReasonSoftware;
		}
		else if ((theNewState.intValue() & kFaultMask) == kFaultMask) {
			theReason = kReasonHardware;
		}
	}

	return theReason;
}
}
