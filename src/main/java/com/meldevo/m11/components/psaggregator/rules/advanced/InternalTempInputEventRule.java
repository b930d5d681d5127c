/*
 * Records each power source's internal temperature reports into theState's per-source OK flags,
 * which InternalTempFiringLogicRule counts in calculate.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalTempInputEventRule extends PSAggregatorRule implements
		IEventRule {
	private static final Logger logger =
		LogManager.getLogger(InternalTempInputEventRule.class);
	public InternalTempInputEventRule() {

	}

	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(Temperature.MaxInternalTempExceeded.getObjectId());
		oids.add(Temperature.MaxInternalTempInRange.getObjectId());
		return oids.iterator();
	}

	public void update(Event event, int source) {
		// Inactive events are ignored, so a flag changes only when one of the two events is
		// raised.
		if (event.isActive()) {
			if( event.getObjectId().equals(Temperature.MaxInternalTempInRange.getObjectId()) ) {
				logger.info("InternalTemperatureInRange: got an update from PS " + source);
				theState.setInternalTempOK(source, true);
			} else {
				logger.info("InternalTemperatureExceeded: got an update from PS " + source);
				theState.setInternalTempOK(source, false);
			}
		}
	}
}
