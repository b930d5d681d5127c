/*
 * Records per-source minimum load capability reports in theState, where MinLoadCapFiringLogicRule
 * counts them. For each active event, the regained id clears the lost flag at psIndex and any
 * other subscribed id sets it. Inactive events change nothing.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinLoadCapInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger( MinLoadCapInputEventRule.class );

	// ***
	// *** Implementation of the IEventRule interface.
	// ***

	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector<ObjectId> evm = new Vector<ObjectId>();

		evm.add( LoadCapability.MinLoadCapabilityLost.getObjectId() );
		evm.add( LoadCapability.MinLoadCapabilityRegained.getObjectId() );
		return evm.iterator();
	}

	// ***
	// *** Implementation of the EventRule abstract base class.
	// ***

	public void update(Event event, int psIndex)
	{
		if ( event.isActive() )
		{
			// For example, an active regained event from source 3 sets index 3 to false, which
			// lowers the count the firing rule compares against one.
			if (event.getObjectId().equals(LoadCapability.MinLoadCapabilityRegained.getObjectId()))
			{
				logger.info("MinimumLoadCapabilityRegained: got an update from PS " + psIndex);
				theState.setMinLoadCapabilityLost(psIndex, false);
			}
			else
			{
				logger.info("MinimumLoadCapabilityLost: got an update from PS " + psIndex);
				theState.setMinLoadCapabilityLost(psIndex, true);
			}
		}
		return;
	}
}
