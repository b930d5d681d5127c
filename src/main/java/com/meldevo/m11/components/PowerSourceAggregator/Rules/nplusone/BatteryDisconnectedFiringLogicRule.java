package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;

/**
 * This rule handles the BatteryDisconnected event type which is fired when
 * more than one power source reports a disconnected battery.
 */
public class BatteryDisconnectedFiringLogicRule implements IRule {

	private static final String kBatteryDisconnectedMsg = "BatteryDisconnectedFlexEvent";

	private static final ObjectId kBatteryDisconnectedOid = BatteryDisconnected.kOid;

	private static final ObjectId kBatteryReconnectedOid = BatteryReconnected.kOid;

	private EventAggregatorRuleManager theManager;

	private AggregatorState theState;

	/**
	 * Main body of the rule. Using the getter and setter methods of the state
	 * object calculates and fires the necessary flex events.
	 */
	public void calculate() {

		boolean[] dischargeArray;

		// The variable names say discharge, but this array holds the disconnected flags.
		dischargeArray = theState.getBatteryDisconnected();

		int dischargedCount = theState.find_matches(dischargeArray, true);

		// At least two disconnected sources are needed; one alone does not fire the event.
		if (dischargedCount > 1) {

				// 2: BatteryDisconnected reported
				if (theState.getLastReportedBatteryDisconnectedState() != 2) {

					if (M11Debug.Development) {
						M11Debug.log("BatteryDisconnectedFiringLogicRule.calculate(): firing BatteryDisconnected event ");
					}
					// need to have BatteryReconnected false fired
					// 1: BatteryReconnected reported
					if (theState.getLastReportedBatteryDisconnectedState() == 1) {
						// The inactive BatteryReconnected is sent only when it was the last
						// reported state, and before the disconnected alarm.
						Event theBatteryReconnectedEvent = new Event(
								kBatteryReconnectedOid, false);

						theManager.dispatchEvent(theBatteryReconnectedEvent);
					}
					// need to have BatteryDisconnected flex event fired
					Event theEvent = new Event(kBatteryDisconnectedOid, true,
							new EventMessageFormatter(kBatteryDisconnectedMsg));

					theManager.dispatchEvent(theEvent);

					// This is the state that the discharged rule checks to suppress its own alarm.
					theState
							.setLastReportedBatteryDisconnectedState(2);
				} // If not BatteryDisconnected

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
