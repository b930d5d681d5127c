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
 * This class contains a rule to handle updates of the BatteryDischarged input event. 
 * 
 * Processing is pretty simple- if the event is active, we'll set the discharged flag in the state aggregator to true,
 * otherwise we'll just do nothing.
 */
public class BatteryDischargedInputEventRule extends PSAggregatorRule implements IEventRule
{
  /**
   * Active BatteryDischarged marks that PS as discharged; inactive updates leave the flag
   * unchanged.
   */
  private static final Logger logger = LogManager.getLogger( BatteryDischargedInputEventRule.class );

  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    // Only BatteryDischarged is consumed, so only that event reaches update() here.
    Vector<ObjectId> blah = new Vector<ObjectId>();
    blah.add( Battery.BatteryDischarged.getObjectId() );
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
      logger.debug( "BatteryDischargedInputEventRule: got an update from PS " + psIndex );
      // Only an active BatteryChargeInRange from the same PS clears this flag again.
      theState.setDischarged( psIndex, true ); // update the discharged state in the component
    }
  }
}
