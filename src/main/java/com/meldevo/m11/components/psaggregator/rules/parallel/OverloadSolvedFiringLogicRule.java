/*
 * Periodically decides whether a reported group overload has ended and, if so, replaces the active
 * Overload event with an OverloadSolved event. It uses the same count as OverloadFiringLogicRule:
 * overloaded units whose status is OK, set against the spares beyond the units the load requires.
 * It fires only when that count has dropped to the spare count or below. It acts only while the
 * shared last reported overload state is 2, which the overload rule sets, and it moves that state
 * to 1 so the solved event is sent once per overload.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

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

/**
 * event logic for OverloadSolved
 */
public class OverloadSolvedFiringLogicRule extends PSAggregatorRule
                                                  implements IRule {

	private static final ObjectId kOverloadOid = UtilityLineStatus.Overload.getObjectId();
	private static final ObjectId kOverloadSolvedOid = UtilityLineStatus.OverloadSolved.getObjectId();
	private static final String kOverloadSolvedMsg = "OverloadSolvedFlexEvent";
	private static final Logger logger = LogManager.getLogger(OverloadSolvedFiringLogicRule.class);

	/**
	 * OverloadSolved event logic
	 */
	public OverloadSolvedFiringLogicRule() {
		super();
	}
	
	/**
	 * This method is called periodically and fires an event
	 * if it's time to do so based on the evaluation of the
	 * state information.
	 */
	public void calculate() {

		boolean[] statusOK = theState.getStatusOK();

		// Units whose status is not OK are left out, so their overload flags neither keep nor end
		// the group overload.
		boolean[] overload_and_comm = AggregatorState.and(theState.getOverload(),statusOK);

		int num_power_required = theState.getUnitsRequiredForLoad();

		int num_possible_tolerable_failures = AggregatorState.find_matches(statusOK,true) - num_power_required;

		// With the clamp at zero, the event fires only once no OK unit remains overloaded.
		if (num_possible_tolerable_failures < 0) {
			num_possible_tolerable_failures = 0;
		}

		logger.info("calculate: required:"  + num_power_required);
		logger.info("calculate: spares:" + num_possible_tolerable_failures);
		logger.info("calculate: status_ok" + AggregatorState.toString(statusOK));		
		logger.info("calculate: overload_and_comm" + AggregatorState.toString(overload_and_comm));		
		logger.info("calculate: overload" + AggregatorState.toString(theState.getOverload()));		
		// Uses <= where the Overload rule uses >, so the two conditions never hold together. For
		// example, with 4 OK units, 3 required and 1 spare, one overloaded unit clears the
		// overload and two fire Overload again.
		if ((AggregatorState.find_matches(overload_and_comm, true) <= (num_possible_tolerable_failures)) && (theState.getLastReportedOverloadState() == 2)) {
		
            logger.info("OverloadSolvedFiringLogicRule.calculate(): firing OverloadSolved event ");
        
            // Clear  Overload event before fire OverloadSolved
            theManager.dispatchEvent(new Event(kOverloadOid, false));
			
            // Overload is cleared just before this dispatch so it is not left active beside
            // OverloadSolved.
            theManager.dispatchEvent(new DetailedEvent(
			    kOverloadSolvedOid,
			    true,
		        new EventMessageFormatter(kOverloadSolvedMsg),
		        true,
                UtilityLineStatus.OverloadSolved.getEventId()));
		    
		        // State 1 lets the Overload rule clear OverloadSolved when a new overload starts,
		        // and keeps this rule idle until state 2 returns.
		        theState.setLastReportedOverloadState(1);
		        
		}
	}
}
