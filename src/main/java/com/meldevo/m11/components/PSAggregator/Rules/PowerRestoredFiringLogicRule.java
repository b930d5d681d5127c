package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;

/**
 * This class calculates when to finally post the PowerRestored event.  
 */
public class PowerRestoredFiringLogicRule implements IRule {

    /**
     * Battery state codes used with getLastReportedBatteryState: 3 means lost comms on battery was
     * reported, 2 means that report was cleared, and 1 means PowerRestored was posted.
     */
    private static final String kOnlineMsg = "PowerRestoredFlexEvent";
    private static final String kLostCommsOnBatteryMsg = "CommunicationLostWhileOnBattFlexEvent";
    private static final ObjectId kPowerFailedOid = PowerFailed.kOid;
    private static final ObjectId kPowerRestoredOid = PowerRestored.kOid;
    private static final ObjectId kLostCommsOnBatteryOid = CommunicationLostWhileOnBattery.kOid;

    private EventAggregatorRuleManager theManager;
    private AggregatorState theState;

    
    /**
     * This method is called upon any update to state and contains the logic 
     * to calculate if a posting should occur and if so, the event is posted.
     */
    public void calculate() {
		
    	boolean[] onBattery = theState.getOnBattery();
    	boolean[] hotStandby = theState.getHotStandby();
		boolean[] commEstablished = theState.getCommEstablished(); 
		boolean[] netCommEstablished = theState.getNetCommEstablished();
		// A unit counts as reachable only with both network and unit communication up.
		boolean[] onlineAndCommOk = theState.and(netCommEstablished, commEstablished);
		boolean[] offlineOrCommNotOk = theState.not(onlineAndCommOk);
		boolean[] onBatteryAndLostComms = theState.and(onBattery,offlineOrCommNotOk);
    	    	    		
		// if transitioning to a lost of communications on battery state then post
		// an event indicating this and change state (3 = lost comms on battery).
		if (theState.any(onBatteryAndLostComms,true)) {
			int psaPosition = theState.getLastReportedBatteryState();
            if (psaPosition != 3) {
				theManager.dispatchEvent(new Event(kLostCommsOnBatteryOid,true, 
						new EventMessageFormatter(kLostCommsOnBatteryMsg)));				
				theState.setLastReportedBatteryState(3);
            } 
        } 
		// if no unit is on battery with lost comms any more then clear the 
		// lost comms event and change state.
		else {
    		int psaPosition = theState.getLastReportedBatteryState();
			// Clearing moves the state to 2, which the restore check below needs before it can
			// fire.
			if (psaPosition == 3) {
				theManager.dispatchEvent(new Event(kLostCommsOnBatteryOid,false));
				theState.setLastReportedBatteryState(2);
            }
		}

    	    	    		
		// This is read again after the block above, so a clear made in the same call can allow
		// PowerRestored on this very pass.
		int psaPosition = theState.getLastReportedBatteryState();
    	if (psaPosition != 3)
        {
			boolean[] onBatteryWithComms = theState.and(onBattery, onlineAndCommOk);
			boolean[] onBatteryNotStandby = theState.and(onBatteryWithComms, theState.not(hotStandby));
            // True when no reachable, non-standby unit is still on battery. Units with lost comms
            // are ignored here.
            boolean allAreRestored = theState.all(onBatteryNotStandby,false);
            // Fires only from state 2, so PowerRestored comes out at most once per transition.
            // Both the failed clear and the restored post are sent before the state moves to 1.
            if (allAreRestored &&(psaPosition == 2))
            {
                DEBUG.Trace("PowerRestoredFiringLogicRule.calculate(): firing PowerRestored event ");
                theManager.dispatchEvent(new Event(kPowerFailedOid,false));
                theManager.dispatchEvent(new Event(kPowerRestoredOid, true, new EventMessageFormatter(kOnlineMsg))); 
                theState.setLastReportedBatteryState(1);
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
