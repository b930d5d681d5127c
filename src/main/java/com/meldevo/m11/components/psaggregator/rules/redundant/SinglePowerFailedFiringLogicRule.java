/*
 * Reports the case where exactly one power source runs on battery. On the first such call since
 * the last restore, calculate cancels any pending SinglePowerRestored and dispatches
 * SinglePowerFailed with an address taken from PSAggregatorUtils. It then stores last-reported
 * single-power state 2 and writes true to the SinglePowerFailedState value on the data bus.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorUtils;
import com.meldevo.m11.components.psaggregator.SinglePowerFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.powersource.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SinglePowerFailedFiringLogicRule extends PSAggregatorRule implements
		IRule {
	private static final Logger logger = LogManager.getLogger(SinglePowerFailedFiringLogicRule.class);

	private static final ObjectId kSinglePowerFailedOid = MultipleEvent.SinglePowerFailed
			.getObjectId();
	private static final ObjectId kSinglePowerRestoredOid = MultipleEvent.SinglePowerRestored
			.getObjectId();
	private static final String kSinglePowerFailedMsg = "SinglePowerFailedFlexEvent";

	public void calculate() {

		// Exactly one source must be on battery: with two or more, PowerFailedFiringLogicRule
		// reports the outage instead, and with zero nothing has failed.
		if (AggregatorState.find_matches(theState.getOnBattery(), true) == 1) {

			// States 0 and 1 mean the single failure has not been reported yet; state 1 also means
			// a SinglePowerRestored may still be active, so it is cancelled first.
			if ((theState.getLastReportedSinglePowerState() == 1) ||
				(theState.getLastReportedSinglePowerState() == 0)) {

				logger.info("firing SinglePowerFailed event ");
				//Cancel Single Power Restored Event

				if (theState.getLastReportedSinglePowerState() == 1)
					theManager.dispatchEvent(new Event(kSinglePowerRestoredOid, false));

				// The address is resolved by PSAggregatorUtils from the shared state and the
				// manager.
				String localhost = PSAggregatorUtils.getAddress(theState,
						theManager);
				SinglePowerFormatter singlePowerFailedMsg = new SinglePowerFormatter(kSinglePowerFailedMsg, localhost);
				theManager
						.dispatchEvent(new DetailedEvent(kSinglePowerFailedOid, true,
								singlePowerFailedMsg, false, MultipleEvent.SinglePowerFailed.getEventId()));

				// State 2 prevents the event from firing again while the same source stays on
				// battery.
				theState.setLastReportedSinglePowerState(2);

				//set the single power failed state
				this.setSinglePowerFailedState();
			}
		}
	}

	/**
	 * set state to Single Power Failed
	 */
	private void setSinglePowerFailedState(){
		try {
			Boolean singlePowerFailedState = true;
			// The flag is boxed as a Boolean for dataBusSet; a failed write is logged and
			// swallowed, leaving the dispatched event and state 2 in place.
			theManager.dataBusSet(Output.SinglePowerFailedState.getObjectId(), singlePowerFailedState);
		} catch(Exception e) {
			logger.error("Error setSinglePowerFailed :" , e);
		}
	}


}
