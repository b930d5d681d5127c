package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.components.PowerSourceAggregator.SinglePowerFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.SinglePowerRestored;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.m11.ds.powersource.output.SinglePowerFailedState;

import java.net.InetAddress;

/**
 * This Rule is used to calculate whether or not a SinglePowerFailed event should be
 * dispatched. The Rule tests the boolean states maintained within the State
 * class. When the conditions match, the event is fired and the last reported
 * state is updated.
 */
public class SinglePowerFailedFiringLogicRule implements IRule
{
    // The Event Aggregator Rule Manager
    private EventAggregatorRuleManager theManager;

    // The Event Aggregator State.
    private AggregatorState theState;



    //----------------------------------------------------------------------
    // SinglePowerFailed
    //----------------------------------------------------------------------
    private static final ObjectId kSinglePowerFailedOid =
        SinglePowerFailed.kOid;


    private static final String  kSinglePowerFailedMsg =
        "SinglePowerFailedFlexEvent";




    //----------------------------------------------------------------------
    // SinglePowerRestored
    //----------------------------------------------------------------------
    private static final ObjectId kSinglePowerRestoredOid =
        SinglePowerRestored.kOid;






    //----------------------------------------------------------------------
    // calculate
    //----------------------------------------------------------------------
    /**
     * calculate
     *
     * The aggregator will periodically call the calculate method. When this
     * method is called, the rule must make a firing decision based on the
     * current set of states. Only one power source must be on battery or
     * the rule won't fire the SinglePowerFailed event.
     */
    public void calculate()
    {
        // get onbattery internal state array
        boolean [] OnBatteryState = theState.getOnBattery();

        // Fires only when exactly one source is on battery; zero or two or more leaves the
        // reported state untouched.
        if (theState.find_matches(OnBatteryState, true) == 1)
        {

            // Reported state 2 means the event was already fired, so it is not repeated while the
            // same single source stays on battery.
            if (theState.getLastReportedSinglePowerState() == 1 ||
                theState.getLastReportedSinglePowerState() == 0 )
            {
                if (M11Debug.Development)
                {
                    M11Debug.log("firing SinglePowerFailed event ");
                }

                // SinglePowerRestored is cleared only if it was the last reported state (1); from
                // the initial state 0 there is nothing to clear.
                if (theState.getLastReportedSinglePowerState() == 1 )
                {
                    // clear SinglePowerRestored event
                    theManager.dispatchEvent(
                        new Event(kSinglePowerRestoredOid, false));
                }




                // gets the host name from the IpAddress OID of the
                // powersource agent that is on battery.
                String output = getAddress();

                // Fire SinglePowerFailed event
                theManager.dispatchEvent(
                    new Event(kSinglePowerFailedOid,
                              true,
                              new SinglePowerFormatter(kSinglePowerFailedMsg,
                                                       output)));

                // update last reported SinglePower state
                theState.setLastReportedSinglePowerState(2);

                // set single powerfailed state = true
                setSinglePowerFailedState();
            }
        }
    }



    private String getAddress()
    {

        String output = null;
        int aPS=0;

        // get powersource sub-agent id
        // that is on battery
        boolean [] OnBatteryState = theState.getOnBattery() ;

        // Finds the first source on battery; with exactly one on battery this is that source. If
        // none were set, aPS would equal the array length.
        for(aPS=0;
            aPS<OnBatteryState.length && OnBatteryState[aPS]!=true;
            aPS++);

        // gets its host name

        try
        {
            InetAddress addr =
                (InetAddress) theManager.dataBusGet(aPS, TCPIPCommunication.IpAddress.getObjectId());
            String hostname = addr.getHostName();
            output = hostname;
        }
        catch (Exception e) {
            // Any lookup failure, including a null address, yields a null host name instead of
            // aborting the event.
            output = null;
        }

        return output;
    }



    private void setSinglePowerFailedState()
    {
        try
        {
            Boolean set = new Boolean(true);

            // Failures are only logged, so the event above stays dispatched and the reported state
            // stays 2.
            theManager.dataBusSet(SinglePowerFailedState.kOid, set);
        }
        catch (Exception e)
        {
            M11Debug.log("Error setSinglePowerFailed :" + e);
        }
    }






    /**
     * Sets the RuleManager used by this rule.
     */
    public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager)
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
