package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The CommLostFiringLogicRule class, extends PSAggregatorRule and
 * implements IRule. Its purpose is to determine what events to fire
 * based on what is currently in the PSAggregatorState.
 */
public class CommLostFiringLogicRule extends PSAggregatorRule implements IRule
{
    /**
     * Raises CommunicationLost when more than the redundant number of UPSs have lost comm while
     * not on battery. Units on battery are left to the on-battery rule.
     */
    private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
    private static final String kCommLostMsg = "CommunicationLostFlexEvent";
    private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
    private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
    private static final Logger logger = LogManager.getLogger(CommLostFiringLogicRule.class);

    /**
     * calculate fires the appropriate events based on the communication
     * lost state. Whenever communication lost state changes from
     * state other than comm lost to comm lost, comm lost events are sent out
     * all comm established events are reset 
     * The last reported communication state is saved.  The last reported communication 
     * state is set according to the new state. 
     */
    @Override
    public void calculate()
    {
        // last reported comm state: 1 = established, 2 = lost, 3 = net comm lost
        if ((AggregatorState.find_matches(AggregatorState.and(AggregatorState.not(theState.getCommEstablished()), AggregatorState.not(theState.getOnBattery())), true) > theState.getTotalRedundantUps()) &&
            (AggregatorState.all(theState.getPowerSourceReported(), true)==true)&&
                (theState.getLastReportedCommState() != 2))
           
        {
            logger.info("CommLostFiringLogicRule.calculate(): firing CommLost event ");
            // Clears the prior established or net-lost event. States 0 and 4 clear nothing.
            if(theState.getLastReportedCommState() == 1){
                theManager.dispatchEvent(new AdvancedGroupEvent(kCommEstablishedOid, false,
                        theState.getAggregatorIdx(),
                        theState.getAdvancedGroupName()));
            }else if(theState.getLastReportedCommState() == 3){
                theManager.dispatchEvent(new AdvancedGroupEvent(kNetCommLostOid, false,
                        theState.getAggregatorIdx(),
                        theState.getAdvancedGroupName()));
            }
            theManager.dispatchEvent(new AdvancedGroupEvent(kCommLostOid,true, 
                    new EventMessageFormatter(kCommLostMsg), theState.getAggregatorIdx(),
                    theState.getAdvancedGroupName(), false, Communication.CommunicationLost.getEventId()));
            theState.setLastReportedCommState( 2 );

        }
    }
}
