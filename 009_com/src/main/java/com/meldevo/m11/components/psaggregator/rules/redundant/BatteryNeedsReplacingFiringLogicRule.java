/*
 * Raises the aggregate battery-needs-replacing event once enough power supplies are flagged as
 * needing a new battery in the shared AggregatorState. The needs-replacing and replaced input
 * rules write those per-supply flags. This rule shares the last-reported needs-replacing state
 * with the replaced firing rule, so the two alternate and neither repeats. Both setters must run
 * before calculate.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import org.apache.log4j.Logger;

public class BatteryNeedsReplacingFiringLogicRule implements IRule {

	private static final String kBatteryNeedsReplacingMsg = "BatteryNeedsReplacingFlexEvent";
	private static final ObjectId kBatteryNeedsReplacingOid = Battery.BatteryNeedsReplacing.getObjectId();
	private static final ObjectId kBatteryReplacedOid = Battery.BatteryReplaced.getObjectId();
	
	private static final Logger logger = Logger.getLogger( BatteryNeedsReplacingFiringLogicRule.class );
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	/**
	 * Fires only when find_matches over the needs-replacing flags gives 2 or more and 2 is not
	 * already the last report. Example: last report 1 and find_matches gives 3, so BatteryReplaced
	 * is withdrawn (inactive), BatteryNeedsReplacing is dispatched active and state becomes 2.
	 * Repeating calls then do nothing until the replaced rule sets 1. Any other prior value skips
	 * the withdrawal.
	 */
	public void calculate() {
		// Needs-replacing state 2: needs replacing was reported; 1: replaced was reported.
		if( 2<=AggregatorState.find_matches( theState.getBatteryNeedsReplacing(), true ) && 
		    theState.getLastReportedBatteryNeedsReplacingState() != 2 ) {
			logger.info("BatteryNeedsReplacingFiringLogicRule.calculate(): firing BatteryNeedsReplacing event ");
			if(theState.getLastReportedBatteryNeedsReplacingState() == 1) {
				theManager.dispatchEvent( new Event( kBatteryReplacedOid, false ) );
			}
			theManager.dispatchEvent(new Event( kBatteryNeedsReplacingOid, true, new EventMessageFormatter( kBatteryNeedsReplacingMsg ) ));
			theState.setLastReportedBatteryNeedsReplacingState(2);
		}
	}

	public void setAggregatorState(AggregatorState state) {
		theState = state;
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
		theManager = manager;
	}

}
