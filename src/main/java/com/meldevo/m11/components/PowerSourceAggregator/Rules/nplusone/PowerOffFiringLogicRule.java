/*
 * Raises one aggregated PowerOff event when find_matches returns more than 1 for the power-off
 * flags in AggregatorState. It then records 2 so the event is not raised again while that value
 * holds.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.PowerOff;

public class PowerOffFiringLogicRule implements IRule
{

  private static final String kAllPowerOffEventMsg = "AllPowerOffFlexEvent";
  private static final ObjectId kMultiplePowerOffEventOid = PowerOff.kOid;

  /**
   * Injected by the setters before calculate dereferences them.
   */
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public void calculate()
  {
    boolean[] power_off = theState.getPowerOff();
    boolean int_fire = theState.find_matches(power_off, true) > 1;

    // Three conditions must hold: enough sources are off, PowerOff is not already recorded as 2,
    // and the last reported low battery value is not 1. A recorded low battery value of 1 holds
    // PowerOff back.
    if (int_fire && (theState.getLastReportedPowerOffState() != 2) && (theState.getLastReportedLowBatteryState() != 1))
    {
      if (M11Debug.Development) M11Debug.log("Firing PowerOff event ");
      // Unlike the other firing rules, no earlier event is withdrawn here; only the active
      // PowerOff is sent.
      theManager.dispatchEvent(new Event(kMultiplePowerOffEventOid, true, new EventMessageFormatter(kAllPowerOffEventMsg)));
      theState.setLastReportedPowerOffState(2);
    }
  }

  public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager)
  {
    this.theManager = theManager;
  }

  public void setAggregatorState(AggregatorState a_state)
  {
    theState = a_state;
  }
}
