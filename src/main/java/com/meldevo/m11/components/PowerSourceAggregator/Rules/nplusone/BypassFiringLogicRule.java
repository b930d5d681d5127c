/*
 * Derives the system-wide bypass events from the per-slot bypass flags and reasons kept in the
 * shared AggregatorState. Each calculate call first raises or clears ManualBypassEnabled and
 * OverloadBypassEnabled by counting slots per reason. It decides the reason-free BypassEnabled
 * only when neither of those is active. It then compares bypass before and after those steps to
 * raise or clear BypassDisabled. Both setters must run before calculate, which sends every event
 * through the rule manager.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassDisabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.ManualBypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.OverloadBypassEnabled;

public class BypassFiringLogicRule implements IRule {

	private AggregatorState		      theState;
	private EventAggregatorRuleManager theManager;
	
	/**
	 * Event Messages.
	 */
	private final static String kBypassDisabledMsg = "BypassDisabledFlexEvent";
	private final static String kBypassEnabledMsg = "BypassEnabledFlexEvent";
	
	private final static String kManualBypassEnabledMsg = "ManualBypassEnabledFlexEvent";
	private final static String kOverloadBypassEnabledMsg = "OverloadBypassEnabledFlexEvent";
	
	/**
	 * Event OIDs.  This rule has no input OIDs.
	 */
	private final static ObjectId kBypassDisabledOid = (BypassDisabled.kOid);
	private final static ObjectId kBypassEnabledOid = (BypassEnabled.kOid);
	private final static ObjectId kManualBypassEnabledOid = 
		(ManualBypassEnabled.kOid);
	private final static ObjectId kOverloadBypassEnabledOid = 
		(OverloadBypassEnabled.kOid);
	
    
	/**
	 * BypassFiringLogicRule - 
	 * Sets the manual, overload or plain bypass events from the per-slot bypass
	 * states, and fires BypassDisabled when the system leaves bypass.
	 */
	public void calculate () {
		//FIRING LOGIC ONLY
		boolean wasInBypass = theState.isEventActive(kBypassEnabledOid) ||
					theState.isEventActive(kManualBypassEnabledOid) ||
					theState.isEventActive(kOverloadBypassEnabledOid);
		if (M11Debug.Development) {
			M11Debug.log("BypassFiringLogicRule: wasInBypass:" + wasInBypass
				+ " Enabled:" + 
					theState.isEventActive(kBypassEnabledOid) + " Manual:" + theState.isEventActive(kManualBypassEnabledOid)
					+ " Overload:" + theState.isEventActive(kOverloadBypassEnabledOid));
		}

		// bypass reasons: 1 = manual, 2 = overload
		doEventReason(1, kManualBypassEnabledOid, kManualBypassEnabledMsg);
		// Reason codes match those written by BypassInputEventRule, and each call settles its own
		// event from the per-slot arrays, independently of the other.
		doEventReason(2, kOverloadBypassEnabledOid, kOverloadBypassEnabledMsg);
		// Plain BypassEnabled is decided only when no reason event is active; when one is, this
		// step is skipped and BypassEnabled keeps whatever state it had. Example: slot 0 manual
		// and slot 1 overload, with both reason events inactive, give a count of one per reason,
		// so neither reason event fires, but the reason-free count of two raises BypassEnabled.
		boolean foundReason = theState.isEventActive(kManualBypassEnabledOid) ||
				theState.isEventActive(kOverloadBypassEnabledOid);
		if (!foundReason)
			doEventIgnoreReason();
		// Read again after the dispatches above; comparing it with wasInBypass, which was taken
		// before them, is how leaving bypass is detected.
		boolean isInBypass = theState.isEventActive(kBypassEnabledOid) ||
					theState.isEventActive(kManualBypassEnabledOid)
					|| theState.isEventActive(kOverloadBypassEnabledOid);
		if (M11Debug.Development) {
			M11Debug.log("BypassFiringLogicRule: isInBypass:" + isInBypass 
				+ " Enabled:" + 
					theState.isEventActive(kBypassEnabledOid) + " Manual:" + theState.isEventActive(kManualBypassEnabledOid)
					+ " Overload:" + theState.isEventActive(kOverloadBypassEnabledOid));
		}
		
		// Raises BypassDisabled only on the transition out of bypass, not on every call made while
		// out of it.
		if (wasInBypass && !isInBypass) {
			if (M11Debug.Development) {
				M11Debug.log("BypassFiringLogicRule: firing BypassDisabledEvent");
			}
			theManager.dispatchEvent(new Event(kBypassDisabledOid, true, new EventMessageFormatter(kBypassDisabledMsg)));
		}
		// Once bypass is entered again, an active BypassDisabled is cleared, so it is raised
		// afresh on the next exit.
		if (theState.isEventActive(kBypassDisabledOid) && isInBypass ) {  
			// clear only if BypassDisabledOid is active.
			theManager.dispatchEvent(new Event(kBypassDisabledOid, false, new EventMessageFormatter(kBypassDisabledMsg)));
		}
           
	}

	/**
	 * set EventAggregatorRuleManager
	 * This method sets the back reference to the Rule Manager that events
	 * are dispatched through.
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager in_theManager) {
		theManager = in_theManager;		
	}

	/**
	 * Store the PSAggregator object references.
	 */
	public void setAggregatorState(AggregatorState a_state){
		theState = a_state;
	}

	/**
	 * Counts the slots that are on bypass with the given reason and needs more than one, so a
	 * single slot never raises the event. For example, reasons [1,1,2] with all three slots on
	 * bypass give two for reason 1, raising it, and one for reason 2, clearing it. Events are
	 * dispatched only when the wanted value differs from isEventActive, so repeated calls send no
	 * duplicates. onReason is indexed up to onBypass.length, so it must be at least that long.
	 */
	private void doEventReason(int reason, ObjectId eventOid, String message) {
		
		int[] onReason = theState.getOnBypassReason();
		boolean[] onBypass = theState.getOnBypass();
		
		boolean activate = false;
		
		int num = 0;
		for (int i=0; i<onBypass.length; i++) {
			if ((onBypass[i]) && (onReason[i] == reason))
				num++;
		}
		
		if (num > 1)
			activate = true;
		
		if (activate) {
			if (!theState.isEventActive(eventOid)) {
				theManager.dispatchEvent(new Event(eventOid, activate, new EventMessageFormatter(message)));
			}
		} 
		else {
			if (theState.isEventActive(eventOid)) {
				theManager.dispatchEvent(new Event(eventOid, activate, new EventMessageFormatter(message)));
			}
		}
	}

	/**
	 * Uses the same more-than-one threshold and change-only dispatch as doEventReason, but counts
	 * every slot on bypass whatever its reason.
	 */
	private void doEventIgnoreReason() {

		boolean onBypass[] = theState.getOnBypass();
		int num = 0;
		for (int i=0; i<onBypass.length; i++) {
			if ((onBypass[i]) )
				num++;
		}

		boolean activate = false;
		if (num > 1)
			activate = true;
		
		if (activate) {
			if (!theState.isEventActive(kBypassEnabledOid)) {
				theManager.dispatchEvent(new Event(kBypassEnabledOid, activate, new EventMessageFormatter(kBypassEnabledMsg)));
			}
		} 
		else {
			if (theState.isEventActive(kBypassEnabledOid)) {
				theManager.dispatchEvent(new Event(kBypassEnabledOid, activate, new EventMessageFormatter(kBypassEnabledMsg)));
			}
		}

	}



}
