/*
 * Raises the group-wide power-failed event once more than one power source reports running on
 * battery. calculate reads the shared on-battery flags and the last-reported battery state
 * inherited from PSAggregatorRule, and dispatches events through theManager. It then records state
 * 2 so later calls stay quiet until PowerRestoredFiringLogicRule lowers that state again.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerFailedFiringLogicRule extends PSAggregatorRule implements
        IRule {
    private static final Logger logger = LogManager.getLogger(PowerFailedFiringLogicRule.class);

    private static final ObjectId kPowerFailedOid = UtilityLineStatus.PowerFailed
	    .getObjectId();
    private static final ObjectId kPowerRestoredOid = UtilityLineStatus.PowerRestored
    	    .getObjectId();
    private static final String kOnBatteryMsg = "PowerFailedFlexEvent";

    public void calculate() {


	// More than one match is required: with two sources on battery find_matches returns 2 and the
	// rule proceeds, while a single source on battery falls to SinglePowerFailedFiringLogicRule
	// instead.
	if (AggregatorState.find_matches(theState.getOnBattery(), true) > 1) {

	    // States 0 and 1 mean the failure has not been reported yet; state 2 means it already was,
	    // so the event fires once per outage.
	    if ((theState.getLastReportedBatteryState() == 1)
			    ||
			    (theState.getLastReportedBatteryState() == 0)) {

		logger.info("PowerFailedFiringLogicRule.calculate(): firing PowerFailed event ");

		// State 1 is set just after PowerRestored is dispatched, so that active restore is
		// withdrawn before the new failure is announced.
		if (theState.getLastReportedBatteryState() == 1)
		    //Cancel power restored event
		    theManager.dispatchEvent(new Event(kPowerRestoredOid, false));

		//send power failed event
		EventMessageFormatter powerFailedMsg = new EventMessageFormatter(kOnBatteryMsg);
		theManager.dispatchEvent(new DetailedEvent(kPowerFailedOid, true,
		                powerFailedMsg, false, UtilityLineStatus.PowerFailed.getEventId()));

		// PowerRestoredFiringLogicRule moves this back to 1 once at most one source remains on
		// battery.
		theState.setLastReportedBatteryState(2);
	    }
	}
    }
}
