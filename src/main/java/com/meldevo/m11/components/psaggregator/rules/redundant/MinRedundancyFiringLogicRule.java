/*
 * Combines the per-source minimum redundancy flags into one lost/regained event pair. calculate
 * counts the sources flagged lost, logs that count, and compares it with the last reported state
 * in theState, where 1 means lost and 2 means regained. Events fire only on a change of that
 * state. Before raising one event it clears the other with an inactive Event.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinRedundancyFiringLogicRule extends PSAggregatorRule implements IRule
{
	/**
	 * These message keys go to EventMessageFormatter, each beside its object id.
	 */
	private static final String kMinRedundancyLostMsg   = "MinRedundancyLostFlexEvent";
	private static final ObjectId kMinRedundancyLostOid = Redundancy.MinRedundancyLost.getObjectId();
	private static final String kMinRedundancyRegainedMsg   = "MinRedundancyRegainedFlexEvent";
	private static final ObjectId kMinRedundancyRegainedOid = Redundancy.MinRedundancyRegained.getObjectId();

	private static final Logger logger = LogManager.getLogger( MinRedundancyFiringLogicRule.class );

	// ***
	// *** Implementation of the Rule interface.
	// ***

	public void calculate()
	{
		int numberLost;
		boolean[] lostRedundancy = theState.getMinRedundancyLost();
		// If find_matches gives 2 for the lost flags, numberLost > 1 holds and the lost branch
		// runs, while 1 or 0 takes the regained branch.
		numberLost = AggregatorState.find_matches( lostRedundancy, true );
		logger.debug("Number Lost Redundancy:" + numberLost);

		// If the state of at least two UPSs is "lost" and the last reported state is not "lost" (1), then
		// - Fire the event.
		if ( numberLost > 1 )
		{
			if ( theState.getLastReportedMinRedundancyState() != 1 )
			{
				logger.info( "MinRedundancyFiringLogicRule.calculate(): firing MinimumRedundancyLost event " );

				// Clears an earlier regained event. When the last state is neither 1 nor 2, lost
				// is raised without this step.
				if ( theState.getLastReportedMinRedundancyState() == 2 )
				{
					theManager.dispatchEvent( new Event( kMinRedundancyRegainedOid, false ) );
				}

				// dispatchEvent is declared in the base class, PSAggregatorRule
				theManager.dispatchEvent( new DetailedEvent( kMinRedundancyLostOid,
				                                             true,
				                                             new EventMessageFormatter( kMinRedundancyLostMsg ),
				                                             false ,
				                                             Redundancy.MinRedundancyLost.getEventId() ) );
				theState.setLastReportedMinRedundancyState( 1 );
			}
		}
		else
		{
			// The redundancy is OK (regained, 2); if the last reported state was "lost", then
			// - Fire the event.
			if ( theState.getLastReportedMinRedundancyState() != 2 )
			{
				// Only a move from 1 back to regained dispatches. A first calculate with at most
				// one lost source sends nothing and just records 2.
				if ( theState.getLastReportedMinRedundancyState() == 1 )
				{
					logger.info( "MinRedundancyFiringLogicRule.calculate(): firing MinimumRedundancyRegained event " );

					theManager.dispatchEvent( new Event( kMinRedundancyLostOid, false ) );
					theManager.dispatchEvent( new DetailedEvent( kMinRedundancyRegainedOid,
					                                             true,
					                                             new EventMessageFormatter( kMinRedundancyRegainedMsg ),
					                                             true,
					                                             Redundancy.MinRedundancyRegained.getEventId() ) );
				}

			}
			// Written on every pass through this branch, even when nothing was dispatched.
			theState.setLastReportedMinRedundancyState( 2 );
		}
		return;
	}
}
