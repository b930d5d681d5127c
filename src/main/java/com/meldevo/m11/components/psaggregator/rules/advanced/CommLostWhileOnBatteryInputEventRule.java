/*
 * Handles a CommunicationLostOnBattery event from one source by marking it reported and not
 * communicating. The on-battery and network-communication flags are left as they were, and no
 * per-source event is dispatched.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommLostWhileOnBatteryInputEventRule extends PSAggregatorRule
		implements IEventRule
{
    /**
     * logger object
     */
    private static final Logger logger = LogManager.getLogger(CommLostWhileOnBatteryInputEventRule.class);

    @Override
    public Iterator<ObjectId> getConsumedEvents()
    {
        Vector consumedOids = new Vector();
        consumedOids.add(Communication.CommunicationLostOnBattery.getObjectId());
        return consumedOids.iterator();
    }

    @Override
    public void update(Event event, int sourceUpsIndex)
    {
        // Inactive events change nothing.
        if (event.isActive())
        {
            logger.info("CommLostWhileOnBatteryInputEventRule: got an update from PS "
                    + sourceUpsIndex);

            theState.setPowerSourceReported(sourceUpsIndex, true);
            // Unlike CommLostInputEventRule, the network-communication flag keeps its last value.
            // CommLostWhileOnBatteryFiringLogicRule combines these flags with the on-battery
            // flags.
            theState.setCommEstablished(sourceUpsIndex, false);
            
        }
    }
}
