package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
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
 * A rule to set the netCommLost state when
 * an input event of this type is received.
 */
public class NetCommLostInputEventRule extends PSAggregatorRule
										 implements IEventRule {

    private static final ObjectId kCannotCommunicateOid = Communication.CannotCommunicate.getObjectId();
    private static final String kCannotCommunicateMsg = "CannotCommunicateFlexEvent";
    private static final Logger logger = LogManager.getLogger(NetCommLostInputEventRule.class);

  /**
   * This method is called at framework initialization time and
   * is used to specify the input events that cause this rule to be fired.
   *
   * @return Iterator<ObjectId> - An iterator containing the list of event object ids
   * that fire this rule.
   */
  public Iterator<ObjectId> getConsumedEvents(){
    Vector<ObjectId> list = new Vector<ObjectId>();
    list.add(Communication.NetCommunicationLost.getObjectId());
    return list.iterator();
  }

  /**
   * This method is called when one of the requested input events specified in
   * getConsumedEvents is "fired."
   *
   * @param event Event - The event that occurred
   * @param key int - The key (Power Source identifier)
   * for the event.
   */
	public void update(Event event, int key) {
		if (event.isActive()) {

			// Mark the power source as reported and without network communication,
			// then fire a Cannot Communicate event naming its host
			logger.info("NetCommLostInputEventRule: got an update from PS " + key);
            // The unit counts as reported even when the host lookup below fails, so firing rules
            // that AND with the reported flags can still see it.
            theState.setPowerSourceReported(key, true);
            theState.setNetCommEstablished(key, false);
            try {
				// The data bus value is cast to InetAddress; only InvalidObjectIdException is
				// caught, so any other exception from the lookup or the dispatch reaches the
				// caller.
				InetAddress ip = (InetAddress)theManager.dataBusGet(key, TCPIPCommunication.IpAddress.getObjectId());
		 		theManager.dispatchEvent(new DetailedEvent(
		 		        kCannotCommunicateOid,
		        	    true,
		      	        new CannotCommunicateFormatter(kCannotCommunicateMsg, HostNameLookUpTable.getInstance().lookUp(ip)),
		        	    false,
		        	    Communication.CannotCommunicate.getEventId()));				
            } catch (InvalidObjectIdException e) {
    			// When the IP object id is invalid, no CannotCommunicate event is sent, but the
    			// state updates above are kept.
    			logger.info(e);
            }
		}
	}

}
