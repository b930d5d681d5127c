/*
 * Mirrors each power source's PowerFailed event into that source's on-battery flag in the shared
 * state, where the firing rules count it.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerFailedInputEventRule extends PSAggregatorRule implements
        IEventRule {
    private static final Logger logger = LogManager.getLogger(PowerFailedInputEventRule.class);

    /**
     * Returns an iterator over a one-element list naming PowerFailed as the only event this rule
     * consumes.
     */
    public Iterator<ObjectId> getConsumedEvents() {
	Vector<ObjectId> ret = new Vector<ObjectId>();
	ret.add(UtilityLineStatus.PowerFailed.getObjectId());

	return ret.iterator();
    }

    /**
     * aggrIndex selects the source's slot in the on-battery array; an active event sets it true
     * and a cleared event sets it false, so the flag follows the source's latest report.
     */
    public void update(Event evt, int aggrIndex) {
	if (evt.isActive()) {
	    logger.info("PowerFailedInputEventRule: got an update from PS "
		    + aggrIndex);
	    theState.setOnBattery(aggrIndex, true);
	} else {
	    logger.info("PowerFailedInputEventRule: got a clear from PS "
		    + aggrIndex);
	    theState.setOnBattery(aggrIndex, false);
	}
    }
}
