package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IRule;

/**
 * Updates the current aggregate redundancy state
 *
 */
public class SystemRedundancyStateUpdateRule implements IRule {

    private EventAggregatorRuleManager theManager;
    private AggregatorState theState;


    /**
     * Calculates and sets the systems redundancy state.
     */
    @Override
	public void calculate() {
    	
    	// count the units available to power the load
    	int numberUnitsRequiredForLoad = theState.getUnitsRequiredForLoad();
    	// Counts the entries of getAvailableToPowerLoad that are true.
    	int nRemainingUnits = 0;
    	
    	boolean[] availableToPowerLoad = theState.getAvailableToPowerLoad();    	
        for (int i=0; i<availableToPowerLoad.length; i++) {
        	if (availableToPowerLoad[i])
        		nRemainingUnits++;
        }

        // 1: enough units for the load, 2: not enough units
        int redundancyState;
        // Equal counts as enough: with 2 units required and 2 available the state is 1; with 1
        // available it is 2. When 0 units are required, the state is always 1, even with an empty
        // array.
        if (nRemainingUnits >= numberUnitsRequiredForLoad) {
        	redundancyState = 1;
		} else {
			redundancyState = 2;
		}     	 
         
        // Only stores the state; this rule dispatches no event.
        theState.setSystemRedundancyState(redundancyState);    	
    }
    
        

    /**
     * Sets the event manager
     */
    @Override
	public void setEventAggregatorRuleManager(EventAggregatorRuleManager inManager) {
         theManager = inManager;
         
    }

    /**
     * Sets the aggregator state
     */
    @Override
	public void setAggregatorState(AggregatorState inState) {
         theState = inState; 
    }
    
  
}
