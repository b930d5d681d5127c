/*
 * Reports that a group has come back from low battery. calculate reads the shared per-unit
 * low-battery flags and the last reported state. When few enough units are still low and the group
 * was last reported low, it sends two group events and records that the return was reported.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReturnFromLowBatteryFiringLogicRule
	extends PSAggregatorRule
	implements IRule 
{
	private static final String kReturnFromLowBatteryMsg = "ReturnFromLowBatteryFlexEvent";
	/**
	 * This id is used here only to send the inactive (false) event that ends a reported low
	 * battery.
	 */
	private static final ObjectId kLowBatteryOid
			= Battery.LowBattery.getObjectId();
	private static final ObjectId kReturnFromLowBatteryOid
			= Battery.ReturnFromLowBattery.getObjectId();
	
	final private static Logger logger = LogManager.getLogger(ReturnFromLowBatteryFiringLogicRule.class);
	
	public ReturnFromLowBatteryFiringLogicRule()
	{

	}

	/**
	 * Uses the same redundancy test as the other firing rules: low-battery count at most the
	 * redundant count.
	 */
	public void calculate() {
		// With flags {true, false, true} and 2 redundant units the count is 2, and 2 ≤ 2 allows
		// firing; with 1 redundant unit it does not fire.
		boolean[] low_battery = theState.getLowBattery();
		
		// Fires only from state 1; state 2 means return was already reported.
		if (AggregatorState.find_matches(low_battery, true) <= theState.getTotalRedundantUps() && theState.getLastReportedLowBatteryState() == 1) {
			logger.debug("ReturnFromLowBatteryFiringLogicRule.calculate(): firing LowBattery event ");
			// Clears LowBattery before raising ReturnFromLowBattery.
			theManager.dispatchEvent(new AdvancedGroupEvent(kLowBatteryOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
			theManager.dispatchEvent(new AdvancedGroupEvent(kReturnFromLowBatteryOid, 
									true, 
									new EventMessageFormatter(kReturnFromLowBatteryMsg), theState.getAggregatorIdx(), theState.getAdvancedGroupName()));			
			// Later calls then skip dispatching until the state is 1 again.
			theState.setLastReportedLowBatteryState(2);
		} 
	}	
}
