/*
 * Handles a CommunicationEstablished event from one source. It dispatches a
 * CannotCommunicateResolved group event naming that source's host, then marks the source as
 * reported, communicating and network-communicating. CommEstablishedFiringLogicRule.isEventOccur
 * reads these three flags, either all of them or their counts against the units required for load,
 * to decide on the group CommunicationEstablished event.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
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

public class CommEstablishedInputEventRule extends PSAggregatorRule implements
		IEventRule {
	/** 
	 * logger object of this class 
	 */
	private static final Logger logger = LogManager.getLogger(CommEstablishedInputEventRule.class);
	
	private static final String kCannotCommunicateResolvedMsg = "CannotCommunicateResolvedFlexEvent";
	private static final ObjectId kCannotCommunicateResolvedOid = Communication.CannotCommunicateResolved.getObjectId();
	
	@Override
	public Iterator<ObjectId> getConsumedEvents() {
		Vector consumedOids = new Vector();
		consumedOids.add(Communication.CommunicationEstablished.getObjectId());
		return consumedOids.iterator();
	}

	@Override
	public void update(Event event, int sourceUpsIndex) {
		if (event.isActive()) {
			logger.info("CommunicationEstablished: got an update from PS "
					+ sourceUpsIndex);
			// These counts are read before this source's flags are set below, so they show the
			// state from before this update.
			logger.info(AggregatorState.find_matches(theState.getCommEstablished(), true) 
					                                           + ", "+ AggregatorState.find_matches(theState.getNetCommEstablished(), true) + ", "
					                                           + AggregatorState.find_matches(theState.getPowerSourceReported(), true));
			try {
				// The data-bus value for this source index is cast to InetAddress, so a value of
				// another type would throw ClassCastException, which this try block does not
				// catch.
				InetAddress ip = (InetAddress)theManager.dataBusGet(sourceUpsIndex ,TCPIPCommunication.IpAddress.getObjectId());
				logger.info("CommEstablishedInputEventRule: firing for PS " + sourceUpsIndex);
				theManager.dispatchEvent(new AdvancedGroupEvent(kCannotCommunicateResolvedOid,true, 
						       new CannotCommunicateFormatter(kCannotCommunicateResolvedMsg, HostNameLookUpTable.getInstance().lookUp(ip)), theState.getAggregatorIdx(),
						        theState.getAdvancedGroupName(), true, Communication.CannotCommunicateResolved.getEventId()));
			} catch (InvalidObjectIdException e) {
				// If the IP lookup throws InvalidObjectIdException, the resolved event is skipped,
				// but the three flags below are still set.
				logger.info(e);
			}
			// The flags are set only after the dispatch attempt, so the resolved event goes out
			// while this source still holds its previous flag values.
			theState.setPowerSourceReported(sourceUpsIndex, true);
			theState.setCommEstablished(sourceUpsIndex, true);
			theState.setNetCommEstablished(sourceUpsIndex, true);
		}
	}
}
