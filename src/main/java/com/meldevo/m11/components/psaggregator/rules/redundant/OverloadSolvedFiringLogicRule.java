/*
 * Fires OverloadSolved once the number of overloaded sources falls to one or none after Overload
 * was reported. It dispatches Overload as inactive first. It then stores state 1, which
 * OverloadFiringLogicRule later uses to clear OverloadSolved.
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

public class OverloadSolvedFiringLogicRule extends PSAggregatorRule implements IRule
{
	private static final String kOverloadSolvedMsg =
			"OverloadSolvedFlexEvent";
	private static final ObjectId kOverloadSolvedOid =
			UtilityLineStatus.OverloadSolved.getObjectId();

	private static final ObjectId kOverloadOid =
			UtilityLineStatus.Overload.getObjectId();

	private static final Logger logger = LogManager.getLogger(OverloadSolvedFiringLogicRule.class);

	public void calculate()
	 {
		//If at most one PS reports overload, and the previous state was overload
		//fire the overload solved event.

		int count = AggregatorState.find_matches(theState.getOverload(), true);

		// Requiring state 2 means OverloadSolved fires only after Overload was reported. For
		// example, count 1 with state 2 fires, and state 1 then blocks repeats until Overload
		// fires again.
		if (count<=1 &&
			theState.getLastReportedOverloadState() == 2)
		{
			logger.info("OverloadSolvedFiringLogicRule.calculate(): " +
							   "firing OverloadSolved event ");

			// Clearing Overload before raising OverloadSolved keeps the two from being active at
			// once.
			theManager.dispatchEvent(new Event(kOverloadOid, false));

			theManager.dispatchEvent(new DetailedEvent(kOverloadSolvedOid,
					true,
					new EventMessageFormatter(kOverloadSolvedMsg),
					true, UtilityLineStatus.OverloadSolved.getEventId()));
			theState.setLastReportedOverloadState(1);
		}
	 }

}
