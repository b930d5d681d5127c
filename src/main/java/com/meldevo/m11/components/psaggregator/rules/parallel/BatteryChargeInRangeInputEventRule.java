/*
 * Feeds per-unit BatteryChargeInRange reports into shared state. It subscribes to that single
 * object id, and when a unit reports the event active it clears that unit's discharged flag, which
 * the battery firing rules then combine with status and availability.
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

public class BatteryChargeInRangeInputEventRule 
	extends PSAggregatorRule
	implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(BatteryChargeInRangeInputEventRule.class);
	
	public BatteryChargeInRangeInputEventRule()
	{
	}
	@Override
	public Iterator<ObjectId> getConsumedEvents() {
		// A new one-element list is built on each call; its iterator names the only event this
		// rule consumes.
		Vector<ObjectId> v = new Vector<ObjectId>();
		ObjectId BatteryChargeInRangeOid = 
			Battery.BatteryChargeInRange.getObjectId();
		v.add(BatteryChargeInRangeOid);
		return v.iterator();
	}

	@Override
	public void update(Event event, int psIndex) {
		// Inactive reports leave the discharged flag unchanged.
		if(event.isActive()){
			logger.info(
				"BatteryChargeInRangeInputEventRule: got an update from PS "
					+psIndex
			);
			// psIndex selects the unit's slot in the per-unit arrays, so it must lie within their
			// length.
			theState.setDischarged(psIndex,false);	
		}
	}

}
