/*
 * Contract for a rule that receives the rule manager and aggregator state, then runs calculate.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

public interface IRule {
	
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theEventAggregatorRuleManager);
	
	public void setAggregatorState(AggregatorState theAggregatorState);
	
	public void calculate();
}
