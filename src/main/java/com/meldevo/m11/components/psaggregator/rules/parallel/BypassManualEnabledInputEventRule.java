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
 * BypassManualEnabledInputEventRule
 * subscribes to the BypassManualEnabled event and populates the onManualBypass and onBypassReason arrays <p>
 *
 */
public class  BypassManualEnabledInputEventRule extends PSAggregatorRule implements IEventRule
{
	/**
	 * constructor
	 */
	public  BypassManualEnabledInputEventRule()
	{
		super();
	}
	
	/**
	 * getConsumedEvents
	 * implements the interface method
	 * @return an Iterator the ObjectIds for the Bypass Enabled event
	 */
	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector <ObjectId>consumed = new Vector<ObjectId>();
		consumed.add(Bypass.BypassManualEnabled.getObjectId());
		return consumed.iterator();
	}
	
	/**
	 * update
	 * implements the interface method .
	 * sets onManualBypass to true and onBypassReason to 0 for the power source if the event is active (ie an event has occured).
	 * 
	 * @param e - the Event the rule is subscribed to (ie Bypass Enabled)
	 * @param ps_index - the id of the power source which generated the event
	 */
	public void update(Event e, int ps_index)
	{
		// Inactive events are ignored, so this rule only ever sets the flag true; nothing in this
		// rule clears it.
		if (e.isActive())
		{
			logger.info("BypassEnabled: got an update from PS " + ps_index);
			// ps_index must be a valid index into the state arrays, since it selects the power
			// source entry.
			theState.setOnManualBypass(ps_index, true);
			// Reason 0 is recorded together with the flag, so a manual bypass always replaces any
			// earlier reason for this unit.
			theState.setOnBypassReason(ps_index, 0);
		}
		
	}
	
    private static final Logger logger = LogManager.getLogger(BypassManualEnabledInputEventRule.class);

}//end BypassManualEnabledInputEventRule.java
