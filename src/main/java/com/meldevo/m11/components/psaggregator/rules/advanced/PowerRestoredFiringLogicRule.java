/*
 * Undoes the group-level conditions raised by the other firing rules once the affected UPS count
 * falls to the redundancy level or below. calculate makes three checks in order. First, low
 * battery state 1 is reset to 0 without an event. Second, an outstanding PowerFailed (battery
 * state 2) is withdrawn and PowerRestored is fired, which also withdraws an outstanding PowerOff.
 * Third, an outstanding PowerOff (state 2) is withdrawn on its own. Each check compares
 * find_matches over one per-UPS flag array from the shared state with getTotalRedundantUps.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorUtils;
import com.meldevo.m11.components.psaggregator.SinglePowerFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.pcns.ServiceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * This class takes care of creating the PowerRestored Event reseting the situation 
 * created by the other events
 *
 */
public class PowerRestoredFiringLogicRule extends PSAggregatorRule implements IRule {

	private static final Logger logger = LogManager.getLogger(PowerRestoredFiringLogicRule.class);

	
    /**
     * Group message key used when isSingleUPSGroup is false. The single-UPS key below is paired
     * with the address of PS index 0.
     */
    private static final String kOnlineMsg                 = "PowerRestoredFlexEvent";
    
    private static final String kSinglePowerRestoredFlexEvent = "SinglePowerRestoredIPFlexEvent";


	/**
	 * Constructs a new PowerRestoredFiringLogicRule with the specified ServiceManager.
	 * @param manager
	 * 	the Service Manager.
	 */
	public PowerRestoredFiringLogicRule( ServiceManager manager ) {
		
		// Needed so calculate can reach the advanced setup helper.
		setServices( manager );
	}

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.psaggregator.IRule#calculate()
     */
    public void calculate() 
    {
    	boolean lowBattery[] = theState.getLowBattery();

		// Example: a redundancy count of 1 with one UPS still low on battery gives 1 <= 1, so a
		// reported state of 1 drops to 0. No event is dispatched here.
		if ((AggregatorState.find_matches( lowBattery, true) <= theState.getTotalRedundantUps() ) &&
				theState.getLastReportedLowBatteryState() == 1){
			logger.info("Return form LowBattery, clear LowBattery state");
			theState.setLastReportedLowBatteryState(0);
		}	
		
		boolean onBattery[] = theState.getOnBattery();
    	// Fires only while PowerFailed is outstanding (state 2), so PowerRestored is sent once for
    	// each reported PowerFailed.
    	if ((AggregatorState.find_matches( onBattery, true) <= theState.getTotalRedundantUps() ) &&
				theState.getLastReportedBatteryState() == 2){
			logger.info("Return form OnBattery, firing PowerRestored event ");
			// PowerFailed is withdrawn before PowerRestored is fired.
			AdvancedGroupEvent e =  new AdvancedGroupEvent(UtilityLineStatus.PowerFailed.getObjectId(), 
					false, 
					theState.getAggregatorIdx(),
					theState.getAdvancedGroupName());
			theManager.dispatchEvent(e);
			// A single-UPS group is reported with the address of PS index 0, matching
			// PowerFailedFiringLogicRule.
			if(services.getAdvancedSetupHelper().isSingleUPSGroup(theState.getAggregatorIdx())){
	           	String address = PSAggregatorUtils.getAddress(0,theManager);

	        	SinglePowerFormatter formatter = new SinglePowerFormatter(kSinglePowerRestoredFlexEvent, address);
	            
	    		AdvancedGroupEvent ee =  new AdvancedGroupEvent(UtilityLineStatus.PowerRestored.getObjectId(), 
		 	                true, formatter,
		 	                theState.getAggregatorIdx(),
		 	                theState.getAdvancedGroupName(),
							true,
							UtilityLineStatus.PowerRestored.getEventId());
	 	           theManager.dispatchEvent(ee);
	         }
	         else{
		        	EventMessageFormatter formatter = new EventMessageFormatter(kOnlineMsg);

	        		AdvancedGroupEvent ee =  new AdvancedGroupEvent(UtilityLineStatus.PowerRestored.getObjectId(), 
			                true, formatter,
			                theState.getAggregatorIdx(),
			                theState.getAdvancedGroupName(),
							true,
							UtilityLineStatus.PowerRestored.getEventId());
		            theManager.dispatchEvent(ee);
	         }

			// Setting 1 lets PowerFailedFiringLogicRule fire again and makes it withdraw this
			// PowerRestored first.
			theState.setLastReportedBatteryState(1);
			// Restoring power also withdraws an outstanding PowerOff, without counting how many
			// UPSs still report power off.
			if (theState.getLastReportedPowerOffState() == 2){
				AdvancedGroupEvent pe =  new AdvancedGroupEvent(UtilityLineStatus.PowerOff.getObjectId(),
				                               false, 
				                               theState.getAggregatorIdx(),
				                               theState.getAdvancedGroupName());    
				theManager.dispatchEvent(pe);
			}
			// The power-off state becomes 1 even when it was not 2, so the PowerOff check below
			// never fires in the same call after a restore.
			theState.setLastReportedPowerOffState(1);
		}

    	boolean powerOff[] = theState.getPowerOff();

    	// State 2 can only be seen here when the restore block above did not run. PowerOff is then
    	// withdrawn without firing PowerRestored.
    	if ((AggregatorState.find_matches( powerOff, true) <= theState.getTotalRedundantUps() ) &&
				theState.getLastReportedPowerOffState() == 2){
			logger.info("Return form PowerOff, firing PowerRestored event ");			
			AdvancedGroupEvent e =  new AdvancedGroupEvent(UtilityLineStatus.PowerOff.getObjectId(),
			                               false, 
			                               theState.getAggregatorIdx(),
			                               theState.getAdvancedGroupName());    
			theManager.dispatchEvent(e);
			theState.setLastReportedPowerOffState(1);
		}

    }
}
