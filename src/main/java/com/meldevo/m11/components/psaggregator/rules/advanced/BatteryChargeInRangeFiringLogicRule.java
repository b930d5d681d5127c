/*
 * Fires the move of a group from discharged back to charge in range. calculate compares the
 * discharged count against the redundant UPS total. It acts only when the count is at or below
 * that total and the last reported state is 2 (discharged). It then deactivates the discharged
 * event, activates the charge-in-range event and records state 1. The rule then stays idle until
 * the discharged rule sets state 2 again.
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

public class BatteryChargeInRangeFiringLogicRule extends PSAggregatorRule implements	IRule {

	private static final Logger logger = LogManager.getLogger(BatteryChargeInRangeFiringLogicRule.class);
	private static final String kBatteryChargeInRangeMsg = "BatteryChargeInRangeFlexEvent";
	private static final ObjectId kBatteryChargeInRangeOid = Battery.BatteryChargeInRange.getObjectId();
	private static final ObjectId kBatteryDischargedOid = Battery.BatteryDischarged.getObjectId();

	/**
	 * This method performs all the required calculations and decides whether
	 * to fire (or refire) an event or not.
	 */
	public void calculate() {

		// With a redundancy total of 1, a value of 1 passes the test below and a value of 2 does
		// not.
		int currentValue = AggregatorState.find_matches(theState.getDischarged(), true);

		// 2 = discharged was last reported, 1 = charge in range
		if (currentValue <= theState.getTotalRedundantUps() && theState.getLastReportedDischargeState() == 2)  {
			logger.debug("BatteryChargeInRangeFiringLogicRule.calculate(): firing BatteryChargeInRange event ");
			// The discharged event is deactivated first, with no formatter, so the group never
			// shows both events active.
			theManager.dispatchEvent( new AdvancedGroupEvent(kBatteryDischargedOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName()));
			theManager.dispatchEvent( new AdvancedGroupEvent(kBatteryChargeInRangeOid, true, 
					new EventMessageFormatter(kBatteryChargeInRangeMsg), 
					theState.getAggregatorIdx(), 
					theState.getAdvancedGroupName(), true, 
					Battery.BatteryChargeInRange.getEventId() ));   
			// Recording 1 stops this rule from refiring on later calls while the count stays low.
			theState.setLastReportedDischargeState(1);
		}
	}
}
