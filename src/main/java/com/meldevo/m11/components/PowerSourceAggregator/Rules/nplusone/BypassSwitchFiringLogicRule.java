package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorOk;

/**
 * Two-state report over the failed-switch flags. Unlike the battery rules, this one handles both
 * the failed and the ok directions itself.
 */
public class BypassSwitchFiringLogicRule implements IRule {

	private AggregatorState   theState;
	private EventAggregatorRuleManager theManager;

	/**
	 * Event Messages.
	 */
	private final static String kBypassSwitchFailedMsg = "BypassContactorFailedFlexEvent";
	private final static String kBypassSwitchOkMsg = "BypassContactorOkFlexEvent";

	/**
	 * Event OIDs.
	 */
	private final static ObjectId kBypassSwitchFailedOid = (BypassContactorFailed.kOid);
	private final static ObjectId kBypassSwitchOkOid = (BypassContactorOk.kOid);

	/**
	 * BypassSwitchFiringLogicRule -
	 * Fires BypassSwitchFailed once more than one power source reports a failed
	 * bypass switch, and BypassSwitchOk when that clears again.
     *
	 */
	public void calculate () {
		// FIRING LOGIC ONLY
		boolean[] outputvalues = theState.getBypassSwitchFailed();   //just for readability

		// last reported state: 1 = failed, 2 = ok
		if (theState.find_matches(outputvalues,true) > 1) {
			// we're in a state where this thing needs to be changed to TRUE
			if (theState.getLastReportedBypassSwitchState() != 1) {
				DEBUG.Trace("BypassSwitchFiringLogicRule.calculate(): firing BypassSwitchFailed event ");
				// Ok is cleared only if it was reported. On the first pass the state is neither
				// value, so no clear is sent.
				if (theState.getLastReportedBypassSwitchState() == 2)
					theManager.dispatchEvent(new Event(kBypassSwitchOkOid, false));
				theManager.dispatchEvent(new Event(kBypassSwitchFailedOid, true,
						new EventMessageFormatter(kBypassSwitchFailedMsg)));
				theState.setLastReportedBypassSwitchState(1);
			}
		}
		else {
			// From the initial state this moves silently to 2 without firing Ok. Ok is raised only
			// when recovering from state 1.
			if (theState.getLastReportedBypassSwitchState() != 2) {
				if (theState.getLastReportedBypassSwitchState() == 1) {
					// was in an error state, now cleared
					DEBUG.Trace("BypassSwitchFiringLogicRule.calculate(): firing BypassSwitchOk event ");
					theManager.dispatchEvent(new Event(kBypassSwitchFailedOid, false));
					theManager.dispatchEvent(new Event(kBypassSwitchOkOid, true,
							new EventMessageFormatter(kBypassSwitchOkMsg)));
				}
				// Set whether or not Ok fired, so this branch runs only once per transition.
				theState.setLastReportedBypassSwitchState(2);
			}
		}
	}

	/**
	 * set EventAggregatorRuleManager
	 * This method sets the back reference to the Rule Manager that events
	 * are dispatched through.
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager in_theManager) {
		theManager = in_theManager;
	}

	/**
	 * Store the PSAggregator object references.
	 */
	public void setAggregatorState(AggregatorState a_state){
		theState = a_state;
	}

}
