/*
 * Forwards each listed Environment Monitor event from the power sources to the rest of the system,
 * without combining or filtering them. The manager calls getConsumedEvents to learn which event
 * ids to route here. It then calls update with each matching event, and update hands that event
 * straight back through the manager's dispatchEvent. The manager setter must have run before
 * update, since update dispatches through theManager.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault4;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal4;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentNoCommunicationSinceLastReboot;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.IntegratedEnvCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;

import java.util.Iterator;
import java.util.Vector;

/**
 * This rule automatically forwards all flex events from the Environment Monitor Component
 * of each Power Source Component to the Event Aggregator Manager to be dispatched to rest
 * of the M11 system.
 */
public class EnvironmentMonitorInputEventRule implements IEventRule {

	/**
	 * Set by setEventAggregatorRuleManager; update dispatches through it, so it must be set before
	 * the first event arrives or that call fails on null.
	 */
	private EventAggregatorRuleManager theManager;
	/**
	 * Shared aggregator state handed in by setAggregatorState, like the other rules receive.
	 */
	private AggregatorState theState;
	
	/**
	 * Define all input events from Env. Monitor Components off all Power Source Components 
	 * processed by the Power Source Aggregator Component
	 */
	public Iterator getConsumedEvents() {
        // A new Vector is built on every call, so each caller gets its own iterator over the same
        // twenty event ids.
        Vector vect = new Vector();
        // Contact inputs 1 to 4, the four fault events first and then the four normal events.
        vect.add(ContactFault1.kOid);
        vect.add(ContactFault2.kOid);
        vect.add(ContactFault3.kOid);
        vect.add(ContactFault4.kOid);
        vect.add(ContactNormal1.kOid);
        vect.add(ContactNormal2.kOid);
        vect.add(ContactNormal3.kOid);
        vect.add(ContactNormal4.kOid);
        // Communication status of the environment monitor, including the case where it has not
        // communicated since the last reboot.
        vect.add(EnvironmentCommunicationEstablished.kOid);
        vect.add(EnvironmentCommunicationLost.kOid);
        vect.add(EnvironmentNoCommunicationSinceLastReboot.kOid);
        // Humidity and then temperature for probes 1 and 2, each with an in-range and an
        // out-of-range event.
        vect.add(HumidityInRangeProbe1.kOid);
        vect.add(HumidityInRangeProbe2.kOid);
        vect.add(HumidityOutOfRangeProbe1.kOid);
        vect.add(HumidityOutOfRangeProbe2.kOid);
        vect.add(TempInRangeProbe1.kOid);
        vect.add(TempInRangeProbe2.kOid);
        vect.add(TempOutOfRangeProbe1.kOid);
        vect.add(TempOutOfRangeProbe2.kOid);
        // For the integrated monitor only the established event is listed, with no lost
        // counterpart.
        vect.add(IntegratedEnvCommunicationEstablished.kOid);
        return vect.iterator();
    }
	
	/**
	 * Get notified by the Event Arbitration Service that one of the consumed events
	 * has been updated
	 */
	public void update(Event event, int psIdx) {
		// The log string is only built when M11Debug.Development is set.
		if (M11Debug.Development)
			M11Debug.log("Passing on Environment event: " + event.getObjectId());
        // The event object is passed on as received, with its active flag and payload unchanged;
        // psIdx plays no part in the dispatch.
        theManager.dispatchEvent(event);
	}
	
	/**
	 * Wiring setter; a later call replaces the manager used by update.
	 */
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {
		this.theManager = theManager;
	}
	public void setAggregatorState(AggregatorState theState) {
		this.theState = theState;
	}
}
