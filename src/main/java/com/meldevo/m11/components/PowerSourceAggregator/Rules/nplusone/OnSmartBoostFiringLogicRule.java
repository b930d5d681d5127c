/*
 * Raises one aggregate SmartBoostEnabled event from the per-source on-smart-boost flags in the
 * shared AggregatorState, dispatching through the injected manager. calculate compares the flags
 * with the last reported smart boost state, retracts a reported PowerRestored when needed and
 * stores 2, so the event is sent once until that state is set to something else.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;

public class OnSmartBoostFiringLogicRule implements IRule {

	private static final String kSmartBoostMsg = "SmartBoostEnabledFlexEvent";

	private static final ObjectId kSmartBoostOid = SmartBoostEnabled.kOid;
	private static final ObjectId kPowerRestoredOid	= PowerRestored.kOid;

    private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

    // Reported state: 1 = power restored, 2 = smart boost enabled
    public void calculate(){
        boolean[] anyOnSmartBoost = theState.getOnSmartBoost();
        // Needs find_matches to return more than 1 for true, and a last state of 0 or 1; state 2
        // means the event was already sent.
        if (theState.find_matches(anyOnSmartBoost, true) > 1 )
                if (theState.getLastReportedSmartBoostState() == 1 ||
                    theState.getLastReportedSmartBoostState() == 0 )
                {
                    if (M11Debug.Development)
                        M11Debug.log("firing SmartBoostEnabled event ");
                    // Example: from state 1 an inactive PowerRestored goes out first, then the
                    // active SmartBoostEnabled; from 0 only SmartBoostEnabled.
                    if (theState.getLastReportedSmartBoostState() == 1)
                        theManager.dispatchEvent(new Event(kPowerRestoredOid,false));
                    theManager.dispatchEvent(new Event(kSmartBoostOid, true, new EventMessageFormatter(kSmartBoostMsg)));
                    theState.setLastReportedSmartBoostState(2);
                }
    }

    public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager){
    	this.theManager = theManager;
    }

    public void setAggregatorState(AggregatorState theState){
    	this.theState = theState;
    }
}
