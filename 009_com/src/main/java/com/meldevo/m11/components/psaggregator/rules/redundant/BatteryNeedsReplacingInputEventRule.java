/*
 * Records a per-power-supply needs-replacing flag in the shared AggregatorState whenever an active
 * BatteryNeedsReplacing event arrives from that supply. The firing rules read the flags in
 * calculate. This rule dispatches nothing, so the manager setter is left empty.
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

public class BatteryNeedsReplacingInputEventRule implements
		IEventRule {
	
	private static final Logger logger = Logger.getLogger( BatteryNeedsReplacingInputEventRule.class );
	private AggregatorState theState;

	/**
	 * Only the BatteryNeedsReplacing id is listed, so this is the only event the manager routes
	 * here.
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> returnValue = new Vector<ObjectId>();
		returnValue.add(Battery.BatteryNeedsReplacing.getObjectId());
		return returnValue.iterator();
	}

	public void setAggregatorState(AggregatorState state) {
		theState = state;
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
	}

	/**
	 * Inactive events are ignored, so a flag set here is cleared only by an active BatteryReplaced
	 * from the same psNumber.
	 */
	public void update(Event event, int psNumber) {
		if (event.isActive()) {
			logger.info("BatteryNeedsReplacingInputEventRule: got an update from PS " + psNumber );
			this.theState.setBatteryNeedsReplacing(psNumber, true);
		}
	}
}
