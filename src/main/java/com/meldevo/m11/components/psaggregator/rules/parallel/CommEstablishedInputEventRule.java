package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.CannotCommunicateFormatter;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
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
 * CommEstablishedInputEventRule
 * subscribes to the CommunicationEstablished event, updates the communication state of the power source
 * and dispatches the CannotCommunicateResolved event
 *
 */
public class CommEstablishedInputEventRule extends PSAggregatorRule implements IEventRule {
    private static final String kCannotCommunicateResolvedMsg = "CannotCommunicateResolvedFlexEvent";
    private static final ObjectId kCannotCommunicateResolvedOid = Communication.CannotCommunicateResolved.getObjectId();
    private static final Logger logger = LogManager.getLogger(CommEstablishedInputEventRule.class);

    /**
     * Constructor
     */
    public CommEstablishedInputEventRule() {
        super();
    }//end constructor

    /**
     * getConsumedEvents
     * interface methods
     *
     * @return Iterator an Iterator of the ObjectIds the rule is interested in (CommunicationEstablished)
     */
    public Iterator<ObjectId> getConsumedEvents() {
        Vector <ObjectId>consumed = new Vector<ObjectId> ();
        consumed.add(Communication.CommunicationEstablished.getObjectId());
        return consumed.iterator();
    }

    /**
     * update
     * implements the interface method.
     * sets power_source_reported, comm_established and net_comm_established true.
     *
     * @param e - the Event the rule is subscribed to
     *@param ps_index - the index of the powersource that generated the event
     */
    public void update(Event e, int ps_index) {
        if (e.isActive()) {
            logger.info("CommEstablishedInputEventRule: got an update from PS " + ps_index);
            logger.info("CommEstablishedInputEventRule: got an update from PS " + ps_index);
            // Logs the counts before this update, so the totals do not yet include this unit.
            logger.info(AggregatorState.find_matches(theState.getCommEstablished(), true) + ", " +
                        AggregatorState.find_matches(theState.getNetCommEstablished(), true) + ", " +
                        AggregatorState.find_matches(theState.getPowerSourceReported(), true));
            try {
                // The IP address is looked up by power source index to name the host in the
                // message; a lookup failure skips only the Resolved event.
                InetAddress ip =
                    (InetAddress)theManager.dataBusGet(ps_index, TCPIPCommunication.IpAddress.getObjectId());
                theManager.dispatchEvent(new DetailedEvent(kCannotCommunicateResolvedOid, true,
                                                           new CannotCommunicateFormatter(kCannotCommunicateResolvedMsg,
                                                                                          HostNameLookUpTable.getInstance().lookUp(ip)), true,
                                                           Communication.CannotCommunicateResolved.getEventId()));
            } catch (InvalidObjectIdException ex) {
                logger.info(ex);
            }
            // These flags are set even when the dispatch above fails, so the aggregate state
            // always reflects the event.
            theState.setPowerSourceReported(ps_index, true);
            theState.setCommEstablished(ps_index, true);
            // Established implies net comm too, which CommEstablishedFiringLogicRule requires
            // before it fires.
            theState.setNetCommEstablished(ps_index, true); // network comm is also established for this UPS.
        }
    }

}//end CommEstablishedInputEventRule.java
