/*
 * Feeds per-unit BatteryDischarged reports into shared state. It subscribes to that single object
 * id, and on an active report it marks the reporting unit discharged for the battery firing rules
 * to use.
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

public class BatteryDischargedInputEventRule 
	extends PSAggregatorRule
	implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(BatteryDischargedInputEventRule.class);
	
	public BatteryDischargedInputEventRule()
	{
	}
	@Override
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> v = new Vector<ObjectId>();
		ObjectId BatteryDischargedOid = 
			Battery.BatteryDischarged.getObjectId();
		v.add(BatteryDischargedOid);
		return v.iterator();
	}

	@Override
	public void update(Event event, int psIndex) {
		// Inactive reports are ignored; an active BatteryChargeInRange report, handled by the
		// companion input rule, is what clears this flag.
		if(event.isActive()){
			logger.info(
				"BatteryDischargedInputEventRule: got an update from PS "
					+psIndex
			);
			// psIndex must be a valid slot in the per-unit arrays.
			theState.setDischarged(psIndex,true);	
		}
	}

}
