/*
 * Combines the per-power-source load-capability-lost flags in the shared AggregatorState, written
 * by MinLoadCapInputEventRule, into one aggregate lost or regained event sent through the
 * EventAggregatorRuleManager. Both setters must run before calculate, which uses the manager and
 * state without checks. The last reported state kept in AggregatorState (1 lost, 2 regained) makes
 * each transition dispatch once, with the opposite event cleared before the new one is raised.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityRegained;

/**
 * @file MinLoadCapFiringLogicRule.java
 */
public class MinLoadCapFiringLogicRule
	implements IRule
{
	private static final String kMinLoadCapLostMsg 		= "MinLoadCapabilityLostFlexEvent";
	private static final String kMinLoadCapRegainedMsg 	= "MinLoadCapabilityRegainedFlexEvent";

	private static final ObjectId kMinLoadCapLostOid 		= MinimumLoadCapabilityLost.kOid;
	private static final ObjectId kMinLoadCapRegainedOid 	= MinimumLoadCapabilityRegained.kOid;

	/* THE manager */
	private EventAggregatorRuleManager theManager;
	/* THE state */
	private AggregatorState theState;

	/**
	 * Reports lost (state 1) once more than one power source has lost load capability,
	 * otherwise reports regained (state 2).
	 */
	public void calculate(){
		boolean[] lostFlags = theState.getMinLoadCapabilityLost();
		int lostCount = theState.find_matches(lostFlags, true);

		// The threshold is strict: one source flagged lost still leads to the regained branch, and
		// only two or more give the lost branch.
		if (lostCount > 1) {
			// only if we have not already reported a lost load cap event
			if (theState.getLastReportedMinLoadCapabilityState() != 1) {
				DEBUG.Trace("MinLoadCapFiringLogicRule.calculate(): firing MinimumLoadCapabilityLost event ");

				// Coming from regained, the active regained event is cleared first; from any other
				// prior value only the lost event is sent.
				if (theState.getLastReportedMinLoadCapabilityState() == 2) {
					// clear the MinimumLoadCapabilityRegained event
					theManager.dispatchEvent(new Event(kMinLoadCapRegainedOid, false));
				}
				theManager.dispatchEvent(new Event(kMinLoadCapLostOid, true, new EventMessageFormatter(kMinLoadCapLostMsg)));
				theState.setLastReportedMinLoadCapabilityState(1);
			}
		} else {
			if (theState.getLastReportedMinLoadCapabilityState() != 2) {
				// With no earlier report (neither 1 nor 2), state 2 is recorded silently, so a
				// first calculation with few losses dispatches nothing; later a drop back from 1
				// clears the lost event before raising regained.
				if (theState.getLastReportedMinLoadCapabilityState() == 1) {
					DEBUG.Trace("MinLoadCapFiringLogicRule.calculate(): firing MinimumLoadCapabilityRegained event ");

					theManager.dispatchEvent(new Event(kMinLoadCapLostOid, false));
					theManager.dispatchEvent(new Event(kMinLoadCapRegainedOid, true, new EventMessageFormatter(kMinLoadCapRegainedMsg)));
				}
				theState.setLastReportedMinLoadCapabilityState(2);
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

//MinLoadCapFiringLogicRule
