/*
 * Periodically decides whether the parallel group as a whole is overloaded and, if so, dispatches
 * one Overload event. It counts units that report overload while their status is OK, and compares
 * that count with the spare units beyond those the load requires. The last reported overload state
 * in the shared aggregator state keeps the event from repeating: this rule moves it to 2, and
 * OverloadSolvedFiringLogicRule moves it back to 1.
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
 * event logic for overload
 */
public class OverloadFiringLogicRule extends PSAggregatorRule
                                            implements IRule {

	private static final ObjectId kOverloadOid = UtilityLineStatus.Overload.getObjectId();
	private static final ObjectId kOverloadSolvedOid = UtilityLineStatus.OverloadSolved.getObjectId();
	private static final String kOverloadMsg = "OverloadFlexEvent";
	private static final Logger logger = LogManager.getLogger(OverloadFiringLogicRule.class);
	
	/**
	 * Overload event logic
	 */
	public OverloadFiringLogicRule() {
		super();
	}
	
	/**
	 * This method is called periodically and fires an event
	 * if it's time to do so based on the evaluation of the
	 * state information.
	 */
	public void calculate() {

		boolean[] statusOK = theState.getStatusOK();
		// Only units whose status is OK count, so an overload flag from a unit in a bad state
		// cannot trigger the group event.
		boolean[] overload_and_comm = AggregatorState.and(theState.getOverload(),statusOK);

		int num_power_required = theState.getUnitsRequiredForLoad();

		// Spares are OK units minus units needed. For example, 4 OK units with 3 required leave 1
		// spare, so two overloaded OK units fire the event.
		int num_possible_tolerable_failures = AggregatorState.find_matches(statusOK,true) - num_power_required;

		// Clamped at zero so that when fewer units are OK than the load requires, any single
		// overloaded OK unit is enough to fire.
		if (num_possible_tolerable_failures < 0) {
			num_possible_tolerable_failures = 0;
		}

		logger.info("overload_and_comm:" + AggregatorState.toString(overload_and_comm));		
		if ((AggregatorState.find_matches(overload_and_comm, true)) > (num_possible_tolerable_failures) && (theState.getLastReportedOverloadState() != 2)){
		    logger.info("OverloadFiringLogicRule.calculate(): firing Overload event ");
		    
		    // Clear a reported OverloadSolved event before fire Overload.
		    if (theState.getLastReportedOverloadState() == 1) {
		        // State 1 means OverloadSolved was the last event reported, so it is cleared first
		        // and the two events are never active together.
		        theManager.dispatchEvent(new Event(kOverloadSolvedOid, false));
            }
		    
            theManager.dispatchEvent(new DetailedEvent(
	            kOverloadOid,
	            true,
                new EventMessageFormatter(kOverloadMsg),
                false,
                UtilityLineStatus.Overload.getEventId()));
            
            // Recording 2 blocks further Overload firings until the OverloadSolved rule resets the
            // state to 1.
            theState.setLastReportedOverloadState(2);
		
		}
	}
}
