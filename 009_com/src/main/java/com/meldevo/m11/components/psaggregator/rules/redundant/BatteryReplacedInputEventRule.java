/*
 * Clears a power supply's needs-replacing flag in the shared AggregatorState when an active
 * BatteryReplaced event arrives from that supply. It writes the flags the needs-replacing input
 * rule sets, and the firing rules read them in calculate. It dispatches nothing.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BatteryReplacedInputEventRule implements IEventRule {
	private static final Logger logger = Logger.getLogger( BatteryReplacedInputEventRule.class );
	private AggregatorState theState;
	
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> returnValue = new Vector<ObjectId>();
		returnValue.add(Battery.BatteryReplaced.getObjectId());
		return returnValue.iterator();
	}

	public void setAggregatorState(AggregatorState state) {
		this.theState = state;
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
	}

	/**
	 * Writing false into the needs-replacing flags is what can bring the firing rules'
	 * find_matches result down to 1 or less. Inactive events leave the flag as it was.
	 */
	public void update(Event event, int psNumber) {
		if( event.isActive() ) {
			logger.info("BatteryReplacedInputEventRule: got an update from PS " + psNumber );
			this.theState.setBatteryNeedsReplacing( psNumber, false );
		}
	}
}
