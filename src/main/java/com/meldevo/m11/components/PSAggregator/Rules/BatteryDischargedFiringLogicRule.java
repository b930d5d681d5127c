/*
 * Raises BatteryDischarged when too few units can carry the load and theState.any finds a unit set
 * in the array combined from the discharge, net and comm flags. It fires only from discharge state
 * 0 or 1, and only while the last battery state is not 2. It first clears BatteryChargeInRange if
 * that was the last report, then stores 2, so it stays quiet until
 * BatteryChargeInRangeFiringLogicRule resets the state to 1. theState and theManager must be set
 * before calculate.
 */
package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;

public class BatteryDischargedFiringLogicRule implements IRule {

	private static final String kBatteryDischargedMsg = "BatteryDischargedFlexEvent"; 
	private static final ObjectId kBatteryChargeInRangeOid = BatteryChargeInRange.kOid;
	private static final ObjectId kBatteryDischargedOid    = BatteryDischarged.kOid;
	
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	public BatteryDischargedFiringLogicRule() {
	}

	public void calculate() {
		int    safeUnitCnt = theState.getUnitsRequiredForLoad();
		boolean []avl      = theState.getAvailableToPowerLoad();
		boolean []disch    = theState.getDischarged();
		boolean []pwrLost  = theState.getCommEstablished();
		boolean []netLost  = theState.getNetCommEstablished();
		
		// Counts units that are available and not discharged. With safeUnitCnt 3 and two such
		// units, 3 > 2 passes the first test.
		int actualCnt=0;
		
		for(int ii=0; ii<avl.length; ii++) {
			if(avl[ii] && !disch[ii] ) {
				actualCnt++;
			}
		}
		
		boolean []deactivated = theState.and(theState.and(disch, netLost), pwrLost);
		
		if( (safeUnitCnt > actualCnt) && (theState.any(deactivated, true)) ) {
			if( (theState.getLastReportedDischargeState() == 0) || 
				(theState.getLastReportedDischargeState() == 1)) {
				
				// A last battery state of 2 holds the event back entirely and leaves the discharge
				// state unchanged, so a later call can still fire.
				if(theState.getLastReportedBatteryState() != 2) {
				
					DEBUG.Trace(
							"BatteryDischargedFiringLogicRule.calculate(): firing BatteryDischarged event ");

					// 1: charge in range was reported last
					if( theState.getLastReportedDischargeState() == 1) {
						theManager.dispatchEvent(new Event(kBatteryChargeInRangeOid, false));
					}
					theManager.dispatchEvent(
						new Event(
							kBatteryDischargedOid, 
							true, 
							new EventMessageFormatter(
								kBatteryDischargedMsg)
							)
						);
				
					theState.setLastReportedDischargeState(2);
				}
			}
		}
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager t) {
		theManager = t;
	}

	public void setAggregatorState(AggregatorState t) {
		theState = t;
	}

}
