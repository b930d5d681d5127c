package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.rules.MultipleCriticalEventFiringLogicRule;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultipleCriticalEventAdvancedFiringLogicRule
extends MultipleCriticalEventFiringLogicRule
{
	private static final Logger logger = LogManager.getLogger(MultipleCriticalEventAdvancedFiringLogicRule.class);

	public MultipleCriticalEventAdvancedFiringLogicRule()
	{
		// The true argument selects the advanced-group behaviour of the base rule.
		super(true);
	}
	
	/**
	 * Fires event if multiple critical event count is greater than the redundancy count
	 * (and there is at least one of the same critical event)
	 * 
	 * @param criticalEventCount the critical event count for multiple critical events
	 */
	protected boolean aggregate(boolean[] criticalEventCount, String criticalEventName[])
	{
		logger.debug("aggregate(): criticalEventCount: " + Arrays.toString(criticalEventCount));
		logger.debug("aggregate(): criticalEventName: " + Arrays.toString(criticalEventName));
		// Fires only when more PS report a critical event than the group can lose; for example
		// with 1 redundant UPS, 2 flagged entries are needed.
		boolean result = AggregatorState.find_matches(criticalEventCount, true) > theState.getTotalRedundantUps()
			&& checkDifferentEvent(criticalEventName);
		logger.debug("aggregate(): result: " + result);
		return result;
	}			
}
