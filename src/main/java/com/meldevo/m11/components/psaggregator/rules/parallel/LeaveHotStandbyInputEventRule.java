/*
 * Clears the hot-standby flag of a power source in theState when its SilconSwitchedOffStandby
 * event arrives active, undoing what EnterHotStandbyInputEventRule sets. getConsumedEvents returns
 * that single event id, and update receives the event with the sender's index.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeaveHotStandbyInputEventRule extends PSAggregatorRule implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(LeaveHotStandbyInputEventRule.class);

    public LeaveHotStandbyInputEventRule() { super(); }

    @Override
	public Iterator<ObjectId> getConsumedEvents() 
    {
    	Vector<ObjectId>v = new Vector<ObjectId>();
    	v.add(OperationalEvents.SilconSwitchedOffStandby.getObjectId());
        return v.iterator();
    }

    @Override
	public void update(Event e, int ps_index) 
    {
        // The inactive edge is ignored, so the flag is set again only through the enter-standby
        // event.
        if (e.isActive()) {
            logger.info("LeaveHotStandbyInputEventRule: got an update from PS " + ps_index );
            theState.setHotStandby(ps_index, false);
        }
    }
}
