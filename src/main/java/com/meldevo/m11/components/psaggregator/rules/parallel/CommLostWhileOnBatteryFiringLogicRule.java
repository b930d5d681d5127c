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
 * This Rule fires the comm to an individual UPS lost while on battery message.
 */
public class CommLostWhileOnBatteryFiringLogicRule extends PSAggregatorRule implements IRule {
    private static final ObjectId kCommEstablishedOid = Communication.CommunicationEstablished.getObjectId();
    private static final ObjectId kCommLostOid = Communication.CommunicationLost.getObjectId();
    private static final String kCommLostWhileOnBatteryMsg = "CommunicationLostWhileOnBattFlexEvent";
    private static final ObjectId kCommLostWhileOnBatteryOid = Communication.CommunicationLostOnBattery.getObjectId();
    private static final ObjectId kNetCommLostOid = Communication.NetCommunicationLost.getObjectId();
    private static final Logger logger = LogManager.getLogger(CommLostWhileOnBatteryFiringLogicRule.class);

    /**
     * Constructor
     */
    public CommLostWhileOnBatteryFiringLogicRule() {
        super();
    }

    /**
     * Fires CommLostWhileOnBattery event.
     * Fires the event if the last reported battery state is 2 or 3 and no unit has both network and UPS communication established
     */
    public void calculate() {
        // Clears whichever earlier comm state is active, then posts the battery variant, so only
        // one comm state is shown.
        if (isEventOccur()) {
            logger.info("CommLostWhileOnBatteryFiringLogicRule.calculate(): firing CommLost event ");
            //first disable any previous states (if any)
            // reported comm state: 1 = established, 2 = lost, 3 = net comm lost, 4 = lost while on battery
            if (theState.getLastReportedCommState() == 1) {
                theManager.dispatchEvent(new Event(kCommEstablishedOid, false));
            } else if (theState.getLastReportedCommState() == 2) {
                theManager.dispatchEvent(new Event(kCommLostOid, false));
            } else if (theState.getLastReportedCommState() == 3) {
                theManager.dispatchEvent(new Event(kNetCommLostOid, false));
            }

            //then dispatch CommLostWhileOnBattery
            theManager.dispatchEvent(new DetailedEvent(kCommLostWhileOnBatteryOid, true,
                                                              new EventMessageFormatter(kCommLostWhileOnBatteryMsg),
                                                              false, Communication.CommunicationLostOnBattery.getEventId()));

            // State 4 blocks CommLostFiringLogicRule from replacing this event with a plain
            // CommLost.
            theState.setLastReportedCommState(4);
        }

    }// end calculate

    /**
     * True when the last battery state is 2 or 3, no unit has both network and UPS comm, and state
     * 4 is not already reported.
     */
    private boolean isEventOccur() {
        logger.info("CommLostWhileOnBatteryFiringLogicRule.isEventOccure()");
        logger.info("CommLostWhileOnBatteryFiringLogicRule.isEventOccure() LastReport:" +
                    theState.getLastReportedBatteryState());
        boolean result = false;
        if (((theState.getLastReportedBatteryState() == 2) ||
             (theState.getLastReportedBatteryState() == 3)) &&
            AggregatorState.all(AggregatorState.and(theState.getNetCommEstablished(), theState.getCommEstablished()),
                                false)) {
            // LastReportedCommState check avoids dispatching the same event again.
            if (theState.getLastReportedCommState() != 4) {
                result = true;
            }
        }
        return result;
    }


} //end CommLostWhileOnBatteryFiringLogicRule.java
