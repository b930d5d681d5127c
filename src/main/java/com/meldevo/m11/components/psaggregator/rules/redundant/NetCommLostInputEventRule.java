/*
 * Marks a power source as lacking net communication when an active NetCommunicationLost event
 * arrives from it. It then dispatches a CannotCommunicate event that names the source's host,
 * found from the IP address read off the data bus. Inactive events are ignored, so this rule never
 * sets the flag back to established.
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

public class NetCommLostInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final String kCannotCommunicateMsg =
			"CannotCommunicateFlexEvent";

	private static final ObjectId kCannotCommunicateOid =
			Communication.CannotCommunicate.getObjectId();

	private static final Logger logger = LogManager.getLogger(NetCommLostInputEventRule.class);

	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(Communication.NetCommunicationLost.getObjectId());
		return(oids.iterator());
	}

	public void update(Event theEvent, int ps_id)
	 {
		if (theEvent.isActive())
		{
			logger.info("NetCommLostInputEventRule: got an update from PS " + ps_id);
			// The flag is set before the lookup, so NetCommLostFiringLogicRule counts this source
			// even if reading the IP address fails below.
			theState.setNetCommEstablished(ps_id, false);

			try
			{
				// The cast requires the data bus value for IpAddress to be an InetAddress.
				InetAddress theIpAddr =
					(InetAddress)theManager.dataBusGet(
						ps_id, TCPIPCommunication.IpAddress.getObjectId());

				theManager.dispatchEvent(new DetailedEvent(kCannotCommunicateOid,
						true,
						new CannotCommunicateFormatter(kCannotCommunicateMsg,
								HostNameLookUpTable.getInstance().lookUp(theIpAddr)),
						false, Communication.CannotCommunicate.getEventId()));
			}
			catch (InvalidObjectIdException e)
			{
				// An InvalidObjectIdException is only logged. The source stays marked as lost, but
				// no CannotCommunicate event is sent for it.
				logger.info(e);
			}
		}
	 }  //update

}
