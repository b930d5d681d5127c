package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;

import java.util.Iterator;
import java.util.Vector;

/**
 * Records per-slot needs-replacing flags only. Firing and clearing the aggregate event is left to
 * the firing rule.
 */
public class BatteryNeedsReplacingInputEventRule implements IEventRule {


	private AggregatorState theState;

	private EventAggregatorRuleManager theManager;


	public Iterator getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(BatteryNeedsReplacing.kOid);
		return consumedEvents.iterator();
	}

	/**
	 * Records in the aggregator state that the battery in the given slot
	 * needs replacing when the event is active.
	 */
	public void update(Event any_event, int aSlot){
		// An inactive event leaves the flag unchanged. Only BatteryReplaced clears it, through its
		// own input rule.
		if (any_event.isActive()) {
			// trip the switch for this slot
			DEBUG.Trace("BatteryNeedsReplacingInputEventRule: got an update from PS " + aSlot);
			// aSlot must be a valid index into the state's per-slot arrays.
			theState.setBatteryNeedsReplacing(aSlot,true);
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
