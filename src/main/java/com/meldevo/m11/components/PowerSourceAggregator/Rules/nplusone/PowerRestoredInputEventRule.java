package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.PowerOn;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;

import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * This class monitors PowerRestored event flags on PowerSource
 * sub-agents. When events are set, the class stores the data in the
 * State class.
 */
public class PowerRestoredInputEventRule implements IEventRule
{
    // The Event Aggregator Rule Manager
    private EventAggregatorRuleManager theManager;

    // The Event Aggregator State.
    private AggregatorState theState;

    //----------------------------------------------------------------------
    // PowerOn
    //----------------------------------------------------------------------
    private static final ObjectId kPowerOnEventOid =
        PowerOn.kOid;

    /**
     * Message key for the PowerOn event's EventMessageFormatter.
     */
    private static final String kPowerOnEventMsg = "PowerOnFlexEvent";



    //----------------------------------------------------------------------
    // getConsumedEvents
    //----------------------------------------------------------------------
    /**
     * Return the list of events to be consumed. In this case,
     * PowerRestored event will be consumed.
     */
    public Iterator getConsumedEvents()
    {
        Vector temp = new Vector();
        // Only PowerRestored is consumed; cleared (inactive) updates reach update() but are
        // ignored there.
        temp.add(PowerRestored.kOid);

        return temp.iterator();
    }



    //----------------------------------------------------------------------
    // update
    //----------------------------------------------------------------------
    /**
     * The Aggregator will call this method every time one of the
     * subscribe object ids has an event to report.
     *
     * @param   theEvent    the event which was received
     * @param   origin      the sequence number of the agent which 
     *                      generated the event
     */
    public void update(Event theEvent, int origin)
    {
        // We only care about active events. Inactive events will be those
        // that have been cleared.
        if (theEvent.isActive())
        {
            DEBUG.Trace(
                "PowerRestoredInputEventRule: got an update from PS "
                + origin);


            //------------------------------------------------------------
            // OnBattery event
            //------------------------------------------------------------

            // set On Battery state for PowerSource sub-agent numbered:
            // origin, to false
            theState.setOnBattery(origin, false);


            //------------------------------------------------------------
            // LowBattery event
            //------------------------------------------------------------

            // set Low Battery state for PowerSource sub-agent numbered:
            // origin, to false
            theState.setLowBattery(origin, false);


            //------------------------------------------------------------
            // PowerOff event
            //------------------------------------------------------------
            if (theState.getPowerOff()[origin] == true)
            {
                // set PowerOff state for PowerSource sub-agent numbered:
                // origin, to false
                theState.setPowerOff(origin, false);


                // Fire PowerOn flex event
                theManager.dispatchEvent(
                    new Event(kPowerOnEventOid,
                              true,
                              new EventMessageFormatter(kPowerOnEventMsg)));
            }
        }
    }



    /**
     * Sets the RuleManager used by this rule.
     */
    public void setEventAggregatorRuleManager(
        EventAggregatorRuleManager manager)
    {
        theManager = manager;
    }




    /**
     * Sets the AggregatorState used by this rule.
     */
    public void setAggregatorState(AggregatorState theState)
    {
        this.theState = theState;
    }
}
