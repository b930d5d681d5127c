/*
 * Consumes NetCommunicationLost events from each PS and turns each active one into two effects: it
 * clears that PS's entry in the shared network-communication flags, which
 * NetCommLostFiringLogicRule counts against the redundancy total, and it dispatches a
 * CannotCommunicate group event naming the PS's host. The host comes from the PS's IP address on
 * the data bus, resolved through the host-name lookup table. Inactive events change nothing.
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

/**
 * NetCommLostInputEventRule is the policy that _consumes_ the input events that will
 * lead the PS to go into the failure domain
 */
public class NetCommLostInputEventRule 
	extends PSAggregatorRule 
	implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(NetCommLostInputEventRule.class);

	private final static String kCannotCommunicateMsg = "CannotCommunicateFlexEvent";
	private final static ObjectId kCannotCommunicateOid = Communication.CannotCommunicate.getObjectId();
	
	public NetCommLostInputEventRule() {}
	
	/**
	 * This rule subscribe to "NetCommunicationLost"
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		// A new single-entry Vector is built on each call, so callers never share an iterator.
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(Communication.NetCommunicationLost.getObjectId());
		
		return consumedEvents.iterator(); 
	}

	/**
	 * Marks the PS as having lost network communication and reports a CannotCommunicate event for its address
	 */
	public void update (Event event, int psNumber) {
		// Only active events are handled; this rule never sets the flag back to true.
		if(event.isActive()) {												
			logger.info("NetCommLost: got an update from PS " + psNumber);

			// Set before the address lookup, so the PS still counts as lost if the lookup throws.
			theState.setNetCommEstablished(psNumber, false);
			try
			{
		        InetAddress outputAdaptorUPSAddress = 
		        		(InetAddress) theManager.dataBusGet(
		        					psNumber,
		        					TCPIPCommunication.IpAddress.getObjectId() );		       
		        // Dispatched on every active update, with no last-reported-state guard like the
		        // firing rule's.
		        theManager.dispatchEvent( 
							new AdvancedGroupEvent(
									kCannotCommunicateOid,
									true,
									new CannotCommunicateFormatter(
											kCannotCommunicateMsg, 
											HostNameLookUpTable.getInstance().lookUp(outputAdaptorUPSAddress)),
									theState.getAggregatorIdx(),
									theState.getAdvancedGroupName(),
									false,
									Communication.CannotCommunicate.getEventId()
													));
			}
			catch (InvalidObjectIdException e)
			{
				// On an invalid object id, the error is only logged and no CannotCommunicate event
				// is sent.
				logger.info(e);
			}
		}
	}
}
