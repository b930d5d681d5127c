/*
 * Withdraws the aggregate battery-disconnected condition and raises battery-reconnected once few
 * enough power supplies remain flagged disconnected. It acts only after the disconnected firing
 * rule has recorded 2 as the last-reported state, and it records 1 itself, so each rule fires once
 * per transition. Both setters must be called before calculate.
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

public class BatteryReconnectedFiringLogicRule implements IRule {

	private static final ObjectId kBatteryDisconnectedOid = Battery.BatteryDisconnected.getObjectId();
	private static final String kBatteryReconnectedMsg = "BatteryReconnectedFlexEvent";
	private static final ObjectId kBatteryReconnectedOid = Battery.BatteryReconnected.getObjectId();
	
	private static final Logger logger = Logger.getLogger( BatteryReconnectedFiringLogicRule.class );
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	/**
	 * The 1-or-less test is the exact complement of the disconnected rule's 2-or-more test.
	 * Example: last report 2 and find_matches gives 1, so disconnected is dispatched inactive,
	 * reconnected active, and state becomes 1. The next call with the same flags fails the == 2
	 * check. A last-reported value other than 2 never fires here.
	 */
	public void calculate() {
		// Disconnected state 2: disconnected was reported; 1: reconnected was reported.
		if( AggregatorState.find_matches( theState.getBatteryDisconnected(), true )<=1 && 
		    theState.getLastReportedBatteryDisconnectedState() == 2 ) {
		
			logger.info("BatteryReconnectedFiringLogicRule.calculate(): firing BatteryReconnected event ");
			theManager.dispatchEvent( new Event( kBatteryDisconnectedOid, false ));
			theManager.dispatchEvent( new Event( kBatteryReconnectedOid, true, new EventMessageFormatter( kBatteryReconnectedMsg ) ));
			theState.setLastReportedBatteryDisconnectedState(1);
		}		
	}

	public void setAggregatorState(AggregatorState state) {
		theState = state;
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
		theManager = manager;
	}

}
