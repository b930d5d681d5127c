/*
 * Tracks, for each power-source agent, whether it reports smart trim, and writes the result into a
 * shared AggregatorState that OnSmartTrimFiringLogicRule later reads. The rule manager asks
 * getConsumedEvents which event id to route here and hands over the state through
 * setAggregatorState. It then calls update with each SmartTrimEnabled event and the sending
 * agent's index. setAggregatorState must come first, because update dereferences theState.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class OnSmartTrimInputEventRule implements IEventRule
{

    public OnSmartTrimInputEventRule()
    {
    }

    //********************    Public Function base    ********************

    // Api
    @Override
    public Iterator<ObjectId> getConsumedEvents()
    {
        // A new Vector is built on each call, so each caller gets its own iterator over the single
        // consumed id.
        Vector events = new Vector();

        events.add(UtilityLineStatus.SmartTrimEnabled.getObjectId());

        return events.iterator();
    }

    // Api
    @Override
    public void setAggregatorState(AggregatorState theState)
    {
        this.theState = theState;
    }

    // Api
    @Override
    public void setEventAggregatorRuleManager(EventAggregatorRuleManager theManager)
    {
        // do nothing
    }

    // Api
    @Override
    public void update(Event inputEvent, int agentIndex)
    {
        logger.info("OnSmartTrimInputEventRule: got an update from PS " + agentIndex);
        // An active event marks the agent as trimming and clears its on-battery and low-battery
        // flags. An inactive event clears only the trim flag and leaves the battery flags
        // untouched.
        if (inputEvent.isActive())
        {
            theState.setOnSmartTrim(agentIndex, true);
            theState.setOnBattery(agentIndex, false);
            theState.setLowBattery(agentIndex, false);
        }
        else
        {
            theState.setOnSmartTrim(agentIndex, false);
        }
    }

    //********************    private object base    ********************

    private AggregatorState theState;

    private static final Logger logger = Logger.getLogger(OnSmartTrimInputEventRule.class);

}
