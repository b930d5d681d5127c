/*
 * Sets the hot-standby flag of a power source in theState when its SilconSwitchedIntoStandby event
 * arrives active. getConsumedEvents returns an iterator over a one-element Vector holding that
 * event's id, and update takes the event with the sending power source's index.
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

public class EnterHotStandbyInputEventRule extends PSAggregatorRule implements IEventRule {

	private static final Logger logger = LogManager.getLogger(EnterHotStandbyInputEventRule.class);
    public EnterHotStandbyInputEventRule() {
        super();
    }

    @Override
	public Iterator<ObjectId> getConsumedEvents() {
    	Vector<ObjectId>v = new Vector<ObjectId>();
    	v.add(OperationalEvents.SilconSwitchedIntoStandby.getObjectId());
        return v.iterator();
    }

    @Override
	public void update(Event e, int ps_index) {
        // Only the active edge counts here; LeaveHotStandbyInputEventRule is the rule that clears
        // the flag.
        if (e.isActive()) {
            logger.info("EnterHotStandbyInputEventRule: got an update from PS " + ps_index );
            theState.setHotStandby(ps_index, true);
        }
    }
}
