/*
 * Raises UPSOutletTurnOffInitiated when more than one power source has initiated an outlet
 * turn-off. It clears the event when that count drops to one or none. The last reported state (0
 * or 1) makes each transition dispatch only once.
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

public class OutletTurnOffInitiatedFiringLogicRule extends PSAggregatorRule implements IRule
{
	private static final String kOutletTurnOffInitiatedMsg =
			"OutletTurnOffInitiatedFlexEvent";

	private static final ObjectId kOutletTurnOffInitiatedOid =
			ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId();

	private static final Logger logger = LogManager.getLogger(OutletTurnOffInitiatedFiringLogicRule.class);

	public void calculate()
	{
		boolean[] outletTurnOffInitiated = theState.getOutletTurnOffInitiated();
		// Example: with two flags true and last state 0, the event fires and the state becomes 1.
		// Later passes with the same flags do nothing.
		if (
				//more than one PS initiated a turn off => Fire
				(AggregatorState.find_matches(outletTurnOffInitiated, true) > 1) &&
				theState.getLastReportedOutletTurnOffState() == 0
			)
		{	logger.info("firing OutletTurnOffInitiated event ");
			theManager.dispatchEvent(
					new Event(kOutletTurnOffInitiatedOid, true,
			   			new EventMessageFormatter(kOutletTurnOffInitiatedMsg)));
			theState.setLastReportedOutletTurnOffState(1);
		}
		// Both tests run in the same pass. The first sets 1 only when the count is above one, so
		// the second cannot undo it in the same call.
		if (
				(AggregatorState.find_matches(outletTurnOffInitiated, true) <= 1) &&
				(theState.getLastReportedOutletTurnOffState() == 1)
		)
		{
			logger.info("Clear OutletTurnOffInitiated state");
			theManager.dispatchEvent(new Event(kOutletTurnOffInitiatedOid, false));
			theState.setLastReportedOutletTurnOffState(0);
		}
	}

}
