/*
 * Keeps theState's per-unit internal temperature flag in step with the two temperature events a
 * power source reports. update sets the flag at ps_index from whichever of the two ids arrived,
 * and InternalTempFiringLogicRule later reads these flags.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalTempInputEventRule extends PSAggregatorRule implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(InternalTempInputEventRule.class);

    public InternalTempInputEventRule() 
    {
        super();
    }

    @Override
	public Iterator<ObjectId> getConsumedEvents() 
    {
    	Vector<ObjectId>v = new Vector<ObjectId>();
    	v.add(Temperature.MaxInternalTempExceeded.getObjectId());
    	v.add(Temperature.MaxInternalTempInRange.getObjectId());
        return v.iterator();
    }

    @Override
	public void update(Event e, int ps_index) 
    {
        logger.info("InternalTempInputEventRule: got an update from PS " + ps_index );
        // Both polarities count: in-range active or exceeded inactive marks the unit OK, while
        // in-range inactive or exceeded active marks it not OK. An event with any other id leaves
        // the flag unchanged.
        if (e.getObjectId().equals(Temperature.MaxInternalTempInRange.getObjectId()))
            theState.setInternalTempOK(ps_index, e.isActive());
        if (e.getObjectId().equals(Temperature.MaxInternalTempExceeded.getObjectId()))
            theState.setInternalTempOK(ps_index, !e.isActive());
    }
}
