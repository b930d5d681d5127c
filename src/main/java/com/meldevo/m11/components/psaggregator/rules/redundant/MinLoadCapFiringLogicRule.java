/*
 * Combines the per-source minimum load capability flags into one lost/regained event pair.
 * calculate counts the sources flagged lost and compares that with the last reported state in
 * theState, where 1 means lost and 2 means regained. Events fire only when that state changes.
 * Before raising one event it clears the other with an inactive Event. The numbering runs opposite
 * to InternalTempFiringLogicRule, where 2 marks the bad condition.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinLoadCapFiringLogicRule extends PSAggregatorRule implements IRule
{
	/**
	 * These message keys go to EventMessageFormatter, each beside its object id.
	 */
	private static final String kMinLoadCapLostMsg   = "MinLoadCapabilityLostFlexEvent";
	private static final ObjectId kMinLoadCapLostOid = LoadCapability.MinLoadCapabilityLost.getObjectId();
	private static final String kMinLoadCapRegainedMsg   = "MinLoadCapabilityRegainedFlexEvent";
	private static final ObjectId kMinLoadCapRegainedOid = LoadCapability.MinLoadCapabilityRegained.getObjectId();

	private static final Logger logger = LogManager.getLogger( MinLoadCapFiringLogicRule.class );

	// ***
	// *** Implementation of the Rule interface.
	// ***

	public void calculate()
	{
		// If the state of at least two UPSs is "lost" and the last reported state is not "lost" (1), then
		// - Fire the event.
		if ( AggregatorState.find_matches( theState.getMinLoadCapabilityLost(),
		                                   true ) > 1 )
		{
			if ( theState.getLastReportedMinLoadCapabilityState() != 1 )
			{
				logger.info( "MinLoadCapFiringLogicRule.calculate(): firing MinimumLoadCapabilityLost event " );

				// Clears an earlier regained event. When the last state is neither 1 nor 2, lost
				// is raised without this step.
				if ( theState.getLastReportedMinLoadCapabilityState() == 2 )
				{
					theManager.dispatchEvent( new Event( kMinLoadCapRegainedOid, false ) );
				}

				// dispatchEvent is declared in the base class, PSAggregatorRule
				theManager.dispatchEvent( new DetailedEvent( kMinLoadCapLostOid,
				                                             true,
				                                             new EventMessageFormatter( kMinLoadCapLostMsg ),
				                                             false,
				                                             com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability.MinLoadCapabilityLost.getEventId() ) );
				theState.setLastReportedMinLoadCapabilityState( 1 );
			}
		}
		else
		{
			// The load capability is OK (regained, 2); if the last reported state was "lost", then
			// - Fire the event.
			if ( theState.getLastReportedMinLoadCapabilityState() != 2 )
			{
				// Only a move from 1 to regained dispatches. A first calculate with too few lost
				// sources dispatches nothing and just records 2 below.
				if ( theState.getLastReportedMinLoadCapabilityState() == 1 )
				{
					logger.info( "MinLoadCapFiringLogicRule.calculate(): firing MinimumLoadCapabilityRegained event " );

					theManager.dispatchEvent( new Event( kMinLoadCapLostOid, false ) );
					theManager.dispatchEvent( new DetailedEvent( kMinLoadCapRegainedOid,
					                                             true,
					                                             new EventMessageFormatter( kMinLoadCapRegainedMsg ),
					                                             true,
					                                             com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability.MinLoadCapabilityRegained.getEventId() ) );
				}

			}
			// Written on every pass through this branch, so the next calculate with unchanged
			// flags sends nothing.
			theState.setLastReportedMinLoadCapabilityState( 2 );
		}
		return;
	}
}
