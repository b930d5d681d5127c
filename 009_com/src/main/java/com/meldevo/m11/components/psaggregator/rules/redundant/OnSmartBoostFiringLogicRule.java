/*
 * Implements an aggregation rule that fires a smart boost enabled event when more than one power
 * source is on smart boost. The aggregator state and rule manager must be injected through the two
 * setters before calculate runs, since calculate reads the one and dispatches through the other.
 * The last reported smart boost state acts as a latch: firing sets it to 2, and only values 0 or 1
 * allow another firing.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import org.apache.log4j.Logger;

public class OnSmartBoostFiringLogicRule
	implements
		IRule
{
	private static final ObjectId kPowerRestoredOid = UtilityLineStatus.PowerRestored
			.getObjectId();
	private static final String kSmartBoostMsg = "SmartBoostEnabledFlexEvent";
	private static final ObjectId kSmartBoostOid = UtilityLineStatus.SmartBoostEnabled
			.getObjectId();
	private static Logger logger = Logger
			.getLogger(OnSmartBoostFiringLogicRule.class);
	private AggregatorState theState;
	private EventAggregatorRuleManager theManager;

	/** {@inheritDoc} */
	public void calculate()
	{
		// if more than 1 power source is in 'On Smart Boost' mode
		if (AggregatorState.find_matches(theState.getOnSmartBoost(), true) > 1)
		{
			// if last reported smart boost state was 1 or 0...
			if ((theState.getLastReportedSmartBoostState() == 1)
					|| (theState.getLastReportedSmartBoostState() == 0))
			{
				// fire event
				logger.info("firing SmartBoostEnabled event ");
				// Coming from state 1, a PowerRestored event carrying false is sent before the
				// smart boost event.
				if (theState.getLastReportedSmartBoostState() == 1)
				{
					theManager.dispatchEvent(new Event(kPowerRestoredOid,
							false));
				}
				// Once this event is sent the state becomes 2, so repeated calculate calls send
				// nothing until the state is 0 or 1 again.
				theManager.dispatchEvent(new Event(kSmartBoostOid, true,
						new EventMessageFormatter(kSmartBoostMsg)));
				// set last state
				theState
						.setLastReportedSmartBoostState(2);
			}
		}
	}

	/** {@inheritDoc} */
	public void setAggregatorState(AggregatorState state)
	{
		theState = state;
	}

	/** {@inheritDoc} */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager)
	{
		theManager = manager;
	}
}
