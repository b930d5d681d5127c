package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IEventRule;
import com.meldevo.m11.components.PowerSourceAggregator.SinglePowerFormatter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerOff;
import com.meldevo.m11.ds.events.flexEvents.shutdown.TurnOffUpsStarting;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * This class monitors PowerOff event flags on PowerSource sub-agents. When a
 * PowerOff event is set, the class stores that data in the State class and
 * dispatches a PowerOff flex event.
 *  
 */
public class PowerOffInputEventRule implements IEventRule
{
    // The Event Aggregator Rule Manager
    private EventAggregatorRuleManager theManager;

    // The Event Aggregator State.
    private AggregatorState theState;

    //----------------------------------------------------------------------
    // PowerOff
    //----------------------------------------------------------------------
    private static final ObjectId kPowerOffEventOid =
        PowerOff.kOid;

    /**
     * Message key handed to SinglePowerFormatter along with the host name of the reporting source.
     */
    private static final String   kPowerOffEventMsg = "PowerOffFlexEvent";



    //----------------------------------------------------------------------
    // TurnOffUpsStarting
    //----------------------------------------------------------------------
    private static final ObjectId kTurnOffUpsStartingEventOid =
        TurnOffUpsStarting.kOid;




    //----------------------------------------------------------------------
    // getConsumedEvents
    //----------------------------------------------------------------------
    /**
     * Return the list of events to be consumed: In this case, only:
     * PowerOff event will be consumed.
     */
    public Iterator getConsumedEvents()
    {
        // A new Vector is built on each call, so callers never share the returned iterator.
        Vector temp = new Vector();
        temp.add(kPowerOffEventOid);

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
                "PowerOffInputEventRule: got an update from PS " + origin);

            // The flag is recorded before the address lookup, so it stays set even if the lookup
            // or dispatch below fails.
            theState.setPowerOff(origin, true);

            try
            {
                // Any failure here, including a null address, skips both dispatches; only the
                // state flag above survives.
                InetAddress addr =
                    (InetAddress) theManager.dataBusGet(
                        origin, TCPIPCommunication.IpAddress.getObjectId());

                // dispatch PowerOff flexevent
                theManager.dispatchEvent(
                    new Event(kPowerOffEventOid,
                              true,
                              new SinglePowerFormatter(
                                  kPowerOffEventMsg,
                                  addr.getHostName())));

                // clear TurnOffUpsStarting event
                theManager.dispatchEvent(
                    new Event(kTurnOffUpsStartingEventOid, false));
            }
            catch (Exception e)
            {
                // Any exception in the block lands here, not just a failed address lookup.
                M11Debug.log("Failed to get localhost IP " + e);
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
