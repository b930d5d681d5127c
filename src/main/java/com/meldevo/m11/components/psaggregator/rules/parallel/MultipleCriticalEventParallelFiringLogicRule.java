package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.rules.MultipleCriticalEventFiringLogicRule;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used for aggregating multiple critical events in parallel configurations
 */
public class MultipleCriticalEventParallelFiringLogicRule extends MultipleCriticalEventFiringLogicRule {

	private static final Logger logger = LogManager.getLogger(MultipleCriticalEventParallelFiringLogicRule.class);
	
	/**
	 * @param isEventActive per power source, whether the event is active
	 * @param localizedNames per power source, the name of the active event
	 * @return boolean true if more units report different events than there are spare units
	 */
    protected boolean aggregate(boolean[] isEventActive, String[] localizedNames) {

	    int num_power_required = theState.getUnitsRequiredForLoad();

	    // The spares are the number of units minus the units needed. For example, with 4 units and
	    // 3 required there is 1 spare; with 2 units and 3 required the value is clamped to 0.
	    int num_possible_tolerable_failures = theState.getCommEstablished().length - num_power_required;

	    if (num_possible_tolerable_failures < 0) {
			num_possible_tolerable_failures = 0;
		}

	    logger.debug("Req_Units:" + num_power_required + " spare units:" + num_possible_tolerable_failures);

        // With no spare units this rule never reports, and any loss is left to other rules.
        if (num_possible_tolerable_failures == 0) {
			return false;
		}

		// It fires only when more units report active than there are spares and their event names
		// differ. For example, 2 active units with 1 spare and different names gives true.
		if(AggregatorState.find_matches (isEventActive, true) > num_possible_tolerable_failures && checkDifferentEvent (localizedNames) )
			return true;
			else
			return false;
				
    }
}
