/*
 * Decides when the aggregated SmartTrimEnabled event is raised, based on the per-agent smart-trim
 * flags that the input rules write into the shared AggregatorState. calculate reads those flags
 * and the last reported smart-trim state, then dispatches output events through the
 * EventAggregatorRuleManager. Both setters must be called before calculate, because it uses
 * theState and theManager.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import org.apache.log4j.Logger;

public class OnSmartTrimFiringLogicRule implements IRule

{

    public OnSmartTrimFiringLogicRule()
    {

    }

    //********************    Public Function base    ********************

    // Api
    @Override
    public void calculate()
    {
        // The event fires only when find_matches returns more than 1 and the last reported state
        // is 0 or 1. If the state is already 2, or the count is 0 or 1, nothing is sent. This rule
        // never moves the state off 2 itself.
        if ((AggregatorState.find_matches(theState.getOnSmartTrim(), true) > 1) &&
        ((theState.getLastReportedSmartTrimState() == 1) ||
        (theState.getLastReportedSmartTrimState() == 0)))
        {
            logger.info("firing SmartTrimEnabled event ");

            if (theState.getLastReportedSmartTrimState() == 1)
            {
                // When the last report was 1, PowerRestored is cleared before smart trim is
                // raised, so both are never left active together by this rule.
                theManager.dispatchEvent(new Event(kPowerRestoredOid, false));
            }
            theManager.dispatchEvent(new Event(kSmartTrimOid, true, new EventMessageFormatter(kSmartTrimMsg)));
            theState.setLastReportedSmartTrimState(2);
        }

    }

    // Api
    @Override
    public void setAggregatorState(AggregatorState theState)
    {
    	this.theState = theState;
    }
    
    // Api
    @Override
    public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager)
    {
    	this.theManager = theManager;
    }

    //********************    private object base    ********************

    private static final ObjectId kPowerRestoredOid = UtilityLineStatus.PowerRestored.getObjectId();
    private static final String kSmartTrimMsg = "SmartTrimEnabledFlexEvent";
    private static final ObjectId kSmartTrimOid = UtilityLineStatus.SmartTrimEnabled.getObjectId();

    private static final Logger logger = Logger.getLogger(OnSmartTrimFiringLogicRule.class);

    private AggregatorState theState;
	private EventAggregatorRuleManager theManager;

}
