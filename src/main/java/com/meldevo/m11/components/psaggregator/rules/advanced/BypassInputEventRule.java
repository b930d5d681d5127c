package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This rule class is responsible for consuming the bypass events and
 * storing the event source. This information will be use by the BypassFiringLogicRule to decide
 * which bypass events to fire.
 */
public class BypassInputEventRule  extends PSAggregatorRule implements	IEventRule {

	private static final Logger logger = LogManager.getLogger(BypassInputEventRule.class);

	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> v = new Vector<ObjectId>();
		v.add(Bypass.BypassDisabled.getObjectId());
		v.add(Bypass.BypassEnabled.getObjectId());
		v.add(Bypass.FaultBypassEnabled.getObjectId());

		return v.iterator();
	}

	/**
	 * Inactive events are ignored, so a source keeps its last active bypass state.
	 */
	public void update(Event event, int eventSource) {
		// We only care about active events. We don't update the bypass state based on inactive events sent by the PS.
		if ( event.isActive() ) {
			if (event.getObjectId().equals(Bypass.BypassDisabled.getObjectId())) {
				logger.info("BypassDisabled: got an update from PS "+eventSource);
				// Reason 0 covers both not-on-bypass and maintenance bypass. Only
				// FaultBypassEnabled sets reason 1, which BypassFiringLogicRule counts as fault
				// bypass.
				theState.setOnBypass(eventSource,  false);
				theState.setOnBypassReason(eventSource, 0);
			} else if (event.getObjectId().equals(Bypass.BypassEnabled.getObjectId())) {
				logger.info("BypassEnabled: got an update from PS "+eventSource);
				theState.setOnBypass(eventSource,  true);
				theState.setOnBypassReason(eventSource, 0);
			} else if (event.getObjectId().equals(Bypass.FaultBypassEnabled.getObjectId())) {
				logger.info("FaultBypassEnabled: got an update from PS "+eventSource);
				theState.setOnBypass(eventSource,  true);
				theState.setOnBypassReason(eventSource, 1);
			}
		}
	}
}
