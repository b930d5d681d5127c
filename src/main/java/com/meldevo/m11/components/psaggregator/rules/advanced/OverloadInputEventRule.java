/*
 * Records, per UPS, whether it currently reports an overload, for the firing rules that compare
 * the count with the redundancy level. Overload sets the UPS's flag and OverloadSolved clears it.
 * Inactive events of either kind change nothing, so a flag only changes through an active event of
 * the opposite kind.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * This class takes care of aggregating and converting the UPS Overload event from the underlying UPSs
 * 
 */
public class OverloadInputEventRule extends PSAggregatorRule implements IEventRule {

	private static final Logger logger = LogManager.getLogger(OverloadInputEventRule.class);
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.psaggregator.IEventRule#getConsumedEvents()
	 */
	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector<ObjectId> v = new Vector<ObjectId>();
		v.add(UtilityLineStatus.Overload.getObjectId());
		v.add(UtilityLineStatus.OverloadSolved.getObjectId());
		return v.iterator();
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.psaggregator.IEventRule#update(com.meldevo.m11.arch.event.Event, int)
	 */
	public void update(Event event, int ps)
	{
		// Only active events update the shared state.
		if (event.isActive())
		{        
			// Any event whose id is not Overload is treated as OverloadSolved. getConsumedEvents
			// lists only these two ids.
			if (event.getObjectId().equals(UtilityLineStatus.Overload.getObjectId()))
			{
				logger.debug("Overload: got an update from PS " + ps);
				theState.setOverload(ps, true);
			}
			else
			{
				logger.info("OverloadSolved: got an update from PS " + ps);
				theState.setOverload(ps, false);
         	}
		}
	}
	
}
