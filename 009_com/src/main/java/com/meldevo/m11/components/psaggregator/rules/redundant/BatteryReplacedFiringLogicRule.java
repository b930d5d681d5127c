/*
 * Withdraws the aggregate battery-needs-replacing condition and raises battery-replaced once few
 * enough power supplies are still flagged. It acts only after the needs-replacing firing rule has
 * recorded 2 as the last-reported state, and it records 1 itself, so the pair alternates. Both
 * setters must run before calculate.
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

public class BatteryReplacedFiringLogicRule implements IRule {

	public static final Logger logger = Logger.getLogger( BatteryReplacedFiringLogicRule.class );
	private static final ObjectId kBatteryNeedsReplacingOid = Battery.BatteryNeedsReplacing.getObjectId();
	private static final String kBatteryReplacedMsg = "BatteryReplacedFlexEvent";
	private static final ObjectId kBatteryReplacedOid = Battery.BatteryReplaced.getObjectId();
	
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	/**
	 * Example: last report 2 and find_matches gives 0 or 1, so BatteryNeedsReplacing is dispatched
	 * inactive, BatteryReplaced active, and state becomes 1. Repeat calls with unchanged flags
	 * fail the == 2 check. A 2-or-more result is left to the needs-replacing rule.
	 */
	public void calculate() {
		// Needs-replacing state 2: needs replacing was reported; 1: replaced was reported.
		if( AggregatorState.find_matches( theState.getBatteryNeedsReplacing(), true )<=1 && 
		    theState.getLastReportedBatteryNeedsReplacingState() == 2 ) {
		
			logger.info("BatteryReplacedFiringLogicRule.calculate(): firing BatteryReplaced event ");
			theManager.dispatchEvent( new Event( kBatteryNeedsReplacingOid, false ));
			theManager.dispatchEvent( new Event( kBatteryReplacedOid, true, new EventMessageFormatter( kBatteryReplacedMsg ) ));
			theState.setLastReportedBatteryNeedsReplacingState(1);
		}		
	}

	public void setAggregatorState(AggregatorState state) {
		theState = state;
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
		theManager = manager;
	}

}
