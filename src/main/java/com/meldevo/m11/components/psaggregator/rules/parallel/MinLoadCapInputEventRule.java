/*
 * Tracks in theState whether each power source currently reports lost minimum load capability, for
 * MinLoadCapFiringLogicRule to count. It consumes both the lost and the regained events, so the
 * per-unit flag can be set and cleared.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinLoadCapInputEventRule extends PSAggregatorRule  implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(MinLoadCapInputEventRule.class);

    public MinLoadCapInputEventRule() 
    {
        super();
    }

    @Override
	public Iterator<ObjectId> getConsumedEvents() 
    {
    	Vector<ObjectId>v = new Vector<ObjectId>();
    	v.add(LoadCapability.MinLoadCapabilityLost.getObjectId());
    	v.add(LoadCapability.MinLoadCapabilityRegained.getObjectId());
        return v.iterator();
    }

    @Override
	public void update(Event e, int ps_index) 
    {
        // Inactive events change nothing; the flag moves only on the active edge of either event.
        if (e.isActive()) 
        {
            if (e.getObjectId().equals(LoadCapability.MinLoadCapabilityRegained.getObjectId())) 
            {
                logger.info("MinimumLoadCapabilityRegained: got an update from PS " + ps_index );
                theState.setMinLoadCapabilityLost(ps_index, false);
            } 
            else 
            {
                // Any active event other than the regained id lands here, and among the consumed
                // ids that is the lost event.
                logger.info("MinimumLoadCapabilityLost: got an update from PS " + ps_index );
                theState.setMinLoadCapabilityLost(ps_index, true);
            }
        }
    }
}
