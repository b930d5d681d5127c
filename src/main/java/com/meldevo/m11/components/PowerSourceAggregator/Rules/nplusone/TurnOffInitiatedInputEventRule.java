/*
 * Copies each source's PowerSourceTurnOffInitiated event into the shared AggregatorState, where
 * TurnOffInitiatedFiringLogicRule reads the map through getUpsTurnOffInitiated. setAggregatorState
 * must run before update.
 */
package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.PowerSourceTurnOffInitiated;

import java.util.Iterator;
import java.util.Vector;

public class TurnOffInitiatedInputEventRule implements IEventRule
{
  private EventAggregatorRuleManager theManager;

  private AggregatorState theState;

  public TurnOffInitiatedInputEventRule()
  {
  }

  public Iterator getConsumedEvents()
  {
    Vector v = new Vector();
    v.add(PowerSourceTurnOffInitiated.kOid);

    return v.iterator();
  }

  /**
   * i is the index of the source that sent the event, as the log shows; it selects the slot in the
   * turn-off-initiated map. The event's active flag is stored there, so an inactive event clears
   * the slot.
   */
  public void update(Event event, int i)
  {
    if (event.isActive())
    {
      if (M11Debug.Development)  M11Debug.log("got an update from PS "+ i);

      //store the turn off initiated state of this ups
      theState.setUpsTurnOffInitiated(i, true);
    }
    else
    {
      if (M11Debug.Development)  M11Debug.log("got an update from PS "+ i);

      //store the turn off initiated state of this ups
      theState.setUpsTurnOffInitiated(i, false);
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
