/*
 * Clears the low-battery flag of a power source instance when that instance reports an active
 * return-from-low-battery event. This flag belongs to the array that
 * ReturnFromLowBatteryFiringLogicRule reads with getLowBattery when it counts units that are both
 * low on battery and in ok status.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ReturnFromLowBatteryInputEventRule.
 */
public class ReturnFromLowBatteryInputEventRule extends PSAggregatorRule implements IEventRule
{
  /** The logger. */
  private static final Logger logger = LogManager.getLogger(ReturnFromLowBatteryInputEventRule.class);
  
  /* (non-Javadoc)
   * @see com.meldevo.m11.components.psaggregator.IEventRule#getConsumedEvents()
   */
  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    // One-element list holding only the return-from-low-battery event id.
    Vector<ObjectId> v = new Vector<ObjectId>();
    v.add (Battery.ReturnFromLowBattery.getObjectId());
    return v.iterator();
  }

  /* (non-Javadoc)
   * @see com.meldevo.m11.components.psaggregator.IEventRule#update(com.meldevo.m11.arch.event.Event, int)
   */
  @Override
  public void update(Event e, int componentInstanceIndex)
  {
    // An inactive event does nothing, so this rule never sets the flag back to true.
    if (e.isActive())
    {
      logger.info("LowBatteryInputEventRule: got an update from PS " + componentInstanceIndex );
      theState.setLowBattery(componentInstanceIndex, false);
    }
  }

}
