/*
 * Records active MinLoadCapabilityLost and MinLoadCapabilityRegained reports into theState's
 * per-source lost flags for MinLoadCapFiringLogicRule to count.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinLoadCapInputEventRule extends PSAggregatorRule implements IEventRule {
	private static final Logger logger =
		LogManager.getLogger(MinLoadCapInputEventRule.class);

	public MinLoadCapInputEventRule() {
		
	}
	
	/**
	 * Builds a new Vector on each call that lists both Lost and Regained.
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(LoadCapability.MinLoadCapabilityLost.getObjectId());
		oids.add(LoadCapability.MinLoadCapabilityRegained.getObjectId());
		return oids.iterator();
	}

	public void update(Event event, int source) {
		// Inactive events are ignored, so each flag keeps the last raised report.
		if (event.isActive()) {
			// The test here is on Regained, so every other active event, MinLoadCapabilityLost
			// among them, sets lost to true.
			if( event.getObjectId().equals(LoadCapability.MinLoadCapabilityRegained.getObjectId()) ) {
				logger.info("MinLoadCapabilityRegained: got an update from PS " + source);
				theState.setMinLoadCapabilityLost(source, false);
			} else {
				logger.info("MinLoadCapabilityLost: got an update from PS " + source);
				theState.setMinLoadCapabilityLost(source, true);
			}
		}
	}

}
