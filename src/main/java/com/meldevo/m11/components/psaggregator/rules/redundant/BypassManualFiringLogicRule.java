/*
 * Raises BypassManualEnabled when more than one power source reports manual bypass, and raises
 * BypassDisabled when that drops back. It keeps its own last-reported manual bypass state in
 * theState: 1 after BypassManualEnabled, 2 after the disabled side, and any other value before
 * anything was decided. Only a change between these states dispatches events, so repeated
 * calculate calls send nothing. BypassDisabled is the same object id that BypassFiringLogicRule
 * raises and clears.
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
 * A rule to handle the firing of the Manual Bypass redundant events
 */
public class BypassManualFiringLogicRule extends PSAggregatorRule implements IRule
{
  private static final String kBypassManualDisabledMsg = "BypassManualDisabledFlexEvent";
  //re-use the MASTER bypass event.
  private static final ObjectId kBypassDisabledOid = Bypass.BypassDisabled.getObjectId();

  private static final String kManualBypassEnabledMsg = "ManualBypassEnabledFlexEvent";
  private static final ObjectId kBypassManualEnabledOid = Bypass.BypassManualEnabled.getObjectId();

  private static final Logger logger = LogManager.getLogger( BypassManualFiringLogicRule.class );

  /**
   * Calculate the BypassManualEnabled or BypassDisabled redundant events.
   */
  @Override
  public void calculate()
  {
    if( AggregatorState.find_matches( theState.getOnManualBypass(), true ) > 1 )
    {
      if( theState.getLastReportedManualBypassState() != 1 )
      {
        logger.info( "BypassManualFiringLogicRule.calculate(): firing BypassManualEnabled event " );
        // BypassDisabled is only cleared when this rule raised it last, because from the initial
        // state nothing is pending.
        if( theState.getLastReportedManualBypassState()==2 )
          theManager.dispatchEvent( new Event( kBypassDisabledOid, false ) );
        theManager.dispatchEvent( new DetailedEvent( kBypassManualEnabledOid, true,
            new EventMessageFormatter( kManualBypassEnabledMsg ), false, Bypass.BypassManualEnabled.getEventId() ) );
        theState.setLastReportedManualBypassState( 1 );
      }
    }
    else
    {
      // For example, flags [true, false] with state 1 clear BypassManualEnabled and raise
      // BypassDisabled, while a state other than 1 or 2 is just set to 2 and no event is sent.
      if ( theState.getLastReportedManualBypassState() != 2)
      {
        if( theState.getLastReportedManualBypassState()==1 )
        {
          // We came from BypassManualEnabled to here
          logger.info( "BypassManualFiringLogicRule.calculate(): firing BypassDisabled event " );
          theManager.dispatchEvent( new Event( kBypassManualEnabledOid, false ) );
          theManager.dispatchEvent( new DetailedEvent( kBypassDisabledOid, true,
              new EventMessageFormatter( kBypassManualDisabledMsg ), true) );
        }
        theState.setLastReportedManualBypassState( 2 );
      }
    }
  }
}
