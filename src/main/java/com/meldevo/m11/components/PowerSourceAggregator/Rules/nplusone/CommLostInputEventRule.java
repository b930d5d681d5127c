/*
 * Handles CommunicationLost events from one power source. An active event marks the source in the
 * shared AggregatorState as having reported, with UPS communication lost but network communication
 * still established. It then dispatches an active CannotCommunicate event that carries the
 * source's host name. Both setters must be called before update, since update uses the manager and
 * the state.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.CannotCommunicateFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CannotCommunicate;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

public class CommLostInputEventRule implements IEventRule {
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	private static final String kCannotCommunicateUPSMsg = "CannotCommunicateUPSFlexEvent";
	private static final ObjectId kCannotCommunicateOid = CannotCommunicate.kOid;

	public CommLostInputEventRule() {

	}

	/**
	 * Lists the only event OID this rule consumes.
	 */
	public Iterator getConsumedEvents() {

		Vector r = new Vector();

		r.add(CommunicationLost.kOid);

		return r.iterator();
	}

	// Public methods

	public void update(Event theEvent, int thePowerSourceId) {
		// An inactive event changes nothing here, and this rule never clears the flags set below.
		if (theEvent.isActive()) {
			DEBUG.Trace("CommLostInputEventRule: got an update from PS " + thePowerSourceId);
			// Comm loss with the UPS still counts as network comm established, which keeps this
			// source out of the net-comm-lost counts.
			theState.setPowerSourceReported(thePowerSourceId, true);
			theState.setCommEstablished(thePowerSourceId, false);
			theState.setNetCommEstablished(thePowerSourceId, true);

			//generate a cannot comm event
			try {
				// The address is read from the data bus for this source. If reading it, resolving
				// its host name or dispatching throws, the exception is swallowed and no
				// CannotCommunicate event is sent.
				InetAddress ip = (InetAddress) theManager.dataBusGet(thePowerSourceId, TCPIPCommunication.IpAddress.getObjectId());
				theManager.dispatchEvent(new Event(kCannotCommunicateOid, true, new CannotCommunicateFormatter(kCannotCommunicateUPSMsg, ip.getHostName())));
			} catch (Exception e) {}


		}
	}

	// Property Implementation

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager m) {
		theManager = m;
	}

	public void setAggregatorState(AggregatorState aState) {
		theState = aState;
	}
}
