package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;

import java.util.Iterator;
import java.util.Vector;

/**
 * Records that a slot's battery is connected again by clearing the shared disconnected flag. No
 * separate reconnected array is kept.
 */
public class BatteryReconnectedInputEventRule implements IEventRule {

	private AggregatorState	      theState;
	private EventAggregatorRuleManager theManager;
  


	public Iterator getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(BatteryReconnected.kOid);
		return consumedEvents.iterator();
	}	
	
	/**
	 * Records in the aggregator state that the battery in the given slot
	 * is connected again when the event is active.
     */
	 public void update(Event any_event, int aSlot) { 
		// Only an active event changes state. An inactive BatteryReconnected does not mark the
		// slot as disconnected.
		if (any_event.isActive()) {
			// trip the switch for this slot
			if (M11Debug.Development) {
				M11Debug.log("BatteryReconnectedInputEventRule: got an update from PS " + aSlot);
			}
			// The count drops here, and the firing rule picks up the change on its next calculate
			// pass.
			theState.setBatteryDisconnected(aSlot,false);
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
