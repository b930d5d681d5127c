/*
 * Withdraws group-wide low-battery, on-battery and power-off reports once at most one power source
 * still holds each condition. calculate runs three independent checks in order against the shared
 * state. Each acts only when its last-reported state shows the condition was reported, then
 * dispatches any clearing events and lowers that state so the next call does nothing.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerRestoredFiringLogicRule extends PSAggregatorRule implements
        IRule {
    private static final Logger logger = LogManager.getLogger(PowerRestoredFiringLogicRule.class);

    private static final String kOnlineMsg = "PowerRestoredFlexEvent";

    public void calculate() {
		boolean[] lowBattery = theState.getLowBattery();
		boolean[] onBattery = theState.getOnBattery();
		boolean[] powerOff = theState.getPowerOff();

		// Only the reported low-battery state is reset from 1 to 0; no event is dispatched for it
		// here.
		if (AggregatorState.find_matches(lowBattery, true) <= 1) {
			if (theState.getLastReportedLowBatteryState() == 1) {
				logger.info("Return form LowBattery, clear LowBattery state");
				// clear low battery state
				theState.setLastReportedLowBatteryState(0);
			}
		}
		
		// With one or zero sources on battery and a power-failed report outstanding (state 2), the
		// failure is withdrawn and PowerRestored is announced; for example, two sources on battery
		// and then one recovering gives find_matches 1 and takes this path.
		if (AggregatorState.find_matches(onBattery, true) <= 1) {
			if (theState.getLastReportedBatteryState() == 2) {
				logger.info("Return form OnBattery, firing PowerRestored event ");
				theManager.dispatchEvent(new Event(UtilityLineStatus.PowerFailed.getObjectId(), false));

				EventMessageFormatter restored = new EventMessageFormatter(kOnlineMsg);
				theManager.dispatchEvent(new DetailedEvent(UtilityLineStatus.PowerRestored.getObjectId(), true,
						restored, true, UtilityLineStatus.PowerRestored.getEventId()));

				// State 1 records that PowerRestored is active, which PowerFailedFiringLogicRule
				// cancels if power fails again.
				theState.setLastReportedBatteryState(1);
				// The power-off state also drops to 1 here, so the power-off branch below will not
				// fire for the same restore; its turn-off-initiated event is cleared here instead.
				if (theState.getLastReportedPowerOffState() == 2) {
					theManager.dispatchEvent(new Event(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(), false));
				}
				theState.setLastReportedPowerOffState(1);
				
			}
		}
	
		// This check acts only when the on-battery branch above has not already lowered the
		// power-off state, for example when sources were powered off with no power-failed report
		// pending.
		if (AggregatorState.find_matches(powerOff, true) <= 1) {
			if (theState.getLastReportedPowerOffState() == 2) {
				logger.info("Return form PowerOff, firing PowerRestored event ");
				Event eventTurnOffIM = new Event(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(), false);
				theManager.dispatchEvent(eventTurnOffIM);
				theState.setLastReportedPowerOffState(1);
			}
		}
		
    }
}
