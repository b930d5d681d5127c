/*
 * Keeps the per-source failed power module flag in AggregatorState in step with PowerModuleFailed
 * and PowerModuleOk events, which PowerModuleFiringLogicRule then counts.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleOk;

import java.util.Iterator;
import java.util.Vector;

// Create a rule which listens to PowerModuleFailed and PowerModuleOk
public class PowerModuleInputEventRule implements IEventRule
{
  /**
   * theState must be set through setAggregatorState before update runs.
   */
  private EventAggregatorRuleManager theManager;
  private AggregatorState theState;

  public Iterator getConsumedEvents()
  {
    Vector events = new Vector();
    events.add(PowerModuleFailed.kOid);
    events.add(PowerModuleOk.kOid);
    return events.iterator();
  }

  // Active power module events are wired directly to the upsmodulefailed
  // aggregator state variable of the reporting ups.
  public void update(final Event a_event, int a_current_index)
  {
    // Inactive events are ignored, so withdrawing PowerModuleFailed does not clear the flag; only
    // an active PowerModuleOk does.
    if (a_event.isActive())
    {
      // Of the two consumed ids, anything that is not PowerModuleOk takes the failed branch, so an
      // id added to getConsumedEvents would also mark the module failed.
      if (a_event.getObjectId().equals(PowerModuleOk.kOid))
      {
        DEBUG.Trace("PowerModuleOk: got an update from PS " + a_current_index);
        theState.setUpsModuleFailed(a_current_index, false);
      }
      else
      {
        DEBUG.Trace("PowerModuleFailed: got an update from PS " + a_current_index);
        theState.setUpsModuleFailed(a_current_index, true);
      }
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
