/*
 * Decides whether the system has lost or regained its minimum load capability, using the per-unit
 * flags that MinLoadCapInputEventRule writes into theState. calculate builds its own status-OK
 * mask instead of reading theState's. It counts the OK units that report the capability lost and
 * compares that count with the spare units beyond the load requirement. The last reported state (1
 * lost, 2 ok) makes each transition dispatch once: the opposite event is withdrawn as inactive
 * before the new one is sent active.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinLoadCapFiringLogicRule extends PSAggregatorRule implements IRule 
{
	private static final Logger logger = LogManager.getLogger(MinLoadCapFiringLogicRule.class);
	private static final ObjectId kMinLoadCapLostOid = LoadCapability.MinLoadCapabilityLost.getObjectId();
    private static final ObjectId kMinLoadCapRegainedOid = LoadCapability.MinLoadCapabilityRegained.getObjectId();

    private static final String kMinLoadCapLostMsg = "MinLoadCapabilityLostFlexEvent";
    private static final String kMinLoadCapRegainedMsg = "MinLoadCapabilityRegainedFlexEvent";

    public MinLoadCapFiringLogicRule() 
    {
        super();
    }

    @Override
	public void calculate() 
    {
        boolean[] commEst = theState.getCommEstablished();
        // A unit's network communication counts only once its power source has reported, so an
        // unreported unit is not status OK even if its network flag is set.
        boolean[] net_comm_est =  AggregatorState.and(theState.getNetCommEstablished(), theState.getPowerSourceReported());
        // A unit is status OK only when communication is established, the reported network check
        // holds and the power source is not off.
        boolean[] status_ok = AggregatorState.and(commEst,   AggregatorState.and(net_comm_est, AggregatorState.not(theState.getPowerSourceOff())));

        int units_required = theState.getUnitsRequiredForLoad();
        // If find_matches gives 3 OK units and 2 are required, spare_units is 1, so loss on two OK
        // units fires the lost event and loss on one does not.
        int spare_units = AggregatorState.find_matches(status_ok, true) - units_required;
        if (spare_units < 0) spare_units = 0;
        boolean[] min_load_cap_lost = AggregatorState.and(theState.getMinLoadCapabilityLost(), status_ok);

        logger.info("MinLoadCapFiringLogicRule.calculate(): net_com_est:" + AggregatorState.toString(net_comm_est));
        logger.info("MinLoadCapFiringLogicRule.calculate(): status_ok:" + AggregatorState.toString(status_ok));
        logger.info("MinLoadCapFiringLogicRule.calculate(): min_load_cap_lost:" + AggregatorState.toString(min_load_cap_lost));
        logger.info("MinLoadCapFiringLogicRule.calculate(): spare_units:" + spare_units);

        // last reported min load capability state: 1 = lost, 2 = ok
        if (AggregatorState.find_matches(min_load_cap_lost, true) > spare_units)
        {
            if (theState.getLastReportedMinLoadCapabilityState() != 1 ) {
                logger.info("MinLoadCapFiringLogicRule.calculate(): firing MinimumLoadCapabilityLost event ");
                if (theState.getLastReportedMinLoadCapabilityState() == 2 )
                    theManager.dispatchEvent(new Event(kMinLoadCapRegainedOid, false));
                theManager.dispatchEvent(new DetailedEvent(kMinLoadCapLostOid, true, new EventMessageFormatter(kMinLoadCapLostMsg), false, LoadCapability.MinLoadCapabilityLost.getEventId()));
                theState.setLastReportedMinLoadCapabilityState(1);
            }
        } 
        else 
        {
            // From the initial state (neither 1 nor 2) the state silently becomes 2 with no
            // regained event; only a move from 1 dispatches the withdrawal and the regained event.
            if (theState.getLastReportedMinLoadCapabilityState() != 2 ) {
                if (theState.getLastReportedMinLoadCapabilityState() == 1 ) {
                    logger.info ("MinLoadCapFiringLogicRule.calculate(): firing MinimumLoadCapabilityRegained event ");
                    theManager.dispatchEvent(new Event(kMinLoadCapLostOid, false));
                    theManager.dispatchEvent(new DetailedEvent(kMinLoadCapRegainedOid, true, new EventMessageFormatter(kMinLoadCapRegainedMsg), true, LoadCapability.MinLoadCapabilityRegained.getEventId()));
                }
                theState.setLastReportedMinLoadCapabilityState(2);
            }
        }
        return;
    }
}
