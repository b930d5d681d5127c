package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MinRedundancyInputEventRule is the policy that _consumes_ the input events that will
 * lead the PS to go into the failure domain
 */
public class MinRedundancyInputEventRule 
	extends PSAggregatorRule 
	implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(MinRedundancyInputEventRule.class);
	
	public MinRedundancyInputEventRule() {}
	
	/**
	 * This rule subscribes to "MinRedundancyLost" and "MinRedundancyRegained"
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(Redundancy.MinRedundancyLost.getObjectId());
		consumedEvents.add(Redundancy.MinRedundancyRegained.getObjectId());
		
		return consumedEvents.iterator(); 
	}
	
	/**
	 * Records the minimum redundancy state reported by the given PS
	 */
	public void update (Event event, int psNumber) {
		// Inactive events are ignored, so a PS's flag changes only when a Lost or Regained event
		// arrives active; clearing Lost alone does not reset it.
		if(event.isActive()) {												
			// Any consumed event other than Regained is treated as Lost, so adding a third
			// consumed id here would also mark the PS as lost.
			if (event.getObjectId().equals(Redundancy.MinRedundancyRegained.getObjectId()))																								
			{
				logger.info("MinimumRedundancyRegained: got an update from PS " + psNumber);
				theState.setMinRedundancyLost(psNumber, false);									
			}
			else
			{
				logger.info("MinimumRedundancyLost: got an update from PS " + psNumber);
				theState.setMinRedundancyLost(psNumber, true);
			}
		}	
	}
}
