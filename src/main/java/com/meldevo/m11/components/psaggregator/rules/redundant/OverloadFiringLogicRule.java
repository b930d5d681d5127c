/*
 * Fires Overload when more than one power source reports an overload, first clearing a previously
 * reported OverloadSolved. OverloadSolvedFiringLogicRule handles the reverse case. The two rules
 * share the last reported overload state: 2 follows Overload and 1 follows OverloadSolved.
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

public class OverloadFiringLogicRule extends PSAggregatorRule implements IRule
{
	private static final String kOverloadMsg =
			"OverloadFlexEvent";
	private static final ObjectId kOverloadOid =
			UtilityLineStatus.Overload.getObjectId();

	private static final ObjectId kOverloadSolvedOid =
			UtilityLineStatus.OverloadSolved.getObjectId();

	private static final Logger logger = LogManager.getLogger(OverloadFiringLogicRule.class);

	public void calculate()
	 {
		//If more than one PS reports an overload event, fire overload event.
		int count = AggregatorState.find_matches(theState.getOverload(), true);

		// State 2 means Overload has already gone out, so the event fires once each time the count
		// rises above one source. For example, count 2 with state 1 clears OverloadSolved, fires
		// Overload and stores 2.
		if (count > 1 &&
			theState.getLastReportedOverloadState() != 2)
		{
			logger.info("OverloadFiringLogicRule.calculate(): " +
							   "firing Overload event ");
			// Any state other than 1 skips this clearing step and goes straight to firing.
			if (theState.getLastReportedOverloadState() == 1)
			{
				//Overload Solved state. Need to reset the state.
				theManager.dispatchEvent(new Event(kOverloadSolvedOid, false));
			}

			theManager.dispatchEvent(new DetailedEvent(kOverloadOid,
					true,
					new EventMessageFormatter(kOverloadMsg),
					false, UtilityLineStatus.Overload.getEventId()));
			theState.setLastReportedOverloadState(2);
		}
	 }

}
