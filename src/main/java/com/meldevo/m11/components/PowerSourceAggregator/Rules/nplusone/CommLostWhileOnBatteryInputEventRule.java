/*
 * Records that a power source reported losing communication while on battery. On an active
 * CommunicationLostWhileOnBattery event, update marks the source as reported and its comm flag as
 * not established in the shared AggregatorState. Its net comm and on-battery flags are left as
 * they are, and inactive events are ignored. setAggregatorState must be called before update.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;

import java.util.Iterator;
import java.util.Vector;

public class CommLostWhileOnBatteryInputEventRule implements IEventRule {
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	public CommLostWhileOnBatteryInputEventRule() {

	}

	public Iterator getConsumedEvents() {

		Vector r = new Vector();

		r.add(CommunicationLostWhileOnBattery.kOid);

		return r.iterator();
	}

	// Public methods

	public void update(Event theEvent, int thePowerSourceId) {
		if (theEvent.isActive()) {
			DEBUG.Trace("CommLostWhileOnBatteryInputEventRule: got an update from PS " + thePowerSourceId);
			theState.setPowerSourceReported(thePowerSourceId, true);
			theState.setCommEstablished(thePowerSourceId, false);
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
