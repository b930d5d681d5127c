/*
 * Turns the per-UPS turn-off flags in the shared aggregator state into group-level events for an
 * advanced group. calculate() counts how many power sources report turn-off-initiated and how many
 * report power-off, and compares each count with the number of redundant UPSs. It dispatches a
 * raise or clear through the manager only when the outcome differs from the last reported state,
 * which it stores back in the state. The turn-off-initiated flags it reads are written by the
 * companion input-event rule, which may already have dispatched the group event itself.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TurnOffInitiatedFiringLogicRule extends PSAggregatorRule implements IRule 
{

   private static final String kPowerSourceTurnOffInitiatedMsg = "PowerSourceTurnOffInitiatedFlexEvent";
   private static final String kPowerSourceTurnOffMsg          = "PowerSourceTurnOffFlexEvent";

   private static final ObjectId kTurnOffInitiatedOid  = ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId();

   private static final Logger logger = LogManager.getLogger( TurnOffInitiatedFiringLogicRule.class );

   @Override
   public void calculate()
   {
      //Should we raise/lower a Turn Off Initiated advanced flex event

      boolean turn_off_initiated[] = theState.getUpsTurnOffInitiated();
      boolean turnedOff[] = theState.getPowerOff();

      // The group event needs more flagged UPSs than redundant ones. For example, with 1 redundant
      // UPS, 2 flagged raise it, 1 flagged leaves the current state unchanged, and only 0 clears
      // it.
      int matches = AggregatorState.find_matches( turn_off_initiated, true );

      if( matches > theState.getTotalRedundantUps() )
      {
         // The stored 0 or 1 stops each transition from being dispatched again on repeated
         // calculate() calls.
         if( theState.getLastReportedUpsTurnOffState() == 0 )
         {
            logger.info("firing TurnOffInitiated event for:" + theState.getAdvancedGroupName() );

            // A count of 1 passes the check above only when there are no redundant UPSs. In that
            // case the input-event rule has already dispatched PowerSourceTurnOffInitiated itself,
            // so only a log line is written here.
            if( AggregatorState.find_matches( turn_off_initiated, true ) == 1 )
               logger.debug("Turn Off event fired by input event rule" );

            else
               theManager.dispatchEvent( new AdvancedGroupEvent(  kTurnOffInitiatedOid, true,
                                                                  new EventMessageFormatter( kPowerSourceTurnOffInitiatedMsg ), 
                                                                  theState.getAggregatorIdx(), theState.getAdvancedGroupName() ) );
            // Set even when nothing was dispatched, so a later drop to 0 still sends the clear.
            theState.setLastReportedUpsTurnOffState( 1 );
         }
      }
      else if( matches == 0 )
      {
         if( theState.getLastReportedUpsTurnOffState() == 1 )
         {
			logger.info("Clear TurnOffInitiated state for:" + theState.getAdvancedGroupName() );
			theManager.dispatchEvent( new AdvancedGroupEvent( kTurnOffInitiatedOid, false, theState.getAggregatorIdx(), theState.getAdvancedGroupName() ) );
			theState.setLastReportedUpsTurnOffState( 0 );
         }
      }

      // Now, check the PowerOff events
      if( AggregatorState.find_matches( turnedOff, true ) > theState.getTotalRedundantUps() )
      {
         if( theState.getLastReportedPowerOffState() == 0 )
         {
            logger.info("firing TurnOff event ");

            // A single powered-off UPS, which is possible only with no redundant UPSs, gets the
            // event without a message formatter; several get the PowerSourceTurnOff message.
            if( AggregatorState.find_matches( turnedOff, true ) == 1 )
               theManager.dispatchEvent( new AdvancedGroupEvent( UtilityLineStatus.PowerOff.getObjectId(),
                                                                 true, theState.getAggregatorIdx(), theState.getAdvancedGroupName()  ) );
            else
               theManager.dispatchEvent( new AdvancedGroupEvent( UtilityLineStatus.PowerOff.getObjectId(),
                                                                 true, new EventMessageFormatter( kPowerSourceTurnOffMsg ), theState.getAggregatorIdx(), theState.getAdvancedGroupName() ) );

            // Power-off uses 2 as its reported marker, and the clear below tests for 2, so both
            // places must change together.
            theState.setLastReportedPowerOffState( 2 );
         }
      }
      else
      {
         // Unlike turn-off-initiated, power-off clears as soon as the count falls to the redundant
         // number or below, not only at zero.
         if( theState.getLastReportedPowerOffState() == 2 )
         {
            logger.info("Clear PowerOffInitiated state" );
            theManager.dispatchEvent( new AdvancedGroupEvent( UtilityLineStatus.PowerOff.getObjectId(),
                                                              false, theState.getAggregatorIdx(), theState.getAdvancedGroupName() ) );
            theState.setLastReportedPowerOffState( 0 );
         }
      }
   }
}
