/*
 * Announces that the group has returned from low battery. When at most one source still reports
 * low battery and low battery had been reported, it withdraws LowBattery, dispatches
 * ReturnFromLowBattery and moves the shared last-reported low-battery state to 2.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReturnFromLowBatteryFiringLogicRule extends PSAggregatorRule
	implements IRule {
    private static final Logger logger = LogManager.getLogger(ReturnFromLowBatteryFiringLogicRule.class);

    private static final ObjectId kLowBatteryOid = Battery.LowBattery
	    .getObjectId();
    private static final ObjectId kReturnFromLowBatteryOid = Battery.ReturnFromLowBattery
	    .getObjectId();
    private static final String kReturnFromLowBatteryMsg = "ReturnFromLowBatteryFlexEvent";

    public ReturnFromLowBatteryFiringLogicRule() {
	super();
    }

    public void calculate() {
	// A count of 0 or 1 counts as recovered; for example, two low sources with one recovering
	// gives 1 and passes.
	if (AggregatorState.find_matches(theState.getLowBattery(), true) <= 1) {
	    // PowerRestoredFiringLogicRule resets this same state from 1 to 0 under the same count
	    // test, so if that rule has run first in the same pass, this event is not dispatched.
	    if (theState.getLastReportedLowBatteryState() == 1) {
		logger
			.debug("ReturnFromLowBatteryFiringLogicRule.calculate(): firing LowBattery event ");

		theManager.dispatchEvent(new Event(kLowBatteryOid, false));

		EventMessageFormatter returnLowBatteryMsg = new EventMessageFormatter(kReturnFromLowBatteryMsg);
		theManager.dispatchEvent(new DetailedEvent(kReturnFromLowBatteryOid, true,
			returnLowBatteryMsg, true));

		// State 2 stops the event from firing again on later calls.
		theState.setLastReportedLowBatteryState(2);
	    }
	}
    }
}
