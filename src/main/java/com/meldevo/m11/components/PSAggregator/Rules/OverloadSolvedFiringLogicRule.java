/*
 * Announces that overload has cleared once no unit with both communication flags set reports
 * overload and the last reported overload state is 2. It then dispatches the Overload event with
 * false, then OverloadSolved with true and a formatter for kOverloadSolvedMsg, and records state
 * 1. It mirrors OverloadFiringLogicRule, which moves the shared state back to 2.
 */
package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;

/**
 * Fires OverloadSolved event if no communicating component
 * is overloaded any more
 */
public class OverloadSolvedFiringLogicRule implements IRule {
    /**
     * Shared with OverloadFiringLogicRule through the last reported overload state; set by
     * setAggregatorState before calculate.
     */
    private AggregatorState theState;

    private EventAggregatorRuleManager theManager;

    private static final ObjectId kOverloadOid = Overload.kOid;

    private static final ObjectId kOverloadSolvedOid = OverloadSolved.kOid;

    private static final String kOverloadSolvedMsg = "OverloadSolvedFlexEvent";

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.PSAggregator.IRule#calculate()
     */
    @Override
    public void calculate() {
        boolean[] commEstablished = theState.getCommEstablished();
        boolean[] netCommEstablished = theState.getNetCommEstablished();
        boolean[] overLoad = theState.getOverload();        
        
        // Units without both communication flags set are dropped, so an overloaded unit without
        // communication doesn't hold back OverloadSolved.
        boolean[] overLoadAndComm = theState.and(theState.and(overLoad, netCommEstablished), commEstablished);
        // if no communicating component is overloaded and overload (state 2) was reported last, fire OverloadSolved
        if (theState.all(overLoadAndComm, false) && theState.getLastReportedOverloadState() == 2) {
            DEBUG.Trace("OverloadSolvedFiringLogicRule.calculate(): firing OverloadSolved event ");
            theManager.dispatchEvent(new Event(kOverloadOid, false));
            theManager.dispatchEvent(new Event(kOverloadSolvedOid, true, new EventMessageFormatter(kOverloadSolvedMsg)));
            // For example, state 2 with every flag clear fires once; the next call sees 1 and does
            // nothing until an overload is reported again.
            theState.setLastReportedOverloadState(1);
        } 
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.PSAggregator.IRule#setEventAggregatorRuleManager(com.meldevo.m11.components.PSAggregator.EventAggregatorRuleManager)
     */
    @Override
    public void setEventAggregatorRuleManager(
            EventAggregatorRuleManager inManager) {
        theManager = inManager;

    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.PSAggregator.IRule#setAggregatorState(com.meldevo.m11.components.PSAggregator.AggregatorState)
     */
    @Override
    public void setAggregatorState(AggregatorState inState) {
        theState = inState;
    }

}
