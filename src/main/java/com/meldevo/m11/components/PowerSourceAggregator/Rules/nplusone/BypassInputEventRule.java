/*
 * Turns per-slot bypass events into the onBypass flags and reason codes of the shared
 * AggregatorState, which BypassFiringLogicRule reads to decide the system-wide bypass events.
 * getConsumedEvents names the four bypass event OIDs this rule takes, and update maps each one
 * onto the slot it came from.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassDisabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.ManualBypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.OverloadBypassEnabled;

import java.util.Iterator;
import java.util.Vector;

public class BypassInputEventRule implements IEventRule {


	private AggregatorState theState;

	private EventAggregatorRuleManager theManager;



	/**
	 * Builds a fresh Vector on each call; the iterator covers exactly these four OIDs, which are
	 * also the only ones update acts on.
	 */
	public Iterator getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(BypassDisabled.kOid);
		consumedEvents.add(BypassEnabled.kOid);
		consumedEvents.add(ManualBypassEnabled.kOid);
		consumedEvents.add(OverloadBypassEnabled.kOid);
		return consumedEvents.iterator();
	}


	/**
	 * Records the bypass state and bypass reason of the given slot when the
	 * event is active. Reasons: 0 = none, 1 = manual, 2 = overload.
     */
	 public void update(Event any_event, int aSlot) {
		// Inactive events change nothing, so a slot leaves bypass only through an active
		// BypassDisabled, not because an enabling event was cleared.
		if (any_event.isActive()) {
			// Each branch writes both the flag and the reason, so the two never disagree for the
			// slot; an OID outside the four falls through and is ignored.
			if (any_event.getObjectId().equals(BypassDisabled.kOid)) {
				//Disable bypass
				if (M11Debug.Development) {
					M11Debug.log("BypassDisabled: got an update from PS " + aSlot);
				}
				theState.setOnBypass(aSlot,false);
				// Reason 0 keeps a disabled slot from counting toward either reason in the firing
				// rule.
				theState.setOnBypassReason(aSlot, 0);
			}
			else if (any_event.getObjectId().equals(BypassEnabled.kOid)) {
				//Enable bypass
				if (M11Debug.Development) {
					M11Debug.log("BypassEnabled: got an update from PS " + aSlot);
				}
				theState.setOnBypass(aSlot,true);
				// Reason 0 here means the slot counts only toward the reason-free BypassEnabled
				// total, not toward the manual or overload total.
				theState.setOnBypassReason(aSlot, 0);
			}
			else if (any_event.getObjectId().equals(ManualBypassEnabled.kOid)) {
				//Manually put into bypass.
				if (M11Debug.Development) {
					M11Debug.log("ManualBypassEnabled: got an update from PS " + aSlot);
				}
				theState.setOnBypass(aSlot,true);
				theState.setOnBypassReason(aSlot, 1);
			}
			else if (any_event.getObjectId().equals(OverloadBypassEnabled.kOid)) {
				//Overload bypass.
				if (M11Debug.Development) {
					M11Debug.log("OverloadBypassEnabled: got an update from PS " + aSlot);
				}
				theState.setOnBypass(aSlot,true);
				// Codes 1 and 2 are the values the firing rule passes to doEventReason, so
				// changing them needs the same change there.
				theState.setOnBypassReason(aSlot, 2);
			}


		}


	 }

	/**
	 * set EventAggregatorRuleManager
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager in_theManager) {
		theManager = in_theManager;
	}

	/**
	 * Store the PSAggregator object references.
  */
	public void setAggregatorState(AggregatorState a_state) {
        theState = a_state;
	}


}
