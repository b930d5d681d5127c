/*
 * Mirrors each power source's PowerFailed event into its on-battery flag in AggregatorState, which
 * PowerFailedFiringLogicRule counts.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;

import java.util.Iterator;
import java.util.Vector;

// Create a rule which listens to PowerFailed
public class PowerFailedInputEventRule implements IEventRule
{
  /**
   * theState must be set through setAggregatorState before update runs.
   */
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public Iterator getConsumedEvents()
  {
    Vector events = new Vector();
    events.add(PowerFailed.kOid);
    return events.iterator();
  }

  /**
   * Unlike the overload input rule, both edges matter here. An active event sets the flag and an
   * inactive one clears it, so the flag follows the source's latest PowerFailed state in the slot
   * chosen by a_current_index.
   */
  public void update(final Event a_event, int a_current_index)
  {
    if (a_event.isActive())
    {
      DEBUG.Trace("PowerFailedInputEventRule: got an update from PS " + a_current_index);
      theState.setOnBattery(a_current_index, true);
    }
    else
    {
      DEBUG.Trace("PowerFailedInputEventRule: got a clear from PS " + a_current_index);
      theState.setOnBattery(a_current_index, false);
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
