/*
 * Passes environmental events on to theManager unchanged rather than recording them per power
 * source. These are contact faults and normals, temperature and humidity probe range changes, and
 * environment communication status. getConsumedEvents lists the twenty event ids this rule takes.
 * update dispatches whatever event it receives without reading the power source index or the
 * active flag.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvironmentMonitorInputEventRule extends PSAggregatorRule implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(EnvironmentMonitorInputEventRule.class);

    public EnvironmentMonitorInputEventRule()  { super(); }

    @Override
	public Iterator<ObjectId> getConsumedEvents() {
    	// Each id added here is one this rule declares it consumes; paired fault and normal, and
    	// in-range and out-of-range ids, are both listed so both states of each condition are
    	// declared.
    	Vector<ObjectId>v = new Vector<ObjectId>();
    	v.add(EnvironmentalEvents.ContactFault1.getObjectId());
    	v.add(EnvironmentalEvents.ContactFault2.getObjectId());
    	v.add(EnvironmentalEvents.ContactFault3.getObjectId());
    	v.add(EnvironmentalEvents.ContactFault4.getObjectId());
    	v.add(EnvironmentalEvents.ContactNormal1.getObjectId());
    	v.add(EnvironmentalEvents.ContactNormal2.getObjectId());
    	v.add(EnvironmentalEvents.ContactNormal3.getObjectId());
    	v.add(EnvironmentalEvents.ContactNormal4.getObjectId());
    	v.add(EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId());
    	v.add(EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId());
    	v.add(EnvironmentalEvents.EnvironmentNoCommunicationSinceLastReboot.getObjectId());
    	v.add(EnvironmentalEvents.HumidityInRangeProbe1.getObjectId());
    	v.add(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId());
    	v.add(EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId());
    	v.add(EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId());
    	v.add(EnvironmentalEvents.TempInRangeProbe1.getObjectId());
    	v.add(EnvironmentalEvents.TempInRangeProbe2.getObjectId());
    	v.add(EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId());
    	v.add(EnvironmentalEvents.TempOutOfRangeProbe2.getObjectId());
    	v.add(EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId());

        return v.iterator();
    }

    @Override
	public void update(Event e, int ps_index) {
        // Unlike the other input rules here, nothing is written to theState and neither ps_index
        // nor e.isActive() is consulted, so inactive events are forwarded as well.
        logger.info("EnvironmentMonitorInputEventRule: Passing on Environment event: "  + e.getObjectId());
        theManager.dispatchEvent(e);
    }
}
