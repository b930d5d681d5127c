package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This class calculates the aggregated 'Power Failed' status and dispatches 
 * the PowerFailed event depending on that status.
 * 1)	Calculate spare_units = find_matches(status_ok,true) - unitsRequiredForLoad (at least 0)
 * 2)	Calculate OnBatteryAndCommAndNotHotStandbyStatus = 
 * 				(On Battery[n] && status_ok[n] && !Hot Standby[n]) for every UPS n
 * 3)	If ( find_matches(OnBatteryAndCommAndNotHotStandbyStatus, true) > spareUnits )
 * 		and the last reported battery state is 0 or 1 (power restored)
 * 3.1)		Clear a previously reported PowerRestored event and dispatch PowerFailed
 * 3.2)		Update the last reported battery state to power failed (2)
 */
public class PowerFailedFiringLogicRule extends PSAggregatorRule implements IRule {
	/**
	 * Fires the aggregated PowerFailed event. Battery state 0 means not yet reported, 1 means
	 * restored, 2 means failed, and 3 means communication lost on battery, which
	 * PowerRestoredFiringLogicRule sets. In state 2 or 3 nothing is fired.
	 */
	private static final ObjectId kPowerFailedOid = UtilityLineStatus.PowerFailed.getObjectId();
  private static final ObjectId kPowerRestoredOid = UtilityLineStatus.PowerRestored.getObjectId();
  private static final String kOnBatteryMsg = "PowerFailedFlexEvent";
  private static final Logger logger = LogManager.getLogger(PowerFailedFiringLogicRule.class);

	@Override
	public void calculate() {

    boolean[] ons = theState.getOnBattery();
    boolean[] hot_standby = theState.getHotStandby();
    boolean[] status_ok = theState.getStatusOK();
    // Hot standby units on battery do not reduce capacity, and units with no status are not
    // trusted, so neither kind is counted.
    boolean[] on_battery_and_status_ok_and_not_hot_standby = AggregatorState.and(AggregatorState.and(ons, status_ok), AggregatorState.not(hot_standby));
  	int unitsRequiredForLoad = theState.getUnitsRequiredForLoad(); 
  	// Example: 3 units ok and 2 required gives 1 spare, so PowerFailed needs 2 or more on battery,
  	// strictly more than the spare count.
  	int spareUnits = AggregatorState.find_matches(status_ok, true)-unitsRequiredForLoad ;
  	if (spareUnits < 0) spareUnits = 0; 
    logger.info("calculate(): spare_units:" + spareUnits);
    logger.info("calculate(): required_units:" + unitsRequiredForLoad);
    logger.info("calculate(): status_ok:" + AggregatorState.toString(status_ok));
    logger.info("calculate(): onBattery:" + AggregatorState.toString(ons));
    logger.info("calculate(): on_battery_and_comm_and_not_hot_standby:" + AggregatorState.toString(on_battery_and_status_ok_and_not_hot_standby));
  	if ( AggregatorState.find_matches(on_battery_and_status_ok_and_not_hot_standby, true) > spareUnits )
  	{
//      The following conditional logic determines whether a PowerFailed event should be dispatched.
//      It is dispatched only if the last reported battery state is 0 or 1 (power restored).

      if ((theState.getLastReportedBatteryState() == 1) ||
          (theState.getLastReportedBatteryState() == 0)) {
        logger.info("PowerFailedFiringLogicRule.calculate(): firing PowerFailed event ");
        // Clearing PowerRestored before raising PowerFailed keeps at most one of the pair active.
        if (theState.getLastReportedBatteryState() == 1){
          // Power restored was previously reported, so clear that event first
          theManager.dispatchEvent(new Event(kPowerRestoredOid,false));
        }
   	  	// Fire event and set status
        theManager.dispatchEvent(
            new DetailedEvent(kPowerFailedOid,true,new EventMessageFormatter(kOnBatteryMsg),false,
                UtilityLineStatus.PowerFailed.getEventId()));          
        // State 2 stops a repeat dispatch on later passes and lets PowerRestoredFiringLogicRule
        // restore power.
        theState.setLastReportedBatteryState(2);
      }
  	}
	} 
}
