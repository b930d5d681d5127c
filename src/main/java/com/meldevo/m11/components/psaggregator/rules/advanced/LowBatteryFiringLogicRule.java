/*
 * Raises the group LowBattery event when more sources report low battery than theState's redundant
 * UPS count. The last reported state gates firing: 0 or 2 fire and set it to 1, while 1 suppresses
 * repeats. When the count is at or below that threshold, nothing is dispatched and the state is
 * left unchanged.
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

public class LowBatteryFiringLogicRule extends PSAggregatorRule implements IRule {
	private static final Logger logger = LogManager.getLogger(LowBatteryFiringLogicRule.class);

	private static final String kLowBatteryMsg = "LowBatteryFlexEvent";
	private static final ObjectId kLowBatteryOid = Battery.LowBattery.getObjectId();
	private static final ObjectId kReturnFromLowBatteryOid = Battery.ReturnFromLowBattery.getObjectId();

	public LowBatteryFiringLogicRule() {

	}

	public void calculate() {
		if (AggregatorState.find_matches(theState.getLowBattery(), true) > theState.getTotalRedundantUps()) {
			if ((theState.getLastReportedLowBatteryState() == 0)
					|| (theState.getLastReportedLowBatteryState() == 2)) {
				logger.debug("LowBatteryFiringLogicRule.calculate(): firing LowBattery event ");
				// From state 2, ReturnFromLowBattery is first sent inactive so that it does not
				// stay active alongside LowBattery.
				if (theState.getLastReportedLowBatteryState() == 2) {
					theManager.dispatchEvent(new AdvancedGroupEvent(kReturnFromLowBatteryOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
				}
				// Uses the constructor without an info flag or event ID, unlike the other firing
				// rules here.
				theManager.dispatchEvent(new AdvancedGroupEvent(kLowBatteryOid, true, new EventMessageFormatter(kLowBatteryMsg), 
						theState.getAggregatorIdx(),theState.getAdvancedGroupName()));
				theState.setLastReportedLowBatteryState(1);
			}
		}
	}
}
