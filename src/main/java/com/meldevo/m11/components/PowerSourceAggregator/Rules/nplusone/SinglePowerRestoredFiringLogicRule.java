/*
 * Withdraws a reported single-power failure and may announce its restoration, driven by the
 * on-battery map in the shared AggregatorState. calculate acts only while the last-reported
 * single-power state is 2 and find_matches on the on-battery map against true gives 0 or more than
 * 1. It then cancels SinglePowerFailed, sends SinglePowerRestored only in the 0 case, sets the
 * state to 1 and clears SinglePowerFailedState on the data bus. Both setters must run before
 * calculate.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerRestored;
import com.meldevo.m11.ds.powersource.output.SinglePowerFailedState;

public class SinglePowerRestoredFiringLogicRule implements IRule
{
  private static final String kSinglePowerRestoredMsg = "SinglePowerRestoredFlexEvent";
  
  private static final ObjectId kSinglePowerFailedOid = SinglePowerFailed.kOid;

  private static final ObjectId kSinglePowerRestoredOid = SinglePowerRestored.kOid;

   private EventAggregatorRuleManager theManager;
  
  private AggregatorState theState;

  public void calculate()
  {
    if (isEventOccur())
    {
      if (M11Debug.Development)  M11Debug.log("Cancel SinglePowerFailed event ");
      
      theManager.dispatchEvent(new Event(kSinglePowerFailedOid, false));

      // A result above 1 sends only the cancel; with 0 the restore event follows.
      if (!isOnBatteryState() )
      {
        if (M11Debug.Development)  M11Debug.log("Send SinglePowerRestored event ");
      
        Event evt;
        evt = new Event(kSinglePowerRestoredOid, 
                        true,
                        new EventMessageFormatter(kSinglePowerRestoredMsg));

        theManager.dispatchEvent(evt);
      }

      //reset the last reported states
      theState.setLastReportedSinglePowerState(1);
      // With the state now 1, isEventOccur returns false on later calls until something sets it
      // back to 2.
      resetSinglePowerFailedState();
    }
  }

  private boolean isEventOccur()
  {
    boolean occurred = false;

    //get the on battery map
    boolean []onBattery = theState.getOnBattery();

    // A result of exactly 1 passes neither check below. Example: results 0, 1 and 3 give true,
    // false and true.
    if (theState.getLastReportedSinglePowerState() == 2)
    {
      //on line state
      if (theState.find_matches(onBattery,true) == 0)
      {
        occurred = true;
        if (M11Debug.Development)  M11Debug.log("On line state");
      }

      if (isOnBatteryState())
      {
        occurred = true;
        if (M11Debug.Development)  M11Debug.log("On battery state");
      }
    }

    return occurred;
  }

  private boolean isOnBatteryState()
  {
    boolean onBatteryState = false;

    boolean []onBattery = theState.getOnBattery();

    //on battery state
    if (theState.find_matches(onBattery,true) > 1)
    {
      onBatteryState = true;
    }
    return onBatteryState;
  }

  private void resetSinglePowerFailedState() 
  {
    try
    {
      Boolean value = new Boolean(false);
      theManager.dataBusSet(SinglePowerFailedState.kOid, value);
    } 
    catch (Exception e) 
		{ 
      // Logged even outside development mode and not rethrown, so calculate ends normally with the
      // state already 1.
      M11Debug.log("Error resetSinglePowerFailed :" + e)	;
    }
  }

  public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager)
  {
    this.theManager = theManager;
  }

  public void setAggregatorState(AggregatorState theState)
  {
    this.theState = theState;
  }
}
