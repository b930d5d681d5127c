/*
 * Raises and clears group-wide turn-off reports from two sets of shared per-source flags,
 * turn-off-initiated and powered-off. calculate tests each set twice: it fires when more than one
 * source holds the flag and the matching last-reported state is 0, and it resets that state once
 * no source holds it. A count of exactly one matches neither test, so the reported state holds as
 * it was.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TurnOffInitiatedFiringLogicRule extends PSAggregatorRule implements
		IRule {
    private static final Logger logger = LogManager.getLogger(TurnOffInitiatedFiringLogicRule.class);

    private static final ObjectId kTurnOffInitiatedOid = ShutdownEvents.PowerSourceTurnOffInitiated
	    .getObjectId();

    private static final String kPowerSourceTurnOffInitiatedMsg = "PowerSourceTurnOffInitiatedFlexEvent";
    private static final String kPowerSourceTurnOffMsg = "PowerSourceTurnOffFlexEvent";

    public void calculate() {
		boolean[] upsTurnOffInitiated = theState.getUpsTurnOffInitiated();
		boolean[] powerOff = theState.getPowerOff();


		// At least two sources are needed; a count of 1 fails both this test and the < 1 test
		// below.
		if (AggregatorState.find_matches(upsTurnOffInitiated, true) > 1) {

			if (theState.getLastReportedUpsTurnOffState() == 0) {
				logger.info("firing TurnOffInitiated event ");

				EventMessageFormatter turnOffInitiatedMsg = new EventMessageFormatter(kPowerSourceTurnOffInitiatedMsg);
				theManager.dispatchEvent( new Event(kTurnOffInitiatedOid, true, turnOffInitiatedMsg) );
				// State 1 blocks refiring until every source drops its turn-off-initiated flag.
				theState.setLastReportedUpsTurnOffState(1);
			}
		}

		// Only a count of 0 resets the state; no clearing event is dispatched here.
		if (AggregatorState.find_matches(upsTurnOffInitiated, true) < 1) {
			if (theState.getLastReportedUpsTurnOffState() == 1) {
				logger.info("Clear TurnOffInitiated state");
				//clear turn off initiated state
				theState.setLastReportedUpsTurnOffState(0);
			}
		}

		if (AggregatorState.find_matches(powerOff, true) > 1) {
			if (theState.getLastReportedPowerOffState() == 0) {
				logger.info("firing TurnOff event ");
				EventMessageFormatter powerOffMsg = new EventMessageFormatter(kPowerSourceTurnOffMsg);
				// The powered-off case reuses the turn-off-initiated event id with a different
				// message, and state 2 is what PowerRestoredFiringLogicRule checks before clearing
				// that event.
				theManager.dispatchEvent(new Event(kTurnOffInitiatedOid, true, powerOffMsg));
				theState.setLastReportedPowerOffState(2);
			}
		}

		// This branch acts only on state 2; PowerRestoredFiringLogicRule may already have set the
		// state to 1 when one or zero sources are powered off.
		if (AggregatorState.find_matches(powerOff, true) < 1) {
			if (theState.getLastReportedPowerOffState() == 2) {
				logger.info("Clear PowerOffInitiated state");
				//clear power off state
				theState.setLastReportedPowerOffState(0);

			}
		}

    }
}
