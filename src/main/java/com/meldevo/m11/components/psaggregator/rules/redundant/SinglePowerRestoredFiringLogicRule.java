package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.powersource.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ends a reported single power failure when either no source or more than one source is on
 * battery.
 */
public class SinglePowerRestoredFiringLogicRule extends PSAggregatorRule
		implements IRule {
	private static final Logger logger = LogManager.getLogger(SinglePowerRestoredFiringLogicRule.class);

	private static final ObjectId kSinglePowerFailedOid = MultipleEvent.SinglePowerFailed
			.getObjectId();
	private static final ObjectId kSinglePowerRestoredOid = MultipleEvent.SinglePowerRestored
			.getObjectId();
	private static final String kSinglePowerRestoredMsg = "SinglePowerRestoredFlexEvent";

	/**
	 * calculate value of SinglePowerRestored event
	 */
	public void calculate() {
		// Only runs after SinglePowerFailedFiringLogicRule has moved the state to 2.
		if (isEventOccur()) {

			//cancel SinglePowerFailed event
			logger.info("Cancel SinglePowerFailed event ");
			theManager.dispatchEvent(new Event(kSinglePowerFailedOid, false));

			//send SinglePowerRestored event only when the aggregator is NOT in on battery state
			if (!isOnBatteryState()){
				logger.info("Send SinglePowerRestored event ");

				EventMessageFormatter singlePowerRestoredMsg = new EventMessageFormatter(
						kSinglePowerRestoredMsg);
				theManager.dispatchEvent(new DetailedEvent(kSinglePowerRestoredOid,
						true, singlePowerRestoredMsg, true, MultipleEvent.SinglePowerRestored.getEventId()));

			}

			// Set to 1 in both cases, so a later single failure cancels the restored event before
			// firing again.
			theState.setLastReportedSinglePowerState(1);

			this.resetSinglePowerFailedState();
		}
	}

	/**
	 * check whether more than one UPS is on battery
	 *
	 * @return true if the aggregator is actually an On Battery system state
	 */
	private boolean isOnBatteryState() {
		boolean resultStatus = false;
		boolean[] onBattery = theState.getOnBattery();
		if (AggregatorState.find_matches(onBattery, true) > 1)
			resultStatus = true;

		return resultStatus;
	}

	/**
	 * check here is the state is changed
	 *
	 * @return true if state is changed
	 */
	private boolean isEventOccur() {
		// A count of exactly one leaves the state unchanged, so a single failure stays reported.
		boolean resultStatus = false;
		boolean[] onBattery = theState.getOnBattery();

		if (theState.getLastReportedSinglePowerState() == 2) {

			// online state
			if (AggregatorState.find_matches(onBattery, true) == 0){
				resultStatus = true;
				logger.info("On line state");
			}

			// on battery state
			if (isOnBatteryState()){
				resultStatus = true;
				logger.info("On battery state");
			}
		}

		return resultStatus;
	}

	/**
	 * reset the Single Power Failed state
	 */

	private void resetSinglePowerFailedState(){
		try {
			Boolean singlePowerFailedState = false;
			theManager.dataBusSet(Output.SinglePowerFailedState.getObjectId(), singlePowerFailedState);
		} catch(Exception e) {
			logger.error("Error resetSinglePowerFailed :" , e);
		}
	}


}
