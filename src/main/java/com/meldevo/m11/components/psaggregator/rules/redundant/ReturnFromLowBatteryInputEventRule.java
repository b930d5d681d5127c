/*
 * Clears a power source's low-battery flag in the shared state when that source reports
 * ReturnFromLowBattery; the low-battery firing rules count these flags afterwards.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReturnFromLowBatteryInputEventRule extends PSAggregatorRule
	implements IEventRule {
    private static final Logger logger = LogManager.getLogger(ReturnFromLowBatteryInputEventRule.class);

    /**
     * Returns an iterator over a one-element list naming ReturnFromLowBattery as the only event
     * consumed.
     */
    public Iterator<ObjectId> getConsumedEvents() {
	Vector<ObjectId> ret = new Vector<ObjectId>();
	ret.add(Battery.ReturnFromLowBattery.getObjectId());
	return ret.iterator();
    }

    public void update(Event evt, int aggrIndex) {
	// Only the active event matters; an inactive ReturnFromLowBattery leaves the flag as it is,
	// and this rule never sets it true.
	if (evt.isActive()) {
	    logger.debug("got an update true from PS " + aggrIndex);
	    theState.setLowBattery(aggrIndex, false);
	}
    }
}
