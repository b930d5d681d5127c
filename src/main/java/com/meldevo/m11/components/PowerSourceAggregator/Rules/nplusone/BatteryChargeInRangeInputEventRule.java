package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;

import java.util.Iterator;
import java.util.Vector;

/**
 * This rule handles the BatteryChargeInRange kind of event produced by all the
 * power sources.
 */
public class BatteryChargeInRangeInputEventRule implements IEventRule {

	private EventAggregatorRuleManager theManager;

	private AggregatorState theState;

	/**
	 * Return an Iterator over the elements of this rule's associated
	 * ObjectId(s).
	 */
	public Iterator getConsumedEvents() {
		// A fresh list is built on each call, holding only the BatteryChargeInRange id.
		Vector theOids = new Vector();

		theOids.add(BatteryChargeInRange.kOid);

		return theOids.iterator();
	}

	/**
	 * Handle an event from a PowerSource.  If the event is active,
	 * set this power source's state to "charge in range".
	 */
	public void update(Event theEvent, int thePowerSource) {
		// Inactive events are ignored; a source's flag is cleared only by an active
		// charge-in-range event.
		if (theEvent.isActive()) {
			DEBUG.Trace("BatteryChargeInRangeInputEventRule: got an update from PS "
					+ thePowerSource);
			// The power source number is used as an index into the shared discharged array.
			theState.setDischarged(thePowerSource, false);
		}
	}

	/**
	 * Set the EventAggregatorRuleManager for this rule.
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
		theManager = manager;
	}

	/**
	 * Set the AggregatorState for this rule.
	 */
	public void setAggregatorState(AggregatorState state) {
		theState = state;
	}

}
