/*
 * Records in theState that a power source reported low battery, for LowBatteryFiringLogicRule to
 * count. getConsumedEvents returns only the LowBattery event id, and update receives it with the
 * sending unit's index.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowBatteryInputEventRule extends PSAggregatorRule implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(LowBatteryInputEventRule.class);

    public LowBatteryInputEventRule() 
    {
        super();
    }

    @Override
	public Iterator<ObjectId> getConsumedEvents() 
    {
    	Vector<ObjectId>v = new Vector<ObjectId>();
    	v.add(Battery.LowBattery.getObjectId());
        return v.iterator();
    }

    @Override
	public void update(Event e, int ps_index) 
    {
        // Only an active event sets the flag; an inactive one leaves it as it is.
        if (e.isActive()) {
            logger.info("LowBatteryInputEventRule: got an update from PS " + ps_index );
            theState.setLowBattery(ps_index, true);
        }
    }
}
