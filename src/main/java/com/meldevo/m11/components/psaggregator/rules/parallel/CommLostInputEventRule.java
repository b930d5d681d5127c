/*
 * Handles a per-unit CommunicationLost event by recording in the shared AggregatorState that the
 * unit has reported, that its UPS communication is lost and that its network communication is
 * still up, then dispatching a CannotCommunicate event naming the unit by its looked-up host name.
 * These flags feed group-level rules such as CommLostFiringLogicRule, which fires only when every
 * unit lacks UPS comm while network comm and reporting hold for all.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.CannotCommunicateFormatter;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.util.HostNameLookUpTable;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CommLostInputEventRule
 * subscribes to the CommunicationLost event of an individual UPS and dispatches the CannotCommunicate event
 */
public class CommLostInputEventRule extends PSAggregatorRule implements IEventRule {
    private static final Logger logger = LogManager.getLogger(CommLostInputEventRule.class);

    /**
     * constructor
     */
    public CommLostInputEventRule() {
        super();
    } //end constructor

    /**
     * getConsumedEvents
     *
     * @return Iterator
     */
    public Iterator<ObjectId> getConsumedEvents() {
        logger.debug("CommLostInputEventRule");
        Vector <ObjectId>consumed = new Vector<ObjectId> ();
        consumed.add(Communication.CommunicationLost.getObjectId());
        return consumed.iterator();
    }

    /**
     * update
     * sets comm_established false for the power source specified by ps_index
     * @param ps_index - the id of the power source which generated the event
     */
    public void update(Event e, int ps_index) {
        logger.debug("CommLostInputEventRule: from PS " + ps_index);
        // Inactive events change nothing; the flags are set back only when
        // CommEstablishedInputEventRule handles an established event for the unit.
        if (e.isActive()) {
            logger.info("CommLostInputEventRule: got an update from PS " + ps_index);
            // Marking the unit reported counts it toward the all-units-reported checks used by the
            // comm firing rules.
            theState.setPowerSourceReported(ps_index, true);
            theState.setCommEstablished(ps_index, false);
            // Network comm is set true because this event means only UPS communication failed; the
            // comm-lost firing rule requires every unit's network flag to be true.
            theState.setNetCommEstablished(ps_index, true);
            try {
                // The flags above are set before this lookup, so an InvalidObjectIdException only
                // skips the CannotCommunicate event and is logged at info level.
                InetAddress netAddr =
                    (InetAddress)theManager.dataBusGet(ps_index, TCPIPCommunication.IpAddress.getObjectId());
                theManager.dispatchEvent(new Event(Communication.CannotCommunicate.getObjectId(), true,
                                                   new CannotCommunicateFormatter("CannotCommunicateWithUPSFlexEvent",
                                                                                  HostNameLookUpTable.getInstance().lookUp(netAddr))));
            } catch (InvalidObjectIdException ex) {
                logger.info(ex);
            }
        }
    }

} //end CommLostInputEventRule.java
