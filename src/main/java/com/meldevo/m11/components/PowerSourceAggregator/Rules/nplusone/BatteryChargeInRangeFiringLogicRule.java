package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;

/**
 * This rule handles the BatteryChargeInRange event type which is fired when no
 * more than one power source reports a discharged battery after a
 * BatteryDischarged event was reported.
 */
public class BatteryChargeInRangeFiringLogicRule implements IRule {

	private static final String kBatteryChargeInRangeMsg = "BatteryChargeInRangeFlexEvent";

	private static final ObjectId kBatteryChargeInRangeOid = BatteryChargeInRange.kOid;

	private static final ObjectId kBatteryDischargedOid = BatteryDischarged.kOid;

	private EventAggregatorRuleManager theManager;

	private AggregatorState theState;

	/**
	 * Main body of the rule. Using the getter and setter methods of the state
	 * object calculates and fires the necessary flex events.
	 */
	public void calculate() {

		boolean[] dischargeArray;

		// Index i holds the discharged flag of power source i, as set by
		// BatteryDischargedInputEventRule and BatteryChargeInRangeInputEventRule.
		dischargeArray = theState.getDischarged();

		int dischargedCount = theState.find_matches(dischargeArray, true);

		// Zero or one discharged source counts as in range; this is the complement of the
		// more-than-one test in BatteryDischargedFiringLogicRule.
		if (dischargedCount <= 1) {

			// 2: BatteryDischarged was the last reported state
			if (theState.getLastReportedDischargeState() == 2) {

				DEBUG.Trace("BatteryChargeInRangeFiringLogicRule.calculate(): firing BatteryChargeInRange event ");

				// need to have BatteryDischarged false fired
				Event theBatteryDischargedEvent = new Event(
						kBatteryDischargedOid, false);

				// The inactive BatteryDischarged is dispatched before the active
				// BatteryChargeInRange, so consumers clear the old condition first.
				theManager.dispatchEvent(theBatteryDischargedEvent);

				// need to have BatteryChargeInRange flex event fired
				Event theEvent = new Event(kBatteryChargeInRangeOid, true, 
									new EventMessageFormatter(kBatteryChargeInRangeMsg));

				// Setting state 1 afterwards stops repeat firing until the discharged rule sets
				// state 2 again.
				theManager.dispatchEvent(theEvent);
				
				// 1: BatteryChargeInRange reported
				theState.setLastReportedDischargeState(1);
			}

		}
	}

	/**
	 * Set the EventAggregatorRuleManager for this rule.
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager) {
		theManager = manager;
	}

	/**
	 * Set the AggregatorState for this rule.
	 */
	public void setAggregatorState(AggregatorState state) {
		theState = state;
	}
}
