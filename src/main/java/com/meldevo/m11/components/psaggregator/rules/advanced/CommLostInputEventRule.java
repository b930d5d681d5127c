/*
 * Handles a CommunicationLost event from one source. It marks the source as reported, not
 * communicating and network-communicating, then dispatches a CannotCommunicate group event naming
 * the source's host. CommLostFiringLogicRule counts sources that lack communication and are not on
 * battery against the redundant count, and it fires only when every source has reported.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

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

public class CommLostInputEventRule extends PSAggregatorRule implements
        IEventRule
{
    /**
     * logger object
     */
    private static final Logger logger = LogManager.getLogger(CommLostInputEventRule.class);
    private static final ObjectId kCannotCommunicateOid = Communication.CannotCommunicate.getObjectId();
    private static final String kCannotCommunicateUPSMsg = "CannotCommunicateUPSFlexEvent";

    @Override
    public Iterator<ObjectId> getConsumedEvents()
    {
        Vector consumedOids = new Vector();
        consumedOids.add(Communication.CommunicationLost.getObjectId());
        return consumedOids.iterator();
    }

    @Override
    public void update(Event event, int sourceUpsIndex)
    {
        if (event.isActive())
        {
            logger.info("CommLostInputEventRule: got an update from PS "
                    + sourceUpsIndex);
            // Here the state is set before the IP lookup, the reverse of the established rule, so
            // the flags are recorded even when the lookup throws.
            theState.setPowerSourceReported(sourceUpsIndex, true);
            theState.setCommEstablished(sourceUpsIndex, false);
            // Network communication is set true, so the first branch of
            // CommLostWhileOnBatteryFiringLogicRule.isEventOccur, which needs every source
            // network-communicating, can still match.
            theState.setNetCommEstablished(sourceUpsIndex, true);
            try {
                InetAddress ip = (InetAddress)theManager.dataBusGet(sourceUpsIndex, TCPIPCommunication.IpAddress.getObjectId());
                theManager.dispatchEvent(new AdvancedGroupEvent(kCannotCommunicateOid,true, 
                        new CannotCommunicateFormatter(kCannotCommunicateUPSMsg, HostNameLookUpTable.getInstance().lookUp(ip)), theState.getAggregatorIdx(),
                        theState.getAdvancedGroupName(), false, Communication.CannotCommunicate.getEventId()));
            } catch (InvalidObjectIdException e) {
                // A failed lookup is logged only at info level, and no CannotCommunicate event is
                // sent for this source.
                logger.info(e);
            }
        }
    }
}
