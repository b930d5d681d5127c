/*
 * Turns the per-source internal temperature flags into one aggregated exceeded/in-range event
 * pair. calculate counts the sources whose OK flag is false and compares that with the last
 * reported state in theState, where 2 means exceeded and 1 means in range. Events fire only when
 * that state changes, so repeated calls with the same flags dispatch nothing. Before raising one
 * event of the pair it sends an inactive Event for the other, so at most one of them stays active.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InternalTempFiringLogicRule extends PSAggregatorRule implements IRule
{
	/**
	 * These message keys go to EventMessageFormatter, each beside the object id declared after it.
	 */
	private static final String kInternalTempExceededMsg   = "InternalTempExceededFlexEvent";
	private static final ObjectId kInternalTempExceededOid =
		com.meldevo.m11.ds.events.flexevents.powersource.Temperature.MaxInternalTempExceeded.getObjectId();
	private static final String kInternalTempInRangeMsg   = "InternalTempInRangeFlexEvent";
	private static final ObjectId kInternalTempInRangeOid =
		com.meldevo.m11.ds.events.flexevents.powersource.Temperature.MaxInternalTempInRange.getObjectId();

	private static final Logger logger = LogManager.getLogger( InternalTempFiringLogicRule.class );

	// ***
	// *** Implementation of the Rule interface.
	// ***

	public void calculate()
	{
		// If the state of at least two UPSs is "exceeded" and the last reported state is not "exceeded" (2), then
		// - Fire the event.
		if ( AggregatorState.find_matches( AggregatorState.not( theState.getInternalTempOK() ),
						                   true ) > 1 )
		{
			// A last state other than 1 or 2 reaches this branch too, and it raises exceeded
			// without first clearing in-range, since none was reported.
			if ( theState.getLastReportedInternalTempState() != 2 )
			{
				logger.info( "InternalTempFiringLogicRule.calculate(): firing InternalTempExceeded event " );

				if ( theState.getLastReportedInternalTempState() == 1 )
				{
					// Clears the in-range event reported earlier before exceeded is raised.
					theManager.dispatchEvent( new Event( kInternalTempInRangeOid, false ) );
				}

				// dispatchEvent is declared in the base class, PSAggregatorRule
				theManager.dispatchEvent( new DetailedEvent( kInternalTempExceededOid,
				                                             true,
				                                             new EventMessageFormatter( kInternalTempExceededMsg ),
				                                             false,
				                                             com.meldevo.m11.ds.events.flexevents.powersource.Temperature.MaxInternalTempExceeded.getEventId() ) );
				// Recording 2 makes the next calculate with the same flags dispatch nothing.
				theState.setLastReportedInternalTempState( 2 );
			}
		}
		else
		{
			// The internal temperature is OK (1); if the last reported state was "exceeded", then
			// - Fire the event.
			if ( theState.getLastReportedInternalTempState() != 1 )
			{
				// From any last state other than 1 or 2, this branch dispatches nothing and only
				// records 1, so a healthy start is not announced. Only a move from 2 back to in
				// range sends the clear and the in-range event.
				if ( theState.getLastReportedInternalTempState() == 2 )
				{
					logger.info( "InternalTempFiringLogicRule.calculate(): firing InternalTempInRange event " );

					theManager.dispatchEvent( new Event( kInternalTempExceededOid, false ) );
					theManager.dispatchEvent( new DetailedEvent( kInternalTempInRangeOid,
					                                             true,
					                                             new EventMessageFormatter( kInternalTempInRangeMsg ),
					                                             true,
					                                             com.meldevo.m11.ds.events.flexevents.powersource.Temperature.MaxInternalTempInRange.getEventId()) );
				}

			}
			// Written on every in-range pass, even when nothing was dispatched.
			theState.setLastReportedInternalTempState( 1 );
		}
		return;
	}
}
