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
 * This class contains a rule to handle updates of the Bypass input events. 
 * 
 * Processing is pretty simple- if the event is active, we'll adjust the OnBypass entry in the component state 
 * aggregator to the event specified. 
 */
public class BypassInputEventRule extends PSAggregatorRule implements IEventRule
{
  private static final Logger logger = LogManager.getLogger( BypassInputEventRule.class );

  @Override
  public Iterator<ObjectId> getConsumedEvents()
  {
    Vector<ObjectId> blah = new Vector<ObjectId>();
    // BypassDisabled is also consumed by BypassManualInputEventRule, so one active event updates
    // both sets of flags.
    blah.add( Bypass.BypassDisabled.getObjectId() );
    blah.add( Bypass.BypassEnabled.getObjectId() );
    blah.add( Bypass.FaultBypassEnabled.getObjectId() );
    return blah.iterator();
  }

  /**
   * Upon receiving an update, set the Bypass bits in the state aggregator accordingly
   */
  @Override
  public void update( Event inputEvent, int psIndex )
  {
    // only do something with an active event
    if( inputEvent.isActive() )
    {
      // Inactive events are dropped, so a PS leaves bypass only when its BypassDisabled arrives
      // active.
      if( inputEvent.getObjectId().equals( Bypass.BypassDisabled.getObjectId() ) )
      {
        logger.info( "BypassDisabled: got an update from PS " + psIndex );
        theState.setOnBypass( psIndex, false );
        // Reason 0 keeps a PS that left bypass out of the fault count in BypassFiringLogicRule.
        theState.setOnBypassReason( psIndex, 0 ); // under normal conditions, set this bit to zero. 
      }
      else if( inputEvent.getObjectId().equals( Bypass.BypassEnabled.getObjectId() ) )
      {
        logger.info( "BypassEnabled: got an update from PS " + psIndex );
        theState.setOnBypass( psIndex, true );
        // Resetting to 0 stops a PS that went from fault to maintenance bypass being counted as
        // fault.
        theState.setOnBypassReason( psIndex, 0 ); // under normal conditions, set this bit to zero. 
      }
      else if( inputEvent.getObjectId().equals( Bypass.FaultBypassEnabled.getObjectId() ) )
      {
        logger.info( "FaultBypassEnabled: got an update from PS " + psIndex );
        theState.setOnBypass( psIndex, true );
        // Must match the reason value passed to doEventReason in BypassFiringLogicRule.
        theState.setOnBypassReason( psIndex, 1 ); // reason 1 marks fault bypass
      }
    }
  }
}
