/*
 * Raises the aggregated PowerFailed event from the per-source on-battery flags in AggregatorState.
 * It uses the last reported battery value to send the event once: 0 or 1 allows firing, and firing
 * records 2.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;

/*

PowerFailed:
  When more than one ups is on battery and the last reported battery state is
  unknown or restored, clear a previously reported PowerRestored and generate
  PowerFailed.

*/

public class PowerFailedFiringLogicRule implements IRule
{
  private static final String kOnBatteryMsg = "PowerFailedFlexEvent";
  private static final ObjectId kPowerFailedOid = PowerFailed.kOid;

  private static final ObjectId kPowerRestoredOid = PowerRestored.kOid;

  /**
   * Injected by the setters; calculate dereferences both, so they must be set first.
   */
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public void calculate()
  {
    boolean[] on_battery = theState.getOnBattery();

    // Requires more than one match from find_matches, so one source on battery alone does not
    // raise PowerFailed.
    boolean battery_count_ok = theState.find_matches(on_battery, true) > 1;
    // Value 2 fails this test, so PowerFailed is not repeated on later passes; any value other
    // than 0 or 1 also blocks firing.
    boolean reported_battery_ok = (theState.getLastReportedBatteryState() == 1) ||
                                  (theState.getLastReportedBatteryState() == 0);
    if (battery_count_ok && reported_battery_ok)
    {
      DEBUG.Trace("PowerFailedFiringLogicRule.calculate(): firing PowerFailed event ");
      // Only a recorded 1 causes an inactive PowerRestored to be sent ahead of PowerFailed; from
      // 0, PowerFailed goes out alone.
      if (theState.getLastReportedBatteryState() == 1) theManager.dispatchEvent(new Event(kPowerRestoredOid, false));
      theManager.dispatchEvent(new Event(kPowerFailedOid, true, new EventMessageFormatter(kOnBatteryMsg)));
      theState.setLastReportedBatteryState(2);
    }
  }

  public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager)
  {
    this.theManager = theManager;
  }


  public void setAggregatorState (AggregatorState a_state)
  {
    theState = a_state;
  }
}
