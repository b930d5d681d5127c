package com.meldevo.m11.components.psaggregator;

public interface IRule 
{
	/*
     * Use the previously collected data to re-calculate the events produced by this rule 
     */
    public void calculate ();

    /**
     * Firing rules get the same manager and shared state as input rules, so calculate can read
     * what update stored.
     */
    void setEventAggregatorRuleManager(EventAggregatorRuleManager theEventAggregatorRuleManager);
    public void  setAggregatorState(AggregatorState theAggregatorState);
}
