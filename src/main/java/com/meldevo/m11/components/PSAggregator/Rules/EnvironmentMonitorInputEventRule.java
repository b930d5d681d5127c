/*
 * Forwards environment monitor events unchanged through the aggregator: getConsumedEvents lists
 * the event ids this rule takes, and update hands each matching event straight back to the manager
 * for dispatch. No aggregated state is read or changed, so contact, probe and communication events
 * from any power source pass through one by one. setEventAggregatorRuleManager must be called
 * before the first update, because update dispatches through the stored manager.
 */
package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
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

public class EnvironmentMonitorInputEventRule implements IEventRule {

	private AggregatorState theState;
	/**
	 * Receives every forwarded event; while it is still null, update fails with a
	 * NullPointerException instead of dispatching.
	 */
	private EventAggregatorRuleManager theManager;
	
	
	/**
	 * Used to let the EventAggregatorRuleManager framework know that all
	 * incoming environment monitor base class events should be routed via
	 * this rule.  
	 */
	public Iterator getConsumedEvents() {
		// A new Vector is built on each call, so every caller gets its own iterator over the same
		// twenty ids.
		Vector consumedObjectIds = new Vector();
        // Four numbered contact inputs each have a fault id and a matching normal id, so both the
        // raising and the clearing of each contact are consumed.
        consumedObjectIds.add(ContactFault1.kOid);
        consumedObjectIds.add(ContactFault2.kOid);
        consumedObjectIds.add(ContactFault3.kOid);
        consumedObjectIds.add(ContactFault4.kOid);
        consumedObjectIds.add(ContactNormal1.kOid);
        consumedObjectIds.add(ContactNormal2.kOid);
        consumedObjectIds.add(ContactNormal3.kOid);
        consumedObjectIds.add(ContactNormal4.kOid);
        // Communication status ids are consumed as well, so changes in the link to the environment
        // monitor reach listeners the same way as sensor readings.
        consumedObjectIds.add(EnvironmentCommunicationEstablished.kOid);
        consumedObjectIds.add(EnvironmentCommunicationLost.kOid);
        consumedObjectIds.add(EnvironmentNoCommunicationSinceLastReboot.kOid);
        // The two probes each report in-range and out-of-range for both humidity and temperature,
        // which gives eight probe ids.
        consumedObjectIds.add(HumidityInRangeProbe1.kOid);
        consumedObjectIds.add(HumidityInRangeProbe2.kOid);
        consumedObjectIds.add(HumidityOutOfRangeProbe1.kOid);
        consumedObjectIds.add(HumidityOutOfRangeProbe2.kOid);
        consumedObjectIds.add(TempInRangeProbe1.kOid);
        consumedObjectIds.add(TempInRangeProbe2.kOid);
        consumedObjectIds.add(TempOutOfRangeProbe1.kOid);
        consumedObjectIds.add(TempOutOfRangeProbe2.kOid);
        consumedObjectIds.add(IntegratedEnvCommunicationEstablished.kOid);
        
	    return consumedObjectIds.iterator();
	}
	
	/**
	 * The environment events coming into this method are passed on 
	 * immediately.
	 */
	public void update(Event theEvent, int index){
		// The object id is written to the trace so each forwarded event can be matched to its kind
		// in the debug output.
		DEBUG.Trace(new StringBuffer().append("EnvironmentMonitorInputEventRule: Passing on Environment event: ")
			.append(theEvent.getObjectId()).toString());
		// The same Event object is passed on and the index is dropped, so which power source
		// raised the event is not added to what gets dispatched.
		theManager.dispatchEvent(theEvent);
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {

		this.theManager = theManager;
	}

	public void setAggregatorState(AggregatorState theState) {

		this.theState = theState;
	}

}
