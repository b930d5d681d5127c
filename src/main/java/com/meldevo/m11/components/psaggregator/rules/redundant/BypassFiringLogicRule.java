package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A rule to handle the firing of the BypassEnabled, BypassDisabled and Fault Bypass redundant events
 */
public class BypassFiringLogicRule extends PSAggregatorRule implements IRule
{
  private static final String kBypassDisabledMsg = "BypassDisabledFlexEvent";
  private static final ObjectId kBypassDisabledOid = Bypass.BypassDisabled.getObjectId();

  private static final String kMaintBypassEnabledMsg = "MaintenanceBypassEnabledFlexEvent";
  private static final ObjectId kBypassEnabledOid = Bypass.BypassEnabled.getObjectId();

  private static final String kFaultBypassEnabledMsg = "FaultBypassEnabledFlexEvent";
  private static final ObjectId kFaultBypassEnabledOid = Bypass.FaultBypassEnabled.getObjectId();

  private static final Logger logger = LogManager.getLogger( BypassFiringLogicRule.class );

  /**
   * Calculate the BypassEnabled or Fault Bypass redundant events. Also, send BypassDisabled if necessary.
   */
  @Override
  public void calculate()
  {
    // Snapshot taken before any dispatch, so the later comparison can detect a transition out of
    // bypass.
    boolean wasInBypass =
        theState.isEventActive( kBypassEnabledOid ) || theState.isEventActive( kFaultBypassEnabledOid );

    logger.info( "BypassFiringLogicRule: wasInBypass:" + wasInBypass + " Enabled:"
        + theState.isEventActive( kBypassEnabledOid ) + " Fault:" + theState.isEventActive( kFaultBypassEnabledOid ) );

    // do the fault bypass enabled first
    doEventReason( 1, kFaultBypassEnabledOid, kFaultBypassEnabledMsg, Bypass.FaultBypassEnabled.getEventId() );

    // Relies on isEventActive reflecting the dispatch just made by doEventReason; otherwise both
    // bypass events could be raised together.
    if( !theState.isEventActive( kFaultBypassEnabledOid ) )
    {
      doEventIgnoreReason();
    }

    // Re-read after both handlers ran, so this reflects any events they raised or cleared.
    boolean isInBypass =
        theState.isEventActive( kBypassEnabledOid ) || theState.isEventActive( kFaultBypassEnabledOid );

    logger.info( "BypassFiringLogicRule: isInBypass:" + isInBypass + " Enabled:"
        + theState.isEventActive( kBypassEnabledOid ) + " Fault:" + theState.isEventActive( kFaultBypassEnabledOid ) );

    // send BypassDisabled if necessary
    if( wasInBypass && !isInBypass )
    {
      logger.info( "BypassFiringLogicRule: firing BypassDisabledEvent" );
      // Raised only on the true-to-false transition, so staying out of bypass does not repeat it.
      theManager.dispatchEvent( new DetailedEvent( kBypassDisabledOid, true,
          new EventMessageFormatter( kBypassDisabledMsg ), true, Bypass.BypassDisabled.getEventId() ) );
    }

    // Covers re-entering bypass while BypassDisabled is still active from an earlier exit.
    if( theState.isEventActive( kBypassDisabledOid ) && isInBypass )
    {
      // BypassDisabled is active, but by this point we know one of Enabled or FaultBypassEnabled is also active.
      // need to deactivate BypassDisabled
      theManager.dispatchEvent( new Event( kBypassDisabledOid, false, new EventMessageFormatter( kBypassDisabledMsg ) ) );
    }
  }

  /**
   * Come here if FaultBypassEnabled is not active. Need to send BypassEnabled if more than one PS is on bypass,
   * otherwise disable BypassEnabled
   */
  private void doEventIgnoreReason()
  {
    // Counts every PS on bypass whatever its reason, including those with fault reason 1.
    boolean[] onBypass = theState.getOnBypass();
    int count = 0;
    for( boolean temp : onBypass )
    {
      if( temp )
        count++;
    }
    // One PS on bypass is not enough; zero or one clears the event instead.
    if( count > 1 )
    {
      // send edge trigger up if we have more than one PS on bypass, and the event is not already active
      if( !theState.isEventActive( kBypassEnabledOid ) )
        theManager.dispatchEvent( new DetailedEvent( kBypassEnabledOid, true,
            new EventMessageFormatter( kMaintBypassEnabledMsg ), false, Bypass.BypassEnabled.getEventId() ) );

    }
    else
    {
      // edge trigger off if event was on
      if( theState.isEventActive( kBypassEnabledOid ) )
        theManager.dispatchEvent( new Event( kBypassEnabledOid, false, new EventMessageFormatter( kMaintBypassEnabledMsg ) ) );
    }
  }

  /**
   * Generic handler for a bypass reason: counts the PSs on bypass with the given reason and raises or clears
   * the given event.
   */
  private void doEventReason( int reason, ObjectId oid, String msg, String eventId )
  {
    // Both arrays are indexed by PS; onBypassReason must be at least as long as onBypass.
    int[] onBypassReason = theState.getOnBypassReason();
    boolean[] onBypass = theState.getOnBypass();
    int count = 0;
    for( int i = 0; i < onBypass.length; i++ )
    {
      // A reason is only counted while its PS is also on bypass, so a stale reason with bypass off
      // is ignored.
      if( onBypass[i] && onBypassReason[i] == reason )
        count++;
    }
    // Example: PSs with onBypass true and reasons [1, 1, 0] give a count of 2, so the event is
    // raised.
    if( count > 1 )
    {
      // send edge trigger up if we have more than one PS on bypass, and the event is not already active
      if( !theState.isEventActive( oid ) )
        theManager.dispatchEvent( new DetailedEvent( oid, true, new EventMessageFormatter( msg ), false, eventId ) );
    }
    else
    {
      // edge trigger off if event was on
      if( theState.isEventActive( oid ) )
        theManager.dispatchEvent( new Event( oid, false, new EventMessageFormatter( msg ) ) );
    }
  }
}
