package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.PowerSourceTurnOffInitiated;

/**
 * Reports turn-off-initiated once when more than one unit has started a turn off, and rearms only
 * after none has.
 */
public class TurnOffInitiatedFiringLogicRule implements IRule
{
  private static final String kPowerSourceTurnOffInitiatedMsg = "PowerSourceTurnOffInitiatedFlexEvent";

  private static final ObjectId kTurnOffInitiatedOid = PowerSourceTurnOffInitiated.kOid;

  private EventAggregatorRuleManager theManager;

  private AggregatorState theState;

  public TurnOffInitiatedFiringLogicRule()
  {
  }

  //when more than one ups has initiated a turn off
  //then we send a turn off initiated event
  //when none has a turn off initiated any more the reported state is cleared
  
  public void calculate()
  {
    //get the turn off initiated map
    boolean []splitTurnOff = theState.getUpsTurnOffInitiated();

    // A single unit turning off is not enough; at least two are needed, e.g. 2 of 3 fires, 1 of 3
    // does not.
    if (theState.find_matches(splitTurnOff, true) > 1 )
    {
      // The reported flag stops a repeat event on later passes while the count stays above one.
      if (theState.getLastReportedUpsTurnOffState() == 0)
      {
        if (M11Debug.Development)  M11Debug.log("firing TurnOffInitiated event ");

        theManager.dispatchEvent(new Event(kTurnOffInitiatedOid, 
                                 true,
                                 new EventMessageFormatter(kPowerSourceTurnOffInitiatedMsg)));
      
        //remember that the event was reported
        theState.setLastReportedUpsTurnOffState(1);
      }
    }

    // With exactly one unit still turning off, neither branch runs, so the flag stays set and no
    // new event fires until the count drops to zero.
    if (theState.find_matches(splitTurnOff, true) < 1)
    {
      if ( theState.getLastReportedUpsTurnOffState() == 1)
      {
        //clear LastReportedUpsTurnOffState
        if (M11Debug.Development)  M11Debug.log("Clear TurnOffInitiated state");

        theState.setLastReportedUpsTurnOffState(0);
      }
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
