/*
 * A redundant-setup variant of the critical-event aggregation. From the per-source critical flags
 * and the event names, it decides whether enough sources hold critical events to act on.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.rules.MultipleCriticalEventFiringLogicRule;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Redundant MultipleCriticalEventFiringLogicRule
 *
 * @see MultipleCriticalEventFiringLogicRule
 **/

public class MultipleCriticalEventRedundantFiringLogicRule extends MultipleCriticalEventFiringLogicRule
{
	private static final int MIN_CRITICAL_EVENT_COUNT = 2;

	private static final Logger logger = LogManager.getLogger(MultipleCriticalEventRedundantFiringLogicRule.class);

	public MultipleCriticalEventRedundantFiringLogicRule()
	{

	}

	/**
	 * Returns true only when find_matches reports at least MIN_CRITICAL_EVENT_COUNT (two) true
	 * flags and checkDifferentEvent also accepts the names. For example, flags [true,false,true]
	 * meet the count, but the result is still false if the name check fails.
	 */
	protected boolean aggregate(boolean[] criticalEventCount, String []criticalEventName)
	{
		logger.debug("aggregate(): criticalEventCount: " + Arrays.toString(criticalEventCount));
		logger.debug("aggregate(): criticalEventName: " + Arrays.toString(criticalEventName));
		boolean result = ((AggregatorState.find_matches(criticalEventCount, true)>=MIN_CRITICAL_EVENT_COUNT) &&
						  (checkDifferentEvent(criticalEventName)));
		logger.debug("aggregate(): result: " + result);
		return result;
	}
}
