/*
 * Passes BatteryAdded and BatteryRemoved events from any power supply straight through to the rule
 * manager, without aggregating them. It keeps no AggregatorState: that setter discards its
 * argument. Only the manager setter matters, and it must run before update because update
 * dispatches through it.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BatteryCountInputEventRule implements IEventRule {

	private static final Logger logger = Logger.getLogger( BatteryCountInputEventRule.class );
	private EventAggregatorRuleManager theManager;

	/**
	 * Two ids are listed, so the manager routes both added and removed events to this one rule.
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> returnValue = new Vector<ObjectId>();
		returnValue.add(Battery.BatteryAdded.getObjectId());
		returnValue.add(Battery.BatteryRemoved.getObjectId());
		return returnValue.iterator();
	}

	public void setAggregatorState(AggregatorState state) {
		// throw away.
	}

	public void setEventAggregatorRuleManager(
			EventAggregatorRuleManager manager) {
		this.theManager = manager;
	}

	/**
	 * Unlike the other input rules, this does not check isActive, so active and inactive events
	 * are both forwarded as received. psNumber is used only in the log line.
	 */
	public void update(Event event, int psNumber) {
		logger.info("BatteryCountInputEventRule: Passing on event: " + event.getObjectId() );
		theManager.dispatchEvent(event);
	}

}
