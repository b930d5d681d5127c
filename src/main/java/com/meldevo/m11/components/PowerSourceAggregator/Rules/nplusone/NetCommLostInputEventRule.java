/*
 * Reacts to a per-source NetCommunicationLost event by marking that power source, in the shared
 * AggregatorState, as reported and without comm or net comm, then announces a CannotCommunicate
 * event naming the source's host. getConsumedEvents lists NetCommunicationLost as its one input;
 * update gets each such event with the index of the source it came from, and
 * NetCommLostFiringLogicRule reads the reported and net-comm flags it sets.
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

public class NetCommLostInputEventRule implements IEventRule {

	private static final String kCannotCommunicateMsg = "CannotCommunicateFlexEvent";

	private static final ObjectId kCannotCommunicateOid	= CannotCommunicate.kOid;

    private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

    public Iterator getConsumedEvents(){
        Vector v = new Vector();
        v.add(NetCommunicationLost.kOid);
        return v.iterator();
    }

	public void update(Event event, int entityIndex) {
        // An inactive event changes nothing, so a source's flags are not restored here when net
        // comm returns.
        if (event.isActive()){
            DEBUG.Trace("NetCommLostInputEventRule: got an update from PS " + entityIndex);

            theState.setPowerSourceReported(entityIndex,true);
            theState.setCommEstablished(entityIndex,false);
            theState.setNetCommEstablished(entityIndex,false);

			// The flags are set before the lookup, so if reading the IP address or its host name
			// throws, they stay updated and only the CannotCommunicate event is dropped.
			try {
				InetAddress ipAddress = (InetAddress) theManager.dataBusGet(entityIndex, TCPIPCommunication.IpAddress.getObjectId());
				theManager.dispatchEvent(new Event(kCannotCommunicateOid, true, new CannotCommunicateFormatter(kCannotCommunicateMsg, ipAddress.getHostName())));
			} catch (Exception e) { }
     	}
  }

    public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager){
    	this.theManager = theManager;
    }

    public void setAggregatorState(AggregatorState theState){
    	this.theState = theState;
    }
}
