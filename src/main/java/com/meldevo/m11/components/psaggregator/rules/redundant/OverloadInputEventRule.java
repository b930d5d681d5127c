/*
 * Sets a power source's overload flag when an active Overload event arrives from it. Inactive
 * events are ignored, so only OverloadSolvedInputEventRule clears the flag.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OverloadInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(OverloadInputEventRule.class);

	public Iterator<ObjectId> getConsumedEvents ()
	{
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(UtilityLineStatus.Overload.getObjectId());
		return(oids.iterator());
	}

	public void update(Event theEvent, int ps_id)
	{
		if (theEvent.isActive())
		{
			logger.info("OverloadInputEventRule: got an update from PS " + ps_id);
			// ps_id indexes the shared overload array that both overload firing rules count.
			theState.setOverload(ps_id, true);
		}
	}  //update
}
