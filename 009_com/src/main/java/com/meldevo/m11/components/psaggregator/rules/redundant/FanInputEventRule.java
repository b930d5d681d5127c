/*
 * Turns fan events from individual power supplies into per-supply fan flags in the shared
 * AggregatorState, which the firing rule then reads. getConsumedEvents names the FanFailure and
 * FanNormal ids this rule handles, and update sets the flag for the given supply index.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Fan;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FanInputEventRule implements IEventRule {
	private static final Logger logger = Logger.getLogger(FanInputEventRule.class);
	private AggregatorState theState;

	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> v = new Vector<ObjectId>();
		v.add(Fan.FanFailure.getObjectId());
		v.add(Fan.FanNormal.getObjectId());
		return v.iterator();
	}

	public void setAggregatorState(AggregatorState theState) {
		this.theState = theState;
	}

	/**
	 * The manager is not kept, because this rule only writes state and never dispatches events.
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
	}

	public void update(Event event, int PSIndex) {
		// Inactive events are ignored and leave the stored flag as it is.
		if (event.isActive()) {
			if (event.getObjectId().equals(Fan.FanNormal.getObjectId())) {
				logger.info("FanNormal: got an update from PS " + PSIndex);
				theState.setFanFailed(PSIndex, false);
			} else {
				logger.info("FanFailure: got an update from PS " + PSIndex);
				theState.setFanFailed(PSIndex, true);
			}
		}
	}

}
