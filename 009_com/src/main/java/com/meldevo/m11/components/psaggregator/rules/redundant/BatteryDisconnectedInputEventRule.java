/*
 * Records a per-power-supply disconnected flag in the shared AggregatorState whenever an active
 * BatteryDisconnected event arrives from that supply. The firing rules read these flags later in
 * calculate. This rule dispatches nothing, so its manager setter is empty.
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

public class BatteryDisconnectedInputEventRule implements IEventRule {

	private static final Logger logger = Logger.getLogger( BatteryDisconnectedInputEventRule.class );
	private AggregatorState theState;

	/**
	 * The rule manager uses this list to route events here, and it holds only the
	 * BatteryDisconnected id.
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> returnValue = new Vector<ObjectId>();
		returnValue.add(Battery.BatteryDisconnected.getObjectId());
		return returnValue.iterator();
	}

	public void setAggregatorState(AggregatorState state) {
		this.theState = state;	
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
	}

	/**
	 * Inactive events are ignored, so a flag set here is cleared only when an active
	 * BatteryReconnected arrives for the same psNumber.
	 */
	public void update(Event event, int psNumber) {
		if (event.isActive()) {
			logger.info("BatteryDisconnectedInputEventRule: got an update from PS " + psNumber );
			this.theState.setBatteryDisconnected(psNumber, true);
		}
	}

}
