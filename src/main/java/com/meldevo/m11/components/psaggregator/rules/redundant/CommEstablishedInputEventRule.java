/*
 * Handles each active CommunicationEstablished event from one power source. It dispatches a
 * CannotCommunicateResolved event naming that source's host, then marks the source as reported and
 * communicating on both flags in the shared theState. These are the flags that
 * CommEstablishedFiringLogicRule counts when deciding the aggregate event.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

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

public class CommEstablishedInputEventRule extends PSAggregatorRule implements
		IEventRule {

	private static final String kCannotCommunicateResolvedMsg = "CannotCommunicateResolvedFlexEvent";
	private static final ObjectId kCannotCommunicateResolvedOid = Communication.CannotCommunicateResolved.getObjectId();
	private static final Logger logger = LogManager.getLogger(CommEstablishedInputEventRule.class);
	
	public CommEstablishedInputEventRule() {
		super();
	}

	/**
	 * Subscribes this rule to CommunicationEstablished only.
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(Communication.CommunicationEstablished.getObjectId());
		return consumedEvents.iterator();
	}
	
	public void update(Event e, int index) {
		// Inactive events are ignored, so clearing a CommunicationEstablished event resets no
		// flag.
		if(e.isActive()) {
			logger.info("CommEstablishedInputEventRule: got an update from PS " + index);
			logger.info("CommEstablishedInputEventRule: got an update from PS " + index );
			// These counts are taken before the flags below are set, so they show the state before
			// this update.
			logger.info(
					 AggregatorState.find_matches(theState.getCommEstablished(), true) + 
					", " + AggregatorState.find_matches(theState.getNetCommEstablished(),true) +
					", " + AggregatorState.find_matches(theState.getPowerSourceReported(), true));
			
			try {
				InetAddress inetAddr = 
					(InetAddress) theManager.dataBusGet(index, TCPIPCommunication.IpAddress.getObjectId());
				logger.info("CommEstablishedInputEventRule: firing for PS " + index);
				// A resolved event is dispatched on every active update, even when the source was
				// already marked as communicating.
				theManager.dispatchEvent(new DetailedEvent(kCannotCommunicateResolvedOid, true, 
						new CannotCommunicateFormatter(kCannotCommunicateResolvedMsg, HostNameLookUpTable.getInstance().lookUp(inetAddr)), true, 
						Communication.CannotCommunicateResolved.getEventId()));
			} catch (InvalidObjectIdException e1) {
				// If the address read throws, no resolved event is sent, but the flags below are
				// still set.
				logger.info(e1);
			}

			theState.setPowerSourceReported(index, true);
			theState.setCommEstablished(index, true);
			theState.setNetCommEstablished(index, true);
			
		}
		
	}
}
