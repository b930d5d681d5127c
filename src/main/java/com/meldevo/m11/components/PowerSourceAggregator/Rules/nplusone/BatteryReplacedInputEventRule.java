package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;

import java.util.Iterator;
import java.util.Vector;

/**
 * Clears a slot's needs-replacing flag. The aggregate BatteryReplaced event comes from the firing
 * rule, not from here.
 */
public class BatteryReplacedInputEventRule implements IEventRule {


	private AggregatorState theState;

	private EventAggregatorRuleManager theManager;


	public Iterator getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(BatteryReplaced.kOid);
		return consumedEvents.iterator();
	}

	/**
	 * Records in the aggregator state that the battery in the given slot
	 * no longer needs replacing when the event is active.
     */
	 public void update(Event any_event, int aSlot) {
		if (any_event.isActive()) {
			// trip the switch for this slot
			DEBUG.Trace("BatteryReplacedInputEventRule: got an update from PS " + aSlot);
			// Writes to the same array the needs-replacing input rule sets, so the last active
			// event for a slot wins.
			theState.setBatteryNeedsReplacing(aSlot,false);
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
