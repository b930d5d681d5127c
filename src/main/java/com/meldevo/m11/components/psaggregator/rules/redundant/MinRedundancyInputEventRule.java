/*
 * Records per-source minimum redundancy reports in theState, where MinRedundancyFiringLogicRule
 * reads them through getMinRedundancyLost. For each active event, the regained id clears the lost
 * flag at psIndex and any other subscribed id sets it. Inactive events change nothing.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinRedundancyInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger( MinRedundancyInputEventRule.class );

	// ***
	// *** Implementation of the IEventRule interface.
	// ***

	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector<ObjectId> evm = new Vector<ObjectId>();

		evm.add( Redundancy.MinRedundancyLost.getObjectId() );
		evm.add( Redundancy.MinRedundancyRegained.getObjectId() );
		return evm.iterator();
	}

	// ***
	// *** Implementation of the EventRule abstract base class.
	// ***

	public void update(Event event, int psIndex)
	{
		if ( event.isActive() )
		{
			// For example, an active lost event from source 1 sets index 1 to true, and a second
			// source doing the same lets the firing rule raise lost.
			if (event.getObjectId().equals(Redundancy.MinRedundancyRegained.getObjectId()))
			{
				logger.info("MinimumRedundancyRegained: got an update from PS " + psIndex);
				theState.setMinRedundancyLost(psIndex, false);
			}
			else
			{
				logger.info("MinimumRedundancyLost: got an update from PS " + psIndex);
				theState.setMinRedundancyLost(psIndex, true);
			}
		}
		return;
	}
}
