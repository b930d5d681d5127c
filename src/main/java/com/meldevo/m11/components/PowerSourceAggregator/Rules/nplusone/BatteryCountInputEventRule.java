package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryAdded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryRemoved;

import java.util.Iterator;
import java.util.Vector;

/**
 * Takes whatever battery events it receives from attached power sources and
 * passes them on as its own events without any processing.
 */
public class BatteryCountInputEventRule implements IEventRule {

	private EventAggregatorRuleManager theManager;

	private AggregatorState theState;

	/**
	 * Return an Iterator over the elements of this rule's associated
	 * ObjectId(s).
	 */
	public Iterator getConsumedEvents() {
		// Both added and removed events map to this one rule.
		Vector theOids = new Vector();

		theOids.add(BatteryAdded.kOid);
		theOids.add(BatteryRemoved.kOid);

		return theOids.iterator();
	}

	/**
	 * Handles incoming events from the power source components.  Just passes
	 * them on without any processing.
	 */
	public void update(Event theEvent, int thePowerSource) {

		// No state is updated, so the battery count is never part of the aggregated state.
		DEBUG.Trace("BatteryCountInputEventRule: Passing on event: "
				+ theEvent.getObjectId());

		// The incoming event object is dispatched unchanged, once for each source that reports it.
		theManager.dispatchEvent(theEvent);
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
