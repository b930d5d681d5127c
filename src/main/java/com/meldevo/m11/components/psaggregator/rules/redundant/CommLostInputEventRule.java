/*
 * Handles each active CommunicationLost event from one power source. It marks that source in the
 * shared theState as reported and not communicating, with its network flag set to communicating.
 * It then dispatches a CannotCommunicate event naming the source's host. The firing rules count
 * these flags to decide the aggregate lost events.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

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

public class CommLostInputEventRule extends PSAggregatorRule implements IEventRule {
	
	private static final ObjectId kCannotCommunicateOid = Communication.CannotCommunicate.getObjectId();
	private static final String kCannotCommunicateUPSMsg = "CannotCommunicateUPSFlexEvent";
	private static final Logger logger = LogManager.getLogger(CommLostInputEventRule.class);
	
	public CommLostInputEventRule() {
		super();
	}

	/**
	 * Subscribes this rule to CommunicationLost only.
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(Communication.CommunicationLost.getObjectId());
		return consumedEvents.iterator();
	}
	
	public void update(Event e, int index) {
		if(e.isActive()) {
			logger.info("CommLostInputEventRule: got an update from PS " + index);
			// Flags are set before the address read, so they change even if that read throws.
			// Setting the network flag to true keeps this source out of the network-lost counts in
			// CommLostWhileOnBatteryFiringLogicRule.
			theState.setPowerSourceReported(index, true);
			theState.setCommEstablished(index, false);
			theState.setNetCommEstablished(index, true);
			
			InetAddress inetAddr = null;
			try {
				// The IP address is read by the source index and mapped to a host name for the
				// message.
				inetAddr = (InetAddress) theManager.dataBusGet(index, TCPIPCommunication.IpAddress.getObjectId());
				theManager.dispatchEvent(new DetailedEvent(kCannotCommunicateOid, true, 
					new CannotCommunicateFormatter(kCannotCommunicateUPSMsg, HostNameLookUpTable.getInstance().lookUp(inetAddr)), false, 
					Communication.CannotCommunicate.getEventId()));
			} catch (InvalidObjectIdException e1) {
				// A failed address read is logged, and no CannotCommunicate event is sent for this
				// update.
				logger.info(e1);
			}			
		}
	}
}
