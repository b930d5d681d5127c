/*
 * Mirrors each source's PowerSourceTurnOffInitiated event into that source's turn-off-initiated
 * flag in the shared state, where TurnOffInitiatedFiringLogicRule counts it.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TurnOffInitiatedInputEventRule extends PSAggregatorRule implements
	IEventRule {
    private static final Logger logger = LogManager.getLogger(TurnOffInitiatedInputEventRule.class);

    /**
     * Returns an iterator over a one-element list naming PowerSourceTurnOffInitiated as the only
     * event consumed.
     */
    public Iterator<ObjectId> getConsumedEvents() {
	Vector<ObjectId> ret = new Vector<ObjectId>();
	ret.add(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId());
	return ret.iterator();
    }

    public void update(Event evt, int aggrIndex) {
	logger.debug("Got an update from PS " + aggrIndex + ", event is active: " + evt.isActive());
	// Both edges are handled, so the flag follows the source's latest report.
	if (evt.isActive()) {
	    theState.setUpsTurnOffInitiated(aggrIndex, true);
	} else {
	    // checkOffInitiatedbyPCNS is called only on a clear, after the flag is lowered, so it sees
	    // the new value.
	    theState.setUpsTurnOffInitiated(aggrIndex, false);
	    theState.checkOffInitiatedbyPCNS();
	}
    }
}
