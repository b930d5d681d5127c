/*
 * Mirrors each power source's turn-off-initiated event into the shared state, so the flag for the
 * reporting instance follows the event's active state. TurnOffInitiatedFiringLogicRule reads these
 * flags to leave such units out of its count of available units.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class TurnOffInitiatedInputEventRule.
 */
public class TurnOffInitiatedInputEventRule extends PSAggregatorRule implements IEventRule
{
  /** The logger. */
  private static final Logger logger = LogManager.getLogger(TurnOffInitiatedInputEventRule.class);

  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    // Only the turn-off-initiated event id is listed.
    Vector<ObjectId> v = new Vector<ObjectId>();
    v.add(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId());
    return v.iterator();
  }

  @Override
  public void update(Event e, int componentInstanceIndex)
  {
    // Unlike the other input rules here, an inactive event also updates state: it clears the flag,
    // so the unit is no longer excluded from the available count.
    if (e.isActive())
    {
      logger.info("got an update from PS " + componentInstanceIndex);
      theState.setUpsTurnOffInitiated(componentInstanceIndex, true);
    }
    else
    {
      logger.info("got an update from PS " + componentInstanceIndex);
      theState.setUpsTurnOffInitiated(componentInstanceIndex, false);
    }    
  }
}
