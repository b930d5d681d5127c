/*
 * Keeps the LowBattery event in step with the shared AggregatorState. It uses the last reported
 * low-battery state as a 0/1 latch, so each calculate call dispatches at most one event, and only
 * when the latch changes. theState and theManager must be set first.
 */
package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;

/**
 * Fires LowBattery when fewer units than required are available without low battery and at
 * least one unit reports low battery, and clears it when that no longer holds.
 */
public class LowBatteryFiringLogicRule implements IRule {

	private static final String kLowBatteryMsg = "LowBatteryFlexEvent"; 
	private static final ObjectId kLowBatteryOid = LowBattery.kOid;
	
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;
	
	public LowBatteryFiringLogicRule() {
	}

	public void calculate() {
		int    safeUnitCnt = theState.getUnitsRequiredForLoad();
		boolean []avl      = theState.getAvailableToPowerLoad();
		boolean []lowBatt  = theState.getLowBattery();
		
		// Counts units that are available without low battery; lowBatt must be at least as long as
		// avl. With safeUnitCnt 2, avl {true,true} and lowBatt {true,false}, the count is 1 and
		// the first branch is taken.
		int actualCnt=0;
		
		for(int ii=0; ii<avl.length; ii++) {
			if(avl[ii] && !lowBatt[ii] ) {
				actualCnt++;
			}
		}
		
		if( (safeUnitCnt > actualCnt) && (theState.any(lowBatt, true)) ) {
			// fires only once, while nothing has been reported yet
			if( theState.getLastReportedLowBatteryState() == 0 ) {
				DEBUG.Trace(
					"LowBatteryFiringLogicRule.calculate(): firing LowBattery event ");

				theManager.dispatchEvent(
					new Event(
						kLowBatteryOid, 
						true, 
						new EventMessageFormatter(
							kLowBatteryMsg)
						)
					);
			
				theState.setLastReportedLowBatteryState(1);
			}		
		} else if( theState.getLastReportedLowBatteryState() == 1 ) {
			DEBUG.Trace(
				"LowBatteryFiringLogicRule.calculate(): clearing LowBattery event ");
			theManager.dispatchEvent(new Event(kLowBatteryOid, false));
			// Resetting to 0 lets a later drop in healthy units raise the event again.
			theState.setLastReportedLowBatteryState(0);
		}
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager t) {
		theManager = t;
	}

	public void setAggregatorState(AggregatorState t) {
		theState = t;
	}

}
