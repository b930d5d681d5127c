/*
 * Handles each active CommunicationLostOnBattery event from one power source by marking that
 * source as reported and not communicating in theState.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommLostWhileOnBatteryInputEventRule extends PSAggregatorRule implements
		IEventRule {

	private static final Logger logger = LogManager.getLogger(CommLostWhileOnBatteryInputEventRule.class);
	
	public CommLostWhileOnBatteryInputEventRule() {
		super();
	}

	/**
	 * Subscribes this rule to CommunicationLostOnBattery only.
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(Communication.CommunicationLostOnBattery.getObjectId());
		return consumedEvents.iterator();
	}
	
	public void update(Event e, int index) {
		if(e.isActive()) {
			logger.info("CommLostWhileOnBatteryInputEventRule: got an update from PS " + index);
			// The network and on-battery flags are left unchanged, and inactive events change
			// nothing.
			theState.setPowerSourceReported(index, true);
			theState.setCommEstablished(index, false);
		}
		
	}
	
}
