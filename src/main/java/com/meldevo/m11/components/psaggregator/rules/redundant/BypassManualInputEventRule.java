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
 * This class contains a rule to handle updates of the Manual Bypass input events. 
 * 
 * Processing is pretty simple- if the event is active, we'll adjust the OnManualBypass entry in the component state 
 * aggregator to the event specified. 
 */
public class BypassManualInputEventRule extends PSAggregatorRule implements IEventRule
{
  /**
   * Updates manual bypass flags and also resets the shared bypass reason for the PS.
   */
  private static final Logger logger = LogManager.getLogger( BypassManualInputEventRule.class );

  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    Vector<ObjectId> blah = new Vector<ObjectId>();
    // BypassDisabled is consumed by BypassInputEventRule too; both rules react to the same active
    // event.
    blah.add( Bypass.BypassDisabled.getObjectId() );
    blah.add( Bypass.BypassManualEnabled.getObjectId() );
    return blah.iterator();
  }

  /**
   * Upon receiving an update, set the Manual Bypass bits in the state aggregator accordingly
   */
  @Override
  public void update( Event inputEvent, int psIndex )
  {
    // only do something with an active event
    if( inputEvent.isActive() )
    {
      if( inputEvent.getObjectId().equals( Bypass.BypassDisabled.getObjectId() ) )
      {
        logger.info( "BypassDisabled: got an update from PS " + psIndex );
        theState.setOnManualBypass( psIndex, false );
        // Writes the same reason array as BypassInputEventRule, so this also clears a fault reason
        // 1 for this PS.
        theState.setOnBypassReason( psIndex, 0 ); // under normal conditions, set this bit to zero. 
      }
      else if( inputEvent.getObjectId().equals( Bypass.BypassManualEnabled.getObjectId() ) )
      {
        logger.info( "BypassManualEnabled: got an update from PS " + psIndex );
        theState.setOnManualBypass( psIndex, true );
        // Entering manual bypass clears any fault reason, removing this PS from the fault bypass
        // count.
        theState.setOnBypassReason( psIndex, 0 ); // under normal conditions, set this bit to zero. 
      }
    }
  }
}
