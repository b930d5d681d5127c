/*
 * Copies active LowBattery and ReturnFromLowBattery reports into theState's per-source low-battery
 * flags, indexed by source number, for LowBatteryFiringLogicRule to count.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowBatteryInputEventRule extends PSAggregatorRule implements
		IEventRule {
	private static final Logger logger = LogManager.getLogger(LowBatteryInputEventRule.class);

	public LowBatteryInputEventRule() {
		
	}
	
	/**
	 * A new Vector is built on each call, so every caller gets both ObjectIds from the start.
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(Battery.ReturnFromLowBattery.getObjectId());
		oids.add(Battery.LowBattery.getObjectId());
		return oids.iterator();
	}

	public void update(Event event, int source) {
		// Only active events change the flag; an inactive event leaves the source's last value in
		// place.
		if (event.isActive()) {
			if( event.getObjectId().equals(Battery.LowBattery.getObjectId()) ) {
				logger.info("LowBattery: got an update from PS " + source);
				theState.setLowBattery(source, true);
			} else {
				// Any other active event clears the flag, not only ReturnFromLowBattery.
				logger.info("ReturnFromLowBattery: got an update from PS " + source);
				theState.setLowBattery(source, false);			
			}
		}
	}
}
