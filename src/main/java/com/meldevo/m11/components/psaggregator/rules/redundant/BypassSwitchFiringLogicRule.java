/*
 * Raises BypassContactorFailed when more than one power source has its bypass switch failed flag
 * set, and raises BypassContactorOk when that falls back to one or none. The last-reported bypass
 * switch state in theState records 1 after Failed and 2 after Ok, and only a change in it
 * dispatches events. Each transition first clears the opposite event, then raises the new one.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A rule to handle the firing of the BypassSwitchFailed and BypassSwitchOk redundant events
 */
public class BypassSwitchFiringLogicRule extends PSAggregatorRule implements IRule
{
  private final static String kBypassSwitchFailedMsg = "BypassContactorFailedFlexEvent";
  private final static ObjectId kBypassSwitchFailedOid = Bypass.BypassContactorFailed.getObjectId();

  private final static String kBypassSwitchOkMsg = "BypassContactorOkFlexEvent";

  private final static ObjectId kBypassSwitchOkOid = Bypass.BypassContactorOk.getObjectId();

  private static final Logger logger = LogManager.getLogger( BypassSwitchFiringLogicRule.class );

  /**
   * Calculate the BypassSwitchFailed and BypassSwitchOk redundant events.
   */
  @Override
  public void calculate()
  {
    if( AggregatorState.find_matches( theState.getBypassSwitchFailed(), true ) > 1 )
    {
      if( theState.getLastReportedBypassSwitchState() != 1 )
      {
      logger.info( "BypassSwitchFiringLogicRule.calculate(): firing BypassSwitchFailed event " );
      // State 2 means Ok was raised earlier and must be cleared, while from any other start only
      // Failed is sent.
      if( theState.getLastReportedBypassSwitchState()==2 )
        theManager.dispatchEvent( new Event( kBypassSwitchOkOid, false ) );
      theManager.dispatchEvent( new DetailedEvent( kBypassSwitchFailedOid, true,
              new EventMessageFormatter( kBypassSwitchFailedMsg ), false, Bypass.BypassContactorFailed.getEventId() ) );
      theState.setLastReportedBypassSwitchState( 1 );
      }
    }
    else
    {
      // For example, flags [true, true, false] give state 1, and when one flag clears only one is
      // left, so Failed is cleared, Ok is raised and the state becomes 2.
      if ( theState.getLastReportedBypassSwitchState() != 2)
      {
      // If nothing was reported yet, reaching this branch only records 2, so no Ok event is sent
      // when there was never a failure.
      if( theState.getLastReportedBypassSwitchState()==1 )
      {
        //We came from BypassSwitchFailed to here
        logger.info( "BypassSwitchFiringLogicRule.calculate(): firing BypassSwitchOk event " );
        theManager.dispatchEvent( new Event( kBypassSwitchFailedOid, false ) );
        theManager.dispatchEvent( new DetailedEvent( kBypassSwitchOkOid, true, new EventMessageFormatter( kBypassSwitchOkMsg ), true,
                Bypass.BypassContactorOk.getEventId() ) );
      }
      theState.setLastReportedBypassSwitchState( 2 );
      }
    }
  }
}
