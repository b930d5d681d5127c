/*
 * Fires one MonitoringStarted event once every power source has reported monitoring started. It
 * reuses the text that MonitoringStartedInputEventRule stored in the shared state. It then records
 * that it fired, so later calculate passes stay silent.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.RawFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitoringStartedFiringLogicRule extends PSAggregatorRule implements IRule
{
	private static final ObjectId kMonitoringStartedOid =
			Communication.MonitoringStarted.getObjectId();

	private static final Logger logger = LogManager.getLogger(MonitoringStartedFiringLogicRule.class);
	
	/**
	 * The length check stops an empty array from passing the all-true test. The reported flag
	 * stops the event from firing again, and nothing in this rule resets that flag.
	 */
	public void calculate()
	{			
		// it only matters when all are true we don't care about repeated negative events.
		if (theState.getMonitoringStarted().length > 0 &&
				AggregatorState.all(theState.getMonitoringStarted(), true) &&
				theState.getMonitoringStartedReportedState() == false
			)
		{
			logger.info("MonitoringStartedFiringLogicRule.calculate(): firing MonitoringStarted event ");

			String theEventMsg = theState.getMonitoringStartedText();
			// If no input event has stored any text yet, nothing is dispatched and the flag stays
			// false, so a later pass can still fire.
			if (theEventMsg != null)
			{
				theManager.dispatchEvent(new DetailedEvent(kMonitoringStartedOid,
						true,
						new RawFormatter(theEventMsg),
						true, Communication.MonitoringStarted.getEventId()));

				theState.setMonitoringStartedReportedState(true);
			}
		}

	}

}
