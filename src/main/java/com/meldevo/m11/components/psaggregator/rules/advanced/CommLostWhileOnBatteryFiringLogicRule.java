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
 * Raises CommunicationLostOnBattery. It first clears the one previously reported established,
 * lost, or net-lost event.
 */
public class CommLostWhileOnBatteryFiringLogicRule extends PSAggregatorRule
		implements IRule
{
    /** 
     * logger object
     */
    private static final Logger logger = LogManager.getLogger(CommLostWhileOnBatteryFiringLogicRule.class);

    private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
    private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
    private static final String kCommLostWhileOnBatteryMsg = "CommunicationLostWhileOnBattFlexEvent";
    private static final ObjectId kCommLostWhileOnBatteryOid = Communication.CommunicationLostOnBattery.getObjectId();
    private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();

    /**
     * calculate fires the appropriate events based on the communication
     * lost while on battery state. Whenever communication lost whie on battery state changes from
     * state other than comm lost while on battery to comm lost while on battery, comm lost while on battery events are sent out
     * all comm established events are reset 
     * The last reported communication state is saved.  The last reported communication 
     * state is set according to the new state. 
     */
    @Override
    public void calculate()
    {
        // last reported comm state: 1 = established, 2 = lost, 3 = net comm lost, 4 = lost while on battery
        if (isEventOccur())
        {
            logger.info("CommLostWhileOnBatteryFiringLogicRule.calculate(): firing CommLost event ");
            if(theState.getLastReportedCommState() == 1){
                theManager.dispatchEvent(new AdvancedGroupEvent(kCommEstablishedOid, false,
                        theState.getAggregatorIdx(),
                        theState.getAdvancedGroupName()));
            }else if(theState.getLastReportedCommState() == 2){
                theManager.dispatchEvent(new AdvancedGroupEvent(kCommLostOid, false,
                    theState.getAggregatorIdx(),
                    theState.getAdvancedGroupName()));
            }else if(theState.getLastReportedCommState() == 3){
                 theManager.dispatchEvent(new AdvancedGroupEvent(kNetCommLostOid, false,
                            theState.getAggregatorIdx(),
                            theState.getAdvancedGroupName()));
            }
            
            theManager.dispatchEvent(new AdvancedGroupEvent(kCommLostWhileOnBatteryOid,true, 
                            new EventMessageFormatter(kCommLostWhileOnBatteryMsg), theState.getAggregatorIdx(),
                            theState.getAdvancedGroupName(), false, Communication.CommunicationLostOnBattery.getEventId()));
            // State 4 blocks all three conditions below, so the event fires at most once until
            // another rule changes the state.
            theState.setLastReportedCommState( 4 );
        }
    }
    
    /**
     * The appropriate communication lost while on battery event 
     * is determined by checking following conditions
     * If more than the redundant number of UPSs are on battery with communication lost,
     *  all UPSs have network communication and all have reported, a comm lost while on battery is generated.
     * If more than the redundant number of UPSs are on battery with network communication lost,
     *  a comm lost while on battery is generated.
     * If at least the redundant number of UPSs are on battery with network communication lost and
     *  more than the redundant number are on battery with communication lost,
     *  a comm lost while on battery is generated.
     * Each condition also requires that the matching state was not already reported.
     * @return TRUE if any of the above conditions are TRUE
     * Otherwise FALSE
     */
    private boolean isEventOccur() {
        boolean result = false;
        boolean[] noCommEstablishedArray = AggregatorState.not(theState.getCommEstablished());
        boolean[] noNetCommEstablishedArray = AggregatorState.not(theState.getNetCommEstablished());
        
        // Condition 1 covers comm lost on battery while the network is fully up and all units have
        // reported. It does not apply after a plain loss (2) has been reported.
        if(AggregatorState.find_matches(AggregatorState.and(noCommEstablishedArray, theState.getOnBattery()), true) > theState.getTotalRedundantUps()&&
                    AggregatorState.all(theState.getNetCommEstablished(), true) && (AggregatorState.all(theState.getPowerSourceReported(), true)==true) && 
                    (theState.getLastReportedCommState() != 2)&&
                   theState.getLastReportedCommState() != 4){
            result = true;
        }else if(AggregatorState.find_matches(AggregatorState.and(noNetCommEstablishedArray , theState.getOnBattery()), true) > theState.getTotalRedundantUps()&&
                theState.getLastReportedCommState() != 3 &&
                   theState.getLastReportedCommState() != 4) {
             result = true;    
        }else if(AggregatorState.find_matches(AggregatorState.and(noNetCommEstablishedArray, theState.getOnBattery()), true) >= theState.getTotalRedundantUps()&&
                 AggregatorState.find_matches(AggregatorState.and(noCommEstablishedArray , theState.getOnBattery()), true) > theState.getTotalRedundantUps() &&
                 theState.getLastReportedCommState() != 2 &&
                 theState.getLastReportedCommState() != 3 &&
                 theState.getLastReportedCommState() != 4)    {
            result = true;
        }
        
        return result;
    }
}
