/*
 * Tracks when a power source instance reports that it has turned off. The rule names the one event
 * id it consumes through getConsumedEvents, and update then receives that event with the index of
 * the reporting instance and marks that instance as off in the shared state inherited from
 * PSAggregatorRule.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class PowerSourceTurnedOffInputEventRule.
 */
public class PowerSourceTurnedOffInputEventRule extends PSAggregatorRule implements IEventRule
{
  /** The logger. */
  private static final Logger logger = LogManager.getLogger(PowerSourceTurnedOffInputEventRule.class);

  /* (non-Javadoc)
   * @see com.meldevo.m11.components.psaggregator.IEventRule#getConsumedEvents()
   */
  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    // A fresh one-element Vector is built on each call, so each caller gets its own iterator over
    // just the turned-off event id.
    Vector<ObjectId> v = new Vector<ObjectId>();    
    v.add(OperationalEvents.PowerSourceTurnedOff.getObjectId());
    return v.iterator();
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.components.psaggregator.IEventRule#update(com.meldevo.m11.arch.event.Event, int)
   */
  @Override
  public void update(Event e, int componentInstanceIndex)
  {
    // Inactive events are ignored, so the off flag stays set until
    // PowerSourceTurnedOnInputEventRule clears it.
    if (e.isActive() )
    {
      logger.info("PowerSourceTurnedOffInputEventRule: got an update from PS " + componentInstanceIndex);
      theState.setPowerSourceOff(componentInstanceIndex, true);
    }
  }
 
}
