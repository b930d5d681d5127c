package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Firing rule for PowerRestored. It also moves the battery state between 2 and 3 when sources on
 * battery lose communication.
 */
public class PowerRestoredFiringLogicRule extends PSAggregatorRule implements IRule {
  private static final ObjectId kPowerFailedOid = UtilityLineStatus.PowerFailed.getObjectId();
  private static final ObjectId kPowerRestoredOid = UtilityLineStatus.PowerRestored.getObjectId();
  private static final Logger logger = LogManager.getLogger(PowerRestoredFiringLogicRule.class);  
  private static final ObjectId kLostCommsOnBatteryOid = Communication.CommunicationLostOnBattery.getObjectId();
  private static final String kOnlineMsg = "PowerRestoredFlexEvent";
  /*
   * This class calculates the aggregated 'Power Restored' status and dispatches
   * the PowerRestored event depending on that status.
   * 1)	Calculate UPS[comm ok] = (UPS[powersource_reported] && UPS[net_comm_established] && UPS[comm_established])
   * 2)	Calculate spare_units = find_matches(status_ok,true) - unitsRequiredForLoad (at least 0)
   * 3)	If ( find_matches(on_battery AND NOT comm ok,true) > spare_units )
   * 3.1)           Update the last reported battery state to lost communications on battery (3)
   * 3.2)	Else if the last reported battery state is lost communications on battery
   * 3.2.1)	    	Then update the last reported battery state to power failed (2)
   * 4)	If the last reported battery state is not lost communications on battery
   * 4.1)	 Calculate On_Battery_Comm_OK_Not_Hot_UPS = on_battery AND NOT hot_standby AND status_ok
   * 4.2)	 If ( find_matches(On_Battery_Comm_OK_Not_Hot_UPS, true) <= spare_units AND
   * 			last reported battery state is power failed (2) )
   * 4.2.1) 	Clear PowerFailed and dispatch PowerRestored event
   * 4.2.2)	Set the last reported battery state to power restored (1)
   */

  @Override
  public void calculate() {

    boolean[] ons = theState.getOnBattery();
    boolean[] hot_standby = theState.getHotStandby();
    boolean[] con_est = theState.getCommEstablished();
    boolean[] net_con_est_and_rep = AggregatorState.and(theState.getNetCommEstablished(), theState.getPowerSourceReported());
    // Despite its name, this flag means communication is ok, because it leaves out powered-off
    // units. It is not status_ok.
    boolean[] onBattery_and_con_est  = AggregatorState.and(net_con_est_and_rep, con_est);
    boolean[] status_ok = theState.getStatusOK();
    boolean[] on_battery_and_not_comm = AggregatorState.and(ons, AggregatorState.not(onBattery_and_con_est));
    int unitsRequiredForLoad = theState.getUnitsRequiredForLoad(); 
    int spareUnits = AggregatorState.find_matches(status_ok, true)-unitsRequiredForLoad ;
    if (spareUnits < 0) spareUnits = 0; 
    // Too many on-battery units with unknown status hide the real state. State 3 then blocks
    // PowerRestored until their communication returns.
    if ( AggregatorState.find_matches(on_battery_and_not_comm, true) > spareUnits )
    {
      if ( theState.getLastReportedBatteryState() != 3){
        theState.setLastReportedBatteryState(3); 
      }
    }
    else if (theState.getLastReportedBatteryState() == 3)
    {
      // Communication is back, so the state falls back to failed (2) and the restore check below
      // can run in this same pass.
      theState.setLastReportedBatteryState(2);
    }

    // Perform PowerRestored logic if the last reported battery state is not lost communications on battery (3)
    if ( theState.getLastReportedBatteryState() != 3)
    {
      boolean[] on_battery_comm_ok_and_not_hot_standby = AggregatorState.and( AggregatorState.and(ons, AggregatorState.not(hot_standby)), status_ok);
      logger.info("calculate:On Battery:" + AggregatorState.toString(ons) + 
          ",Com ok:" + AggregatorState.toString(onBattery_and_con_est) + 
          ",hot standby:" + AggregatorState.toString(hot_standby) + 
          ",on_battery_and_comm_and_not_hot_standby:" + AggregatorState.toString(on_battery_comm_ok_and_not_hot_standby) + "," + unitsRequiredForLoad + "," + spareUnits);

      // ( number on battery and not in hot standby) <= spareUnits
      if( AggregatorState.find_matches(on_battery_comm_ok_and_not_hot_standby, true) <= spareUnits &&
          theState.getLastReportedBatteryState() == 2)
      {
    		logger.info("PowerRestoredFiringLogicRule.calculate(): firing PowerRestored event ");
    	  // PowerFailed is cleared before PowerRestored is raised, so the two aggregate events
    	  // never overlap.
    	  theManager.dispatchEvent(new Event(kPowerFailedOid, false));
    	  theManager.dispatchEvent(new DetailedEvent(kPowerRestoredOid,true, new EventMessageFormatter(kOnlineMsg),true,
                                                   UtilityLineStatus.PowerRestored.getEventId()));
        theState.setLastReportedBatteryState(1);
      }
    }
  } 
}
