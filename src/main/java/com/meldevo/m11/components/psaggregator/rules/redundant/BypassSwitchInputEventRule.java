package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains a rule to handle updates of the BypassSwitchFailed and BypassSwitchOk input event. 
 * 
 * Processing is pretty simple- if the event is active, we'll adjust the BypassSwitchFailed entry in the component 
 * state aggregator to the event specified. 
 */
public class BypassSwitchInputEventRule extends PSAggregatorRule implements IEventRule
{
  /**
   * Active contactor events set or clear that PS's failed flag; inactive updates are ignored.
   */
  public static final Logger logger = LogManager.getLogger( BypassSwitchInputEventRule.class );

  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    Vector<ObjectId> blah = new Vector<ObjectId>();
    // Only these two events are consumed, so the else branch in update() in practice sees only
    // BypassContactorFailed.
    blah.add( Bypass.BypassContactorFailed.getObjectId() );
    blah.add( Bypass.BypassContactorOk.getObjectId() );
    return blah.iterator();
  }

  /**
   * Upon receiving an update, set the BypassSwitchFailed bits in the state aggregator accordingly
   */
  @Override
  public void update( Event inputEvent, int psIndex )
  {
    // only do something with an active event
    if( inputEvent.isActive() )
    {
      // any event other than BypassContactorOk is treated as BypassContactorFailed
      if( inputEvent.getObjectId().equals( Bypass.BypassContactorOk.getObjectId() ) )
      {
        // Ok clears the flag; it counts again only after an active BypassContactorFailed from the
        // same PS.
        logger.info( "BypassContactorOk: got an update from PS " + psIndex );
        theState.setBypassSwitchFailed( psIndex, false );
      }
      else
      {
        logger.info( "BypassContactorFailed: got an update from PS " + psIndex );
        theState.setBypassSwitchFailed( psIndex, true );
      }
    }
  }
}
