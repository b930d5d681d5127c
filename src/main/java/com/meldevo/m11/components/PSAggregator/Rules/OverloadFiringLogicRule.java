/*
 * Raises the overload event when at least one unit with both communication flags set reports
 * overload and the last reported overload state isn't 2. If the last state was 1, the
 * OverloadSolved event is first dispatched with false. The Overload event then goes out with true
 * and a formatter for kOverloadMsg, and the state becomes 2. Hot standby isn't considered here,
 * unlike the battery rules.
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
 * Fires overload event if overload occurred
 */
public class OverloadFiringLogicRule implements IRule {
    /**
     * Both fields are injected through the setters below and must be set before calculate runs.
     */
    private AggregatorState theState;

    private EventAggregatorRuleManager theManager;

    private static final ObjectId kOverloadOid = Overload.kOid;

    private static final ObjectId kOverloadSolvedOid = OverloadSolved.kOid;

    private static final String kOverloadMsg = "OverloadFlexEvent";

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.PSAggregator.IRule#calculate()
     */
    @Override
    public void calculate() {
        boolean[] commEstablished = theState.getCommEstablished();
        boolean[] netCommEstablished = theState.getNetCommEstablished();
        boolean[] overLoad = theState.getOverload();        
        
        // Overload from a unit whose communication flags aren't both set is left out of the check.
        boolean[] overLoadAndComm = theState.and(theState.and(overLoad, netCommEstablished), commEstablished);
        // if at least one communicating component is overloaded and overload (state 2) is not yet reported, fire overload
        if (theState.any(overLoadAndComm, true) && theState.getLastReportedOverloadState() != 2) {
            DEBUG.Trace("OverloadFiringLogicRule.calculate(): firing Overload event ");
            // state 1: overload solved was reported last
            if (theState.getLastReportedOverloadState() == 1) {
                theManager.dispatchEvent(new Event(kOverloadSolvedOid, false));
            }
            theManager.dispatchEvent(new Event(kOverloadOid, true, new EventMessageFormatter(kOverloadMsg)));
            // State 2 blocks further firing while overload continues;
            // OverloadSolvedFiringLogicRule sets it back to 1 once no such unit is overloaded.
            theState.setLastReportedOverloadState(2);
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
