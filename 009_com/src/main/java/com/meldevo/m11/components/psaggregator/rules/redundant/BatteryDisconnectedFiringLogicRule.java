/*
 * Raises the aggregate battery-disconnected event once enough power supplies are flagged
 * disconnected in the shared AggregatorState. The disconnected and reconnected input rules write
 * those per-supply flags. This rule shares the last-reported disconnected state with the
 * reconnected firing rule, so the two alternate and neither fires twice in a row.
 * setAggregatorState and setEventAggregatorRuleManager must both be called before calculate.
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

public class BatteryDisconnectedFiringLogicRule implements IRule {
	private static final String kBatteryDisconnectedMsg = "BatteryDisconnectedFlexEvent";
	private static final ObjectId kBatteryDisconnectedOid = Battery.BatteryDisconnected.getObjectId();
	private static final ObjectId kBatteryReconnectedOid = Battery.BatteryReconnected.getObjectId();
	
	private static final Logger logger = Logger.getLogger( BatteryDisconnectedFiringLogicRule.class );
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	/**
	 * Fires only when find_matches over the disconnected flags gives 2 or more and 2 is not
	 * already the last report. Example: last report 1 and find_matches gives 2, so the reconnected
	 * event is withdrawn (inactive), disconnected is dispatched active and state becomes 2. A
	 * second call with the same flags then fails the != 2 test. Any last-reported value other than
	 * 1 skips the withdrawal.
	 */
	public void calculate() {
		// Disconnected state 2: disconnected was reported; 1: reconnected was reported.
		if( 2<=AggregatorState.find_matches( theState.getBatteryDisconnected(), true ) && 
		    theState.getLastReportedBatteryDisconnectedState() != 2 ) {
			logger.info("BatteryDisconnectedFiringLogicRule.calculate(): firing BatteryDisconnected event ");
			if(theState.getLastReportedBatteryDisconnectedState() == 1) {
				theManager.dispatchEvent( new Event( kBatteryReconnectedOid, false ) );
			}
			theManager.dispatchEvent(new Event( kBatteryDisconnectedOid, true, new EventMessageFormatter( kBatteryDisconnectedMsg ) ));
			theState.setLastReportedBatteryDisconnectedState(2);
		}
	}

	public void setAggregatorState(AggregatorState state) {
		theState = state;
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
		theManager = manager;
	}

}
