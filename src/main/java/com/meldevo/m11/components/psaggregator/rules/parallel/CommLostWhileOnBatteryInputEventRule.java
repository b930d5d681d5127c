/*
 * Marks a power source as reported but without established communication when its
 * CommunicationLostOnBattery event arrives active. getConsumedEvents names the single event id
 * this rule handles. update receives that event together with the index of the power source it
 * came from, and changes only the inherited theState.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommLostWhileOnBatteryInputEventRule extends PSAggregatorRule implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(CommLostWhileOnBatteryInputEventRule.class);

    public CommLostWhileOnBatteryInputEventRule() 
    {
        super();
    }

    @Override
	public Iterator<ObjectId> getConsumedEvents() 
    {
    	Vector<ObjectId>v = new Vector<ObjectId>();
    	v.add(Communication.CommunicationLostOnBattery.getObjectId());
        return v.iterator();
    }

    @Override
	public void update(Event e, int ps_index) 
    {
        // An inactive event is ignored, so this rule never sets the reported or communication
        // flags back.
        if (e.isActive()) {
            logger.info("CommLostWhileOnBatteryInputEventRule: got an update from PS " + ps_index );
            theState.setPowerSourceReported(ps_index, true);
            theState.setCommEstablished(ps_index, false);
        }
    }
}
