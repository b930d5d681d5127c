/*
 * Keeps each power source's smart boost flag in the shared AggregatorState in step with its
 * SmartBoostEnabled events, which getConsumedEvents lists as the only input;
 * OnSmartBoostFiringLogicRule reads these flags.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;

import java.util.Iterator;
import java.util.Vector;

public class OnSmartBoostInputEventRule implements IEventRule {

    private EventAggregatorRuleManager theManager;
	private AggregatorState theState;

    public Iterator getConsumedEvents(){
        Vector v = new Vector();
        v.add(SmartBoostEnabled.kOid);
        return v.iterator();
    }

	public void update(Event event, int entityIndex) {
        // Logged for every event, active or not, when development debugging is on.
        if(M11Debug.Development)
            M11Debug.log(">> OnSmartBoostInputEventRule: got an update from PS " + entityIndex);
        // An active event also clears that source's on-battery and low-battery flags; an inactive
        // one clears only smart boost, leaving the battery flags untouched.
        if (event.isActive()){
								theState.setOnSmartBoost(entityIndex,true);
								theState.setOnBattery(entityIndex,false);
								theState.setLowBattery(entityIndex,false);
										}
									else{
										theState.setOnSmartBoost(entityIndex,false);
									     }
    }

    public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager){
    	this.theManager = theManager;
    }

    public void setAggregatorState(AggregatorState theState){
    	this.theState = theState;
    }

}
