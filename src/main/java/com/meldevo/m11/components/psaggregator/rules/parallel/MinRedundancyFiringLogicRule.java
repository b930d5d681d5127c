/*
 * Decides whether the system has lost or regained minimum redundancy, using the per-unit
 * lost-redundancy flags in theState limited to status-OK units. calculate builds the status-OK
 * mask from the communication, reported network communication and power-source-off flags. It
 * tracks the last reported redundancy state (1 lost, 2 ok) so each transition dispatches once,
 * withdrawing the opposite event as inactive before sending the new one active.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinRedundancyFiringLogicRule extends PSAggregatorRule implements IRule 
{
	private static final Logger logger = LogManager.getLogger(MinRedundancyFiringLogicRule.class);
	
	private static final ObjectId kMinRedundancyLostOid = Redundancy.MinRedundancyLost.getObjectId();
    private static final ObjectId kMinRedundancyRegainedOid = Redundancy.MinRedundancyRegained.getObjectId();

    private static final String kMinRedundancyLostMsg = "MinRedundancyLostFlexEvent";
    private static final String kMinRedundancyRegainedMsg = "MinRedundancyRegainedFlexEvent";

    public MinRedundancyFiringLogicRule() 
    {
        super();
    }

    @Override
	public void calculate() 
    {

        // Same mask as MinLoadCapFiringLogicRule builds: a unit counts only if communication is
        // established, its network communication is established and reported, and it is not
        // switched off.
        boolean[] status_ok = AggregatorState.and( theState.getCommEstablished() 
        																						,AggregatorState.and(
        																						                             AggregatorState.and(theState.getNetCommEstablished(),theState.getPowerSourceReported())
        																						                            ,AggregatorState.not(theState.getPowerSourceOff()))
                                                 );

        int units_required = theState.getUnitsRequiredForLoad();
        int spare_units = AggregatorState.find_matches(status_ok, true) - units_required;
        if (spare_units < 0) spare_units = 0;

        // Unlike the load-capability rule, the decision below fires when any status-OK unit
        // reports lost redundancy, not when a count exceeds the spare units. With 5 OK units and
        // only one reporting loss, the lost event fires.
        boolean[] min_redundancy_lost = AggregatorState.and(theState.getMinRedundancyLost(), status_ok);
        logger.debug("Number Lost Redundancy:" + AggregatorState.find_matches(min_redundancy_lost, true));

        // last reported min redundancy state: 1 = lost, 2 = ok
        if (AggregatorState.find_matches(min_redundancy_lost, true) > 0) {
        		// called when a redundancy lost is fired and min redundancy is lost
            if (theState.getLastReportedMinRedundancyState() != 1 ) {
                logger.info("MinRedundancyFiringLogicRule.calculate(): firing MinimumRedundancyLost event ");
                // The regained event is withdrawn first only after a recorded state of 2; from the
                // initial state the lost event is sent alone.
                if (theState.getLastReportedMinRedundancyState() == 2 )
                    theManager.dispatchEvent(new Event(kMinRedundancyRegainedOid, false));
                theManager.dispatchEvent(new DetailedEvent(kMinRedundancyLostOid, true, new EventMessageFormatter(kMinRedundancyLostMsg), false, Redundancy.MinRedundancyLost.getEventId()));
                theState.setLastReportedMinRedundancyState(1);
            }
        } else {
        	// called when redundancy is regained
            if (theState.getLastReportedMinRedundancyState() != 2 ) {
                // Leaving the initial state just records 2 with no event; only a recorded 1 sends
                // the lost event inactive and then the regained event active, in that order.
                if (theState.getLastReportedMinRedundancyState() == 1 ) {
                    logger.info("MinRedundancyFiringLogicRule.calculate(): firing MinimumRedundancyRegained event ");
                    theManager.dispatchEvent(new Event(kMinRedundancyLostOid, false));
                    theManager.dispatchEvent(new DetailedEvent(kMinRedundancyRegainedOid, true,
                                                                new EventMessageFormatter(kMinRedundancyRegainedMsg), true, Redundancy.MinRedundancyRegained.getEventId()));
                }
                theState.setLastReportedMinRedundancyState(2);
            }
        }
        return;
    }
}
