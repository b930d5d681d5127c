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
 * This rule handles the BatteryDischarged event type which is fired when more
 * than one power source reports a discharged battery.
 */
public class BatteryDischargedFiringLogicRule implements IRule {

	private static final String kBatteryDischargedMsg = "BatteryDischargedFlexEvent";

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

		dischargeArray = theState.getDischarged();

		// This counts the sources whose discharged flag is true.
		int dischargedCount = theState.find_matches(dischargeArray, true);

		// At least two discharged sources are needed, so one source alone never raises the
		// aggregate event.
		if (dischargedCount > 1) {

			// 0: nothing reported yet, 1: BatteryChargeInRange reported
			if ((theState.getLastReportedDischargeState() == 0)
					|| (theState.getLastReportedDischargeState() == 1)) {
				// 2: battery disconnected
				if (theState.getLastReportedBatteryState() != 2) {

					DEBUG.Trace("BatteryDischargedFiringLogicRule.calculate(): firing BatteryDischarged event ");
					// need to have BatteryChargeInRange false fired
					if (theState.getLastReportedDischargeState() == 1) {
						// The inactive BatteryChargeInRange is sent only if it was the last state
						// reported, before the new alarm is raised.
						Event theBatteryChargeInRangeEvent = new Event(
								kBatteryChargeInRangeOid, false);

						theManager.dispatchEvent(theBatteryChargeInRangeEvent);
					}
					// need to have BatteryDischarged flex event fired
					Event theEvent = new Event(kBatteryDischargedOid, true,
							new EventMessageFormatter(kBatteryDischargedMsg));

					theManager.dispatchEvent(theEvent);

					// 2: BatteryDischarged reported
					theState
							.setLastReportedDischargeState(2);
				} // If not BatteryDisconnected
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
