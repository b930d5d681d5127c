/*
 * Records that a power source has communication again and raises a resolved notice for it. On an
 * active CommunicationEstablished event, update sets the source's reported, comm and net comm
 * flags in the shared AggregatorState. It then reads the source's IP address from the manager's
 * data bus and dispatches an active CannotCommunicateResolved event carrying its host name. Both
 * setters must run before update.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.CannotCommunicateFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CannotCommunicateResolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

public class CommEstablishedInputEventRule implements IEventRule {
	private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

	private static final String kCannotCommunicateResolvedMsg = "CannotCommunicateResolvedFlexEvent";
	private static final ObjectId kCannotCommunicateResolvedOid = CannotCommunicateResolved.kOid;

	public CommEstablishedInputEventRule() {

	}

	public Iterator getConsumedEvents() {

		Vector r = new Vector();

		r.add(CommunicationEstablished.kOid);

		return r.iterator();
	}

	// Public methods

	public void update(Event theEvent, int thePowerSourceId) {
		// Inactive events change no flags and dispatch nothing.
		if (theEvent.isActive()) {
			DEBUG.Trace("CommEstablishedInputEventRule: got an update from PS " + thePowerSourceId);
			theState.setPowerSourceReported(thePowerSourceId, true);
			theState.setCommEstablished(thePowerSourceId, true);
			theState.setNetCommEstablished(thePowerSourceId, true);

			M11Debug.log("CommEstablishedInputEventRule: got an update from PS " + thePowerSourceId);
			//generate a cannot comm resolved event
			try {
				// Any exception from the data bus read, the InetAddress cast, a null address or
				// the dispatch is caught and dropped; the flags set above stay set, and only the
				// resolved event is skipped.
				InetAddress ip = (InetAddress) theManager.dataBusGet(thePowerSourceId, TCPIPCommunication.IpAddress.getObjectId());

				theManager.dispatchEvent(new Event(kCannotCommunicateResolvedOid, true, new CannotCommunicateFormatter(kCannotCommunicateResolvedMsg, ip.getHostName())));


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
