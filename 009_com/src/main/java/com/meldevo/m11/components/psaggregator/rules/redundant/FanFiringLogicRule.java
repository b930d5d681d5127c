/*
 * Decides whether the group of power supplies reports a fan failure or a fan normal condition,
 * using the per-supply fan flags and the last reported fan state kept in the shared
 * AggregatorState. calculate dispatches events through the manager only when that state changes (1
 * means failure was reported, 2 means normal), so repeated calls with unchanged input send
 * nothing. Both setters must be called before calculate.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import static com.meldevo.m11.components.psaggregator.AggregatorState.find_matches;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Fan;

import org.apache.log4j.Logger;

public class FanFiringLogicRule implements IRule {
	private static final String kFanFailureMsg = "FanFailureFlexEvent";
	private static final ObjectId kFanFailureOid = Fan.FanFailure.getObjectId();
	private static final String kFanNormalMsg = "FanNormalFlexEvent";
	private static final ObjectId kFanNormalOid = Fan.FanNormal.getObjectId();
	private static final Logger logger = Logger.getLogger(FanFiringLogicRule.class);
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;


	public void calculate() {

		// Failure is reported only when at least two supplies have failed fans; a single failed
		// fan takes the else branch.
		if (find_matches(theState.getFanFailed(), true) > 1) {
			// More than one PS has a fan failure
			if (theState.getLastReportedFanState() != 1) {
				logger.info("FanFiringLogicRule.calculate(): firing FanFailure event ");
				// An active FanNormal is cleared before FanFailure is raised, so both are never
				// active together.
				if (theState.getLastReportedFanState() == 2) {
					theManager.dispatchEvent(new Event(kFanNormalOid, false));
				}
				theManager.dispatchEvent(new Event(kFanFailureOid, true, new EventMessageFormatter(kFanFailureMsg)));
				theState.setLastReportedFanState(1);
			}
		} else {
			// At most one PS has a fan failure
			if (theState.getLastReportedFanState() != 2) {
				// Starting from a state that is neither 1 nor 2, the state moves to 2 with no
				// event sent; only a change from 1 dispatches the clear and FanNormal pair.
				if (theState.getLastReportedFanState() == 1) {
					logger.info("FanFiringLogicRule.calculate(): firing FanNormal event ");
					theManager.dispatchEvent(new Event(kFanFailureOid, false));
					theManager.dispatchEvent(new Event(kFanNormalOid, true, new EventMessageFormatter(kFanNormalMsg)));
				}
				theState.setLastReportedFanState(2);
			}
		}
	}

	public void setAggregatorState(AggregatorState theState) {
		this.theState = theState;
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {
		this.theManager = theManager;
	}
}
