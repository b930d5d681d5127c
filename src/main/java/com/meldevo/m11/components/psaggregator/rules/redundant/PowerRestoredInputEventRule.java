/*
 * Handles a power source reporting PowerRestored by clearing its on-battery and low-battery flags
 * in the shared state. If that source had been marked powered off, it also clears that flag and
 * forwards a PowerOn message as a PowerRestored event.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerRestoredInputEventRule extends PSAggregatorRule implements
        IEventRule {
    private static final Logger logger = LogManager.getLogger(PowerRestoredInputEventRule.class);

    private static final String kPowerOnEventMsg = "PowerOnFlexEvent";

    public Iterator<ObjectId> getConsumedEvents() {
	Vector<ObjectId> ret = new Vector<ObjectId>();
	ret.add(UtilityLineStatus.PowerRestored.getObjectId());
	return ret.iterator();
    }

    public void update(Event evt, int aggrIndex) {
	// Cleared PowerRestored events are ignored.
	if (evt.isActive()) {
	    logger.info("PowerRestoredInputEventRule: got an update from PS " + aggrIndex);
	    theState.setOnBattery(aggrIndex, false);
	    theState.setLowBattery(aggrIndex, false);

	    boolean[] p_off_arr = theState.getPowerOff();
	    // PowerOn is sent only for a source previously marked powered off, and the flag is cleared
	    // first, so a repeated restore from the same source sends no second PowerOn and a restore
	    // without a prior power-off only updates the battery flags.
	    if (p_off_arr[aggrIndex] == true) {
			theState.setPowerOff(aggrIndex, false);
			//send Power On event
			EventMessageFormatter powerOnMsg = new EventMessageFormatter(kPowerOnEventMsg);
			theManager.dispatchEvent(new DetailedEvent(UtilityLineStatus.PowerRestored.getObjectId(), true,
			                powerOnMsg, true, UtilityLineStatus.PowerRestored.getEventId()));
	    }
	}
    }
}
