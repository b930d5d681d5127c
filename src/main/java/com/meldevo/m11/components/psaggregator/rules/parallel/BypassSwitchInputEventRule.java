package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * BypassSwitchInputEventRule
 * subscribes to the BypassContactorFailed and BypassContactorOk events and populates the bypass switch failed array in the AggregatorState
 *
 */
public class BypassSwitchInputEventRule extends PSAggregatorRule implements IEventRule
{

	/**
	 * Constructor
	 */
	public BypassSwitchInputEventRule()
	{
		super();
	}//end constructor

	/**
	 * getConsumedEvents
	 * interface methods
	 *
	 *@return Iterator an Iterator of the ObjectIds the rule is interested in (BypassContactorFailed, BypassContactorOk)
	 */
	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector <ObjectId> consumed = new Vector<ObjectId>();

		consumed.add(Bypass.BypassContactorFailed.getObjectId());
        consumed.add(Bypass.BypassContactorOk.getObjectId());
		return consumed.iterator();
	}

	/**
	 * update
	 * implements the interface method.
	 * Sets bypass switch failed false (BypassContactorOk) or true (BypassContactorFailed) in the AggregatorState for the powersource that generated the event
	 *
	 *@param e - the Event the rule is subscribed to
	 *@param ps_index - the index of the powersource that generated the event
	 */
	public void update(Event e, int ps_index)
	{
		// Inactive events leave the array unchanged; only an active Ok or Failed event changes it.
		if (e.isActive())
		{
            // Any consumed event that is not BypassContactorOk is treated as Failed; this relies
            // on getConsumedEvents listing only those two ids.
            if(e.getObjectId().equals(Bypass.BypassContactorOk.getObjectId()))
            {
                logger.info("BypassContactorOk: got an update from PS " + ps_index);
                // Per-unit flag read by BypassSwitchFiringLogicRule, which compares the failed
                // count against spare units.
                theState.setBypassSwitchFailed(ps_index, false);
            }
            else
            {
                logger.info("BypassContactorFailed: got an update from PS " + ps_index);
                theState.setBypassSwitchFailed(ps_index, true);
            }
		}
	}

	public static final Logger logger = LogManager.getLogger(BypassSwitchInputEventRule.class);


}//end BypassSwitchInputEventRule.java
