/*
 * Clears a power supply's disconnected flag in the shared AggregatorState when an active
 * BatteryReconnected event arrives from that supply. It writes the same flags the disconnected
 * input rule sets, and the firing rules read them in calculate. Nothing is dispatched here, so the
 * manager setter is empty.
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

public class BatteryReconnectedInputEventRule implements IEventRule {
	public static final Logger logger = Logger.getLogger( BatteryReconnectedInputEventRule.class );
	private AggregatorState theState;
	
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> returnValue = new Vector<ObjectId>();
		returnValue.add(Battery.BatteryReconnected.getObjectId());
		return returnValue.iterator();
	}

	public void setAggregatorState(AggregatorState state) {
		this.theState = state;
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {

	}

	/**
	 * Writing false into the disconnected flags, rather than keeping a separate reconnected flag,
	 * is what can bring the firing rules' find_matches result down to 1 or less. Inactive events
	 * leave the flag as it was.
	 */
	public void update(Event event, int psNumber) {
		if( event.isActive() ) {
			logger.info("BatteryReconnectedInputEventRule: got an update from PS " + psNumber );
			this.theState.setBatteryDisconnected( psNumber, false );
		}
	}
}
