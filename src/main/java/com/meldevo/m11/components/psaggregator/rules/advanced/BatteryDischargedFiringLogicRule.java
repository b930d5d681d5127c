/*
 * Fires the move of a group into the discharged state. calculate acts only when the discharged
 * count exceeds the redundant UPS total and the last reported state is 0 (nothing yet) or 1
 * (charge in range). An active charge-in-range event is cleared first. Then the discharged event
 * is raised and state 2 is recorded, which the charge-in-range rule checks before reversing it.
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

public class BatteryDischargedFiringLogicRule extends PSAggregatorRule implements IRule {

	private static final Logger logger = LogManager.getLogger(BatteryDischargedFiringLogicRule.class);
	private static final String kBatteryDischargedMsg = "BatteryDischargedFlexEvent";
	private static final ObjectId kBatteryChargeInRangeOid = Battery.BatteryChargeInRange.getObjectId();
	private static final ObjectId kBatteryDischargedOid = Battery.BatteryDischarged.getObjectId();

	/**
	 * This method performs all the required calculations and decides whether
	 * to fire (or refire) an event or not.
	 */
	public void calculate() {

		// With a total of 1, a value of 2 passes the strict test below and a value of 1 does not,
		// mirroring the <= used for the reverse move.
		int currentValue = AggregatorState.find_matches(theState.getDischarged(), true);

		// 0 = nothing reported yet, 1 = charge in range, 2 = discharged
		if (currentValue > theState.getTotalRedundantUps() 
				&& (theState.getLastReportedDischargeState() == 0 || theState.getLastReportedDischargeState() == 1)
				) {
			logger.debug("BatteryDischargedFiringLogicRule.calculate(): firing BatteryDischarged event ");

			// From state 0 no charge-in-range event was ever activated, so there is nothing to
			// clear.
			if(theState.getLastReportedDischargeState() == 1)
			{
				theManager.dispatchEvent( new AdvancedGroupEvent(kBatteryChargeInRangeOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
			}
			
			// Unlike charge in range, the discharged event is dispatched with beSilent false.
			theManager.dispatchEvent( new AdvancedGroupEvent(kBatteryDischargedOid, true, 
					new EventMessageFormatter(kBatteryDischargedMsg), 
					theState.getAggregatorIdx(), 
					theState.getAdvancedGroupName(), false, 
					Battery.BatteryDischarged.getEventId() ));	
			
			// Setting 2 blocks refiring until the charge-in-range rule moves the state back to 1.
			theState.setLastReportedDischargeState(2);
		}
	}
}
