/*
 * Contract for an event rule: it receives aggregator state and the rule manager, takes events
 * tagged with a power-source index, and lists the event ids it consumes.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.event.Event;

import java.util.Iterator;

public interface IEventRule {
	
	public void setAggregatorState (AggregatorState theAggregatorState);
	
	public void setEventAggregatorRuleManager (EventAggregatorRuleManager theEventAggregatorRuleManager);
	
	public void update(Event event, int powerSourceIndex);

	public Iterator getConsumedEvents();
}
