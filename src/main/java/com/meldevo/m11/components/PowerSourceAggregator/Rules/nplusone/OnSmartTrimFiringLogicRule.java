/*
 * Turns the per-source smart trim flags in AggregatorState into one aggregated SmartTrimEnabled
 * event. An input rule fills the flags. Each calculate pass reads them together with the last
 * reported smart trim value, dispatches through the rule manager, and records the new value so the
 * event is not repeated.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;

public class OnSmartTrimFiringLogicRule implements IRule
{

  private static final String kSmartTrimMsg = "SmartTrimEnabledFlexEvent";
  private static final ObjectId kSmartTrimOid = SmartTrimEnabled.kOid;

  private static final ObjectId kPowerRestoredOid = PowerRestored.kOid;

  /**
   * Both are set through the setters below, and calculate dereferences them, so the setters must
   * run before the first calculate.
   */
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public void calculate()
  {
    boolean[] on_smart_trim = theState.getOnSmartTrim();
    // True only when find_matches returns more than 1 for the true entries, so a single source on
    // smart trim does not fire.
    boolean int_fire = theState.find_matches(on_smart_trim, true) > 1;
    if (int_fire && ((theState.getLastReportedSmartTrimState() == 1) ||
                     (theState.getLastReportedSmartTrimState() == 0)))
    {
      if (M11Debug.Development) M11Debug.log(">> firing SmartTrimEnabled event ");
      // With a recorded value of 1, an inactive PowerRestored goes out before SmartTrimEnabled;
      // with 0, only SmartTrimEnabled is sent.
      if (theState.getLastReportedSmartTrimState() == 1) theManager.dispatchEvent(new Event(kPowerRestoredOid, false));
      theManager.dispatchEvent (new Event(kSmartTrimOid, true, new EventMessageFormatter(kSmartTrimMsg)));
      // Recording 2 makes the test above false on later passes, so this rule stays quiet until
      // something sets the value back to 0 or 1.
      theState.setLastReportedSmartTrimState(2);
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
