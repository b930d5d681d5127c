/*
 * Keeps a per-power-source bypass contactor failure flag in the shared AggregatorState current
 * from incoming events. getConsumedEvents names the two contactor event oids this rule takes, and
 * update turns each active one into a true or false flag for the reporting source.
 * setAggregatorState has to be called before update, because update writes through theState.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorOk;

import java.util.Iterator;
import java.util.Vector;

public class BypassSwitchInputEventRule implements IEventRule {
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;


	public BypassSwitchInputEventRule() {

	}

	public Iterator getConsumedEvents() {

		Vector r = new Vector();

		r.add(BypassContactorFailed.kOid);
		r.add(BypassContactorOk.kOid);

		return r.iterator();
	}

	// Public methods

	public void update(Event theEvent, int thePowerSourceId) {
		// Inactive events are dropped, so an event being cleared leaves the flag as it was; only
		// an active ok or failed report moves it.
		if (theEvent.isActive()) {
			if (theEvent.getObjectId().equals(BypassContactorOk.kOid)) {
				DEBUG.Trace("BypassContactorOk: got an update from PS " + thePowerSourceId);
				theState.setBypassSwitchFailed(thePowerSourceId, false);
			} else {
				DEBUG.Trace("BypassContactorFailed: got an update from PS " + thePowerSourceId);
				theState.setBypassSwitchFailed(thePowerSourceId, true);
			}
		}
	}

	// Property Implementation

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager m) {
		theManager = m;
	}

	public void setAggregatorState(AggregatorState aState) {
		theState = aState;
	}
}
