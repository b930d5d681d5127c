package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.PowerSourceTurnOffInitiated;

/**
 * This class calculates when to finally post the PowerSourceTurnOffInitiated
 * event or clear the reported turn off state.  
 */
public class TurnOffInitiatedFiringLogicRule implements IRule {

    private static final String kPowerSourceTurnOffInitiatedMsg = 
    	"PowerSourceTurnOffInitiatedFlexEvent";
    private static final ObjectId kTurnOffInitiatedOid = 
    	PowerSourceTurnOffInitiated.kOid;

    private EventAggregatorRuleManager theManager;
    private AggregatorState theState;
    
    /**
     * This method is called upon any update to state and contains the logic 
     * to calculate if a posting should occur.
     */
    public void calculate() {
    	
    			// Minimum number of units the load needs.
    			int numberOfUnits = theState.getUnitsRequiredForLoad();
    	boolean[] availableToPowerLoad = theState.getAvailableToPowerLoad();
    	boolean[] commEstablished = theState.getCommEstablished(); 
    	boolean[] netCommEstablished = theState.getNetCommEstablished();
    	boolean[] turnOffInitiated = theState.getUpsTurnOffInitiated();
    	
    	int countOfAvailable = 0;
    	// A unit counts as available when it can power the load and has no turn-off pending. The
    	// arrays are assumed to be the same length.
    	for (int ii=0; ii < availableToPowerLoad.length; ii++) {
    		
    		if (availableToPowerLoad[ii] && !turnOffInitiated[ii]){
                
    			countOfAvailable++;
            }
    	}

  		// Despite its name, this holds the units with a turn-off initiated that are online at
  		// network level.
  		boolean[] turnOffAndOnlineButNoComm = theState.and(turnOffInitiated,
  														   netCommEstablished);
  		boolean[] turnOffAndOnlineAndCommOk = theState.and(turnOffAndOnlineButNoComm,
				   								    	   commEstablished);
  		   
    	// fire PowerSourceTurnOffInitiated if the number of available units 
    	// is less than the minimum number needed by the load, any unit with a 
    	// turn off initiated is reporting online with good communication and 
    	// the last reported state was 0 (turned back on). 
    	if ( (numberOfUnits > countOfAvailable) && 
    		 (theState.any(turnOffAndOnlineAndCommOk, true))) 
    	{    	
    		// The state goes from 0 to 1 so the event is posted once. No inactive event is ever
    		// dispatched here; only the state is reset.
    		if (theState.getLastReportedUpsTurnOffState() == 0) {
    			if(M11Debug.Development) {
    				M11Debug.log("firing TurnOffInitiated event ");
    			}
                theManager.dispatchEvent(
                		new Event(kTurnOffInitiatedOid, true, 
                		new EventMessageFormatter(kPowerSourceTurnOffInitiatedMsg)));
    			theState.setLastReportedUpsTurnOffState(1);
    		}
    	}
    	// Reset the reported state to 0 once the condition no longer holds.
        else {
    		if (theState.getLastReportedUpsTurnOffState() == 1) { 
    			if(M11Debug.Development) {
    				M11Debug.log("Clear TurnOffInitiated state");    				
    			}
    			theState.setLastReportedUpsTurnOffState(0);
    		}
    	}
	}

	public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager) {
		this.theManager = theManager;
	}

	public void setAggregatorState(AggregatorState theState) {

		this.theState = theState;
	}
}
