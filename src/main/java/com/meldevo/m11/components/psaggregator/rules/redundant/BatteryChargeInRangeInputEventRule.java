package com.meldevo.m11.components.psaggregator.rules.redundant;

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
 * This class contains a rule to handle updates of the BatteryChargeInRange input event. 
 * 
 * Processing is pretty simple- if the event is active, we'll set the discharged flag false, otherwise we'll just
 * do nothing.
 */
public class BatteryChargeInRangeInputEventRule extends PSAggregatorRule implements IEventRule
{
  /**
   * Active BatteryChargeInRange clears the discharged flag for that power source; inactive updates
   * are ignored.
   */
  public static final Logger logger = LogManager.getLogger( BatteryChargeInRangeInputEventRule.class );

  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    // Only BatteryChargeInRange is consumed, so only that event reaches update() here.
    Vector<ObjectId> blah = new Vector<ObjectId>();
    blah.add( Battery.BatteryChargeInRange.getObjectId() );
    return blah.iterator();
  }

  /**
   * Upon receiving an update, set the discharged flag in the state aggregator accordingly
   */
  @Override
  public void update( Event inputEvent, int psIndex )
  {
    // only do something with an active event
    if( inputEvent.isActive() )
    {
      // psIndex indexes the discharged array in the aggregator state; a value outside that array's
      // range is not checked here.
      logger.debug( "BatteryChargeInRangeInputEventRule: got an update from PS " + psIndex );
      // The flag stays false until an active BatteryDischarged from the same PS sets it back to
      // true.
      theState.setDischarged( psIndex, false ); // update the discharged state in the component
    }
  }
}
