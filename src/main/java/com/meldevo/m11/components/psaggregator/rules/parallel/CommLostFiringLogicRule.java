package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This rule sends the comm lost message.
 */
public class CommLostFiringLogicRule extends PSAggregatorRule implements IRule {
    private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
    private static final String kCommLostMsg = "CommunicationLostFlexEvent";
    private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
    private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
    private static final Logger logger = LogManager.getLogger(CommLostFiringLogicRule.class);

    /**
     * CommLostFiringLogicRule constructor
     */
    public CommLostFiringLogicRule() {
        super();
    }

    /**
     * calculate
     * Fires the CommLost event.
     * Fires the event if every monitored unit has lost communication while not on battery
     */
    public void calculate() {
        // Every unit is monitored, so comm_lost_count must reach the full array length, meaning
        // every unit is counted.
        int units_monitored = theState.getCommEstablished().length;
        boolean[] not_comm_est = AggregatorState.not(theState.getCommEstablished());

        // Need to discount those UPSes which are on battery
        not_comm_est = AggregatorState.and(not_comm_est, AggregatorState.not(theState.getOnBattery()));
        int comm_lost_count = AggregatorState.find_matches(not_comm_est, true);

        // reported comm state: 1 = established, 2 = lost, 3 = net comm lost, 4 = lost while on battery
        if ((comm_lost_count >= units_monitored) && AggregatorState.all(theState.getNetCommEstablished(), true) &&
            AggregatorState.all(theState.getPowerSourceReported(), true) && (theState.getLastReportedCommState() !=
                                                                             2) &&
            (theState.getLastReportedCommState() != 4)) {
            logger.info("CommLostFiringLogicRule.calculate(): firing CommLost event ");
            //If we are firing CommLost than we should Reset any previous state in the FaultList
            //Eg. CommEstablished or NetCommLost
            if (theState.getLastReportedCommState() == 1) {
                theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
            } else if (theState.getLastReportedCommState() == 3) {
                theManager.dispatchEvent(new Event(kNetCommLostOid, false));
            }
            theManager.dispatchEvent(new DetailedEvent(kCommLostOid, true, new EventMessageFormatter(kCommLostMsg),
                                                              false, Communication.CommunicationLost.getEventId()));

            // Recorded as 2 so this rule stays quiet and CommEstablishedFiringLogicRule will clear
            // Lost when comms return.
            theState.setLastReportedCommState(2);

        }
    }// end calculate

}// end CommLostFiringLogicRule.java
