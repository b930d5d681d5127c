/*
 * Handles PowerSourceTurnOffInitiated events from individual power sources by recording a
 * per-source flag in the shared aggregator state and dispatching notices. With redundant UPSs,
 * each change is reported as a SingleUPSEvent. With none, a newly flagged source raises the
 * group-level PowerSourceTurnOffInitiated event directly, and the firing-logic rule then only logs
 * when exactly one source is flagged. The flags written here are the ones the firing-logic rule
 * counts.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorUtils;
import com.meldevo.m11.components.psaggregator.SinglePowerFormatter;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TurnOffInitiatedInputEventRule extends PSAggregatorRule implements IEventRule 
{
   private static final Logger logger = LogManager.getLogger( TurnOffInitiatedInputEventRule.class );

   private static final String kSingleUPSTurnOffInitiatedMsg   = "SingleUPSTurnOffInitiatedFlexEvent";
   private static final String kSingleUPSTurnOffClearedMsg     = "SingleUPSTurnOffClearedFlexEvent";

   public Iterator<ObjectId> getConsumedEvents() 
   {
      Vector<ObjectId> supported = new Vector<ObjectId>();

      supported.add( ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId() );

      return supported.iterator();
   }


   /**
    * aPSIndex indexes the state's turn-off flag array directly, so an index outside it throws
    * ArrayIndexOutOfBoundsException.
    */
   public void update( Event anEvent, int aPSIndex ) 
   {
      logger.info( "TurnOffInitiated: got an update from PS " + aPSIndex + ", event is active: " + anEvent.isActive() );

      if( anEvent.isActive() )
      {
         // Checked before the flag is set, so a repeated active event for the same source
         // dispatches nothing.
         if( theState.getUpsTurnOffInitiated()[ aPSIndex ] == false )
         {
            if( theState.getTotalRedundantUps() >= 1 )
               theManager.dispatchEvent( new AdvancedGroupEvent( MultipleEvent.SingleUPSEvent.getObjectId(), true,
                                                                 new SinglePowerFormatter( kSingleUPSTurnOffInitiatedMsg, PSAggregatorUtils.getAddress( aPSIndex, theManager ) ), theState.getAggregatorIdx(), theState.getAdvancedGroupName() ) );
            else
               theManager.dispatchEvent( new AdvancedGroupEvent( ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(), true,
                                                                 new SinglePowerFormatter( kSingleUPSTurnOffInitiatedMsg, PSAggregatorUtils.getAddress( aPSIndex, theManager ) ), theState.getAggregatorIdx(), theState.getAdvancedGroupName() ) );
         }
         // Set unconditionally; writing true again is harmless.
         theState.setUpsTurnOffInitiated( aPSIndex, true );
      }
      else
      {
         // A clear for a source that was never flagged dispatches nothing. The cleared notice goes
         // out as an active SingleUPSEvent whatever the redundant count is.
         if( theState.getUpsTurnOffInitiated()[ aPSIndex ] )
         {
            theManager.dispatchEvent( new AdvancedGroupEvent( MultipleEvent.SingleUPSEvent.getObjectId(), true,
                                                              new SinglePowerFormatter( kSingleUPSTurnOffClearedMsg, PSAggregatorUtils.getAddress( aPSIndex, theManager ) ), theState.getAggregatorIdx(), theState.getAdvancedGroupName() ) );            
         }
         theState.setUpsTurnOffInitiated( aPSIndex, false );

         // Runs only on the inactive path, after this source's flag has been cleared.
         theState.checkOffInitiatedbyPCNS();
      }
   }
}
