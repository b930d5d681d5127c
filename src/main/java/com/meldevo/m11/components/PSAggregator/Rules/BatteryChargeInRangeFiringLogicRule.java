/*
 * Raises BatteryChargeInRange and clears BatteryDischarged when enough units can carry the load
 * again after a discharged report. calculate reads per-unit arrays and the last reported discharge
 * state from the AggregatorState it was given. After firing it stores 1, so later calls stay
 * silent until the state is set back to 2, as BatteryDischargedFiringLogicRule does. Both setters
 * must run before calculate, which dereferences theState and theManager.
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

public class BatteryChargeInRangeFiringLogicRule implements IRule {

	private static final String kBatteryChargeInRangeMsg = "BatteryChargeInRangeFlexEvent"; 
	private static final ObjectId kBatteryChargeInRangeOid = BatteryChargeInRange.kOid;
	private static final ObjectId kBatteryDischargedOid    = BatteryDischarged.kOid;
	
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	public BatteryChargeInRangeFiringLogicRule() {
	}

	public void calculate() {
		int    safeUnitCnt = theState.getUnitsRequiredForLoad();
		boolean []avl      = theState.getAvailableToPowerLoad();
		boolean []disch    = theState.getDischarged();
		boolean []pwrLost  = theState.getCommEstablished();
		boolean []netLost  = theState.getNetCommEstablished();
		
		// Counts units that are available and not discharged; disch must be at least as long as
		// avl. For example, avl {true,true,false} with disch {false,true,false} gives a count of
		// 1.
		int actualCnt=0;
		
		for(int ii=0; ii<avl.length; ii++) {
			if(avl[ii] && !disch[ii] ) {
				actualCnt++;
			}
		}
		
		boolean []deactivated = theState.and(theState.and(disch, netLost), pwrLost);
		
		// Firing is allowed either when there are enough healthy units or when theState.all
		// reports nothing set in the combined array.
		if( (safeUnitCnt <= actualCnt) || (theState.all(deactivated, false)) ) {
			// 2: discharged was reported last
			if( theState.getLastReportedDischargeState() == 2) {
				DEBUG.Trace(
					"BatteryChargeInRangeFiringLogicRule.calculate(): firing BatteryChargeInRange event ");

				theManager.dispatchEvent(new Event(kBatteryDischargedOid, false));
				theManager.dispatchEvent(
					new Event(
						kBatteryChargeInRangeOid, 
						true, 
						new EventMessageFormatter(
							kBatteryChargeInRangeMsg)
						)
					);
				theState.setLastReportedDischargeState(1);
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
