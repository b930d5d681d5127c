/*
 * Tracks when a power source instance reports that it has turned on again. It consumes only the
 * turned-on event, and on an active update it clears the off flag for the reporting instance in
 * the shared state, undoing what PowerSourceTurnedOffInputEventRule sets.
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
 * The Class PowerSourceTurnedOnInputEventRule.
 */
public class PowerSourceTurnedOnInputEventRule extends PSAggregatorRule implements IEventRule
{
  /** The logger. */
  private static final Logger logger = LogManager.getLogger(PowerSourceTurnedOnInputEventRule.class);

  /* (non-Javadoc)
   * @see com.meldevo.m11.components.psaggregator.IEventRule#getConsumedEvents()
   */
  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    // Built anew on each call and holding just the turned-on event id.
    Vector<ObjectId> v = new Vector<ObjectId>();    
    v.add(OperationalEvents.PowerSourceTurnedOn.getObjectId());
    return v.iterator();
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.components.psaggregator.IEventRule#update(com.meldevo.m11.arch.event.Event, int)
   */
  @Override
  public void update(Event e, int componentInstanceIndex)
  {
    // An inactive turned-on event leaves the flag unchanged, so a unit stays marked on until an
    // active turned-off event arrives.
    if (e.isActive() )
    {
      logger.info("PowerSourceTurnedOnInputEventRule: got an update from PS " + componentInstanceIndex);
      theState.setPowerSourceOff(componentInstanceIndex, false);
    }
  } 
}
