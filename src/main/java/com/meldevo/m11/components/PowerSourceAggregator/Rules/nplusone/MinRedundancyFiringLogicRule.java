/*
 * Folds the per-power-source redundancy-lost flags held in the shared AggregatorState, set by
 * MinRedundancyInputEventRule, into a single aggregate redundancy lost or regained event
 * dispatched via the EventAggregatorRuleManager. calculate depends on both setters having been
 * called first. The last reported redundancy state in AggregatorState (1 for lost, 2 for regained)
 * suppresses repeats, and each switch clears the opposite event before raising its own.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyRegained;

/**
 * @file MinRedundancyFiringLogicRule.java
 */
public class MinRedundancyFiringLogicRule
	implements IRule
{
	private static final String kMinRedundancyLostMsg 		= "MinRedundancyLostFlexEvent";
	private static final String kMinRedundancyRegainedMsg 	= "MinRedundancyRegainedFlexEvent";

	private static final ObjectId kMinRedundancyLostOid 		= MinimumRedundancyLost.kOid;
	private static final ObjectId kMinRedundancyRegainedOid 	= MinimumRedundancyRegained.kOid;

	/* THE manager */
	private EventAggregatorRuleManager theManager;

	/* THE state */
	private AggregatorState theState;

	/**
	 * Reports lost (state 1) once more than one power source has lost redundancy,
	 * otherwise reports regained (state 2).
	 */
	public void calculate(){
		boolean[] lostFlags = theState.getMinRedundancyLost();
		int lostCount = theState.find_matches(lostFlags, true);

		// More than one lost source is needed to report lost; a single lost source is handled
		// exactly like none and goes to the regained branch.
		if (lostCount > 1) {
			// only if we have not already reported a lost redundancy event
			if (theState.getLastReportedMinRedundancyState() != 1) {
				DEBUG.Trace("MinRedundancyFiringLogicRule.calculate(): firing MinimumRedundancyLost event ");

				// Only a prior regained report needs clearing here; from any other prior value the
				// lost event is raised directly.
				if (theState.getLastReportedMinRedundancyState() == 2) {
					// clear the MinimumRedundancyRegained event
					theManager.dispatchEvent(new Event(kMinRedundancyRegainedOid, false));
				}
				theManager.dispatchEvent(new Event(kMinRedundancyLostOid, true, new EventMessageFormatter(kMinRedundancyLostMsg)));
				theState.setLastReportedMinRedundancyState(1);
			}
		} else {
			// If nothing has been reported yet, the state becomes 2 without any event, so the
			// regained pair is only dispatched when moving back from a reported lost state.
			if (theState.getLastReportedMinRedundancyState() != 2) {
				if (theState.getLastReportedMinRedundancyState() == 1) {
					DEBUG.Trace("MinRedundancyFiringLogicRule.calculate(): firing MinimumRedundancyRegained event ");

					theManager.dispatchEvent(new Event(kMinRedundancyLostOid, false));
					theManager.dispatchEvent(new Event(kMinRedundancyRegainedOid, true, new EventMessageFormatter(kMinRedundancyRegainedMsg)));
				}
				theState.setLastReportedMinRedundancyState(2);
			}
		}

	}

	/**
	 * @param theManager the manager of IRules
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager){
		this.theManager = theManager;
	}

	/**
	 * @param theState set the aggregator state
	 */
	public void setAggregatorState(AggregatorState theState){
		this.theState = theState;
	}

}

//MinRedundancyFiringLogicRule
