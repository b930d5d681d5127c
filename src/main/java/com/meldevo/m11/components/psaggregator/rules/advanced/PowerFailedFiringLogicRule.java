/*
 * Fires the group-level PowerFailed event when more UPSs run on battery than the redundancy level
 * allows. The per-UPS on-battery flags come from PowerFailedInputEventRule.
 * lastReportedBatteryState links this rule with PowerRestoredFiringLogicRule: this rule fires from
 * 0 or 1 and sets 2, and the restore rule fires from 2 and sets 1. For a group for which
 * isSingleUPSGroup is true, the message carries a UPS address instead of the group-wide text.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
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
 * This class takes care of creating a PowerFailed Event from multiple PowerFailed inputs from the underlying UPSs
 * The event is a "First dispatch" event. In addition it issues a cleared event in case the first dispatch
 * event is not correct any more.
*/
public class PowerFailedFiringLogicRule extends PSAggregatorRule implements IRule {
	
	private static final Logger logger = LogManager.getLogger(PowerFailedFiringLogicRule.class);
	
    private static final ObjectId kPowerFailedOid = UtilityLineStatus.PowerFailed.getObjectId();
    private static final ObjectId kPowerRestoredOid = UtilityLineStatus.PowerRestored.getObjectId();
    /**
     * Group-wide message key, used when isSingleUPSGroup is false. The single-UPS key below is
     * paired with an address.
     */
    private static final String   kOnBatteryMsg    = "PowerFailedFlexEvent";
    private static final String   kSinglePowerFailedFlexEvent    = "SinglePowerFailedFlexEvent";
	/**
	 * Constructs a new PowerFailedFiringLogicRule with the specified ServiceManager.
	 * @param manager
	 * 	the Service Manager.
	 */
	public PowerFailedFiringLogicRule(ServiceManager manager) {
		// Needed so calculate can reach the advanced setup helper through services.
		setServices(manager);
	}

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.psaggregator.IRule#calculate()
     */
    public void calculate() 
    {
        boolean[] onBattery = theState.getOnBattery();

        // Example: a redundancy count of 1 and two UPSs on battery give 2 > 1, which fires if the
        // last reported state is 0 or 1. While the state is 2 the event is not repeated.
        if ((AggregatorState.find_matches( onBattery, true ) > theState.getTotalRedundantUps()) 
        		&& (theState.getLastReportedBatteryState() == 1 || theState.getLastReportedBatteryState() == 0)) 
				{

            logger.info("PowerFailedFiringLogicRule.calculate(): firing " + "PowerFailed" +" event ");

            //first clear previous PowerRestored if needed
            if (theState.getLastReportedBatteryState() == 1) {
            	AdvancedGroupEvent e =  new AdvancedGroupEvent(kPowerRestoredOid, 
	                            false, theState.getAggregatorIdx(),
	                            theState.getAdvancedGroupName());
            	theManager.dispatchEvent(e);
            }
            //then fire PowerFailed event
            if(services.getAdvancedSetupHelper().isSingleUPSGroup(theState.getAggregatorIdx())){
            	 // A single-UPS group is reported with the address of PS index 0 through
            	 // SinglePowerFormatter.
            	 String address = PSAggregatorUtils.getAddress(0,theManager);
            	SinglePowerFormatter formatter = new SinglePowerFormatter(kSinglePowerFailedFlexEvent, address);
        		AdvancedGroupEvent e =  new AdvancedGroupEvent(kPowerFailedOid, 
	 	                true, formatter,
	 	                theState.getAggregatorIdx(),
	 	                theState.getAdvancedGroupName(),
						false,
						UtilityLineStatus.PowerFailed.getEventId());
 	           theManager.dispatchEvent(e);
            } else{
               	EventMessageFormatter formatter =  new EventMessageFormatter(kOnBatteryMsg);
		        AdvancedGroupEvent e =  new AdvancedGroupEvent(kPowerFailedOid, 
		                            true, formatter,
		                            theState.getAggregatorIdx(),     
		                            theState.getAdvancedGroupName(),
					                false,
					                UtilityLineStatus.PowerFailed.getEventId());
		        theManager.dispatchEvent(e);
            }
            // Setting 2 after either branch stops repeats and is the state
            // PowerRestoredFiringLogicRule waits for.
            theState.setLastReportedBatteryState(2);
        }
    }
}
