/*
 * Handles a power source reporting PowerOff: it marks that source powered off in the shared state
 * and drops its turn-off-initiated flag. It then forwards a PowerOff event whose message names the
 * source's host, followed by a cleared TurnOffUpsStarting event. A cleared PowerOff input changes
 * nothing here; PowerRestoredInputEventRule is where the power-off flag is lowered again.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.SinglePowerFormatter;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.util.HostNameLookUpTable;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerOffInputEventRule extends PSAggregatorRule implements IEventRule {
    private static final Logger logger = LogManager.getLogger(PowerOffInputEventRule.class);
    private static final ObjectId kTurnOffUpsStartingEventOid = ShutdownEvents.TurnOffUpsStarting
    		.getObjectId();

    private static final String kPowerOffEventMsg = "PowerOffFlexEvent";

    public Iterator<ObjectId> getConsumedEvents() {
	Vector<ObjectId> ret = new Vector<ObjectId>();
	ret.add(UtilityLineStatus.PowerOff.getObjectId());
	return ret.iterator();
    }

    public void update(Event evt, int aggrIndex) {
	// Only the active edge is handled; an inactive PowerOff event leaves the state untouched.
	if (evt.isActive()) {
	    logger.info("PowerOffInputEventRule: got an update from PS " + aggrIndex);
	    theState.setPowerOff(aggrIndex, true);
	    // Powered off replaces turn-off-initiated for this source, and the flag is dropped before
	    // checkOffInitiatedbyPCNS is called so that call sees the updated flags.
	    theState.setUpsTurnOffInitiated(aggrIndex, false);
	    theState.checkOffInitiatedbyPCNS();
	    InetAddress localhostIP = null;

	    try {
		//send Power Off event
		localhostIP = (InetAddress)theManager.dataBusGet(aggrIndex, TCPIPCommunication.IpAddress.getObjectId());
		// The message carries the name HostNameLookUpTable returns for that address.
		SinglePowerFormatter powerOffMsg = new SinglePowerFormatter(kPowerOffEventMsg, HostNameLookUpTable.getInstance().lookUp(localhostIP));
		theManager.dispatchEvent(new DetailedEvent(UtilityLineStatus.PowerOff.getObjectId(), true,
		                powerOffMsg, false, UtilityLineStatus.PowerOff.getEventId()));

				//send the TurnOffUpsStarting event right after the Power off event
				theManager.dispatchEvent(new Event(kTurnOffUpsStartingEventOid, false));

	    }catch(Exception e){
		// Any failure in the lookup or a dispatch lands here and is only logged, so the remaining
		// events are not sent, while the state changes made above stay in place.
		logger.error("Failed to get localhost IP ", e);
	    }

	}
    }
}
