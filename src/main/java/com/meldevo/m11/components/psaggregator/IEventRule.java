package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;

import java.util.Iterator;

public interface IEventRule 
{
	/*
     * Returns the list of Events that this Rule is interested in
     */
    public Iterator<ObjectId> getConsumedEvents();
    
    /*
     * Given an Event that the Rule is interested in, update the rule
     */
    public void update (Event theEvent, int thePSIndex);
    
    /**
     * Both setters are called to attach the rule to its manager and the shared aggregator state
     * before update is used.
     */
    public void  setEventAggregatorRuleManager(EventAggregatorRuleManager theEventAggregatorRuleManager);
    public void  setAggregatorState(AggregatorState theAggregatorState);
}
