package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSourceAggregator.AggregatorState;
import com.meldevo.m11.components.PowerSourceAggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.EventMessageFormatter;
import com.meldevo.m11.components.PowerSourceAggregator.IRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.multipleEvent.PowerOff;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;

/**
 * This Rule is used to calculate whether or not a PowerRestored event should be
 * dispatched. The Rule performs numerous tests with the boolean states
 * maintained within the State class. When conditions match one of the cases,
 * the matching events are cleared or fired and the last reported state is
 * reset.
 *  
 */
public class PowerRestoredFiringLogicRule implements IRule
{
    // The Event Aggregator Rule Manager
    private EventAggregatorRuleManager theManager;

    //  The Event Aggregator State.
    private AggregatorState theState;


    //----------------------------------------------------------------------
    // PowerFailed
    //----------------------------------------------------------------------
    private static final ObjectId kPowerFailedOid =
        PowerFailed.kOid;


    //----------------------------------------------------------------------
    // PowerRestored
    //----------------------------------------------------------------------
    private static final ObjectId kPowerRestoredOid =
        PowerRestored.kOid;

    private static final String kOnlineMsg =
        "PowerRestoredFlexEvent";



    //----------------------------------------------------------------------
    // SmartTrimEnabled
    //----------------------------------------------------------------------
    private static final ObjectId kSmartTrimOid =
        SmartTrimEnabled.kOid;


    //----------------------------------------------------------------------
    // SmartBoostEnabled
    //----------------------------------------------------------------------
    private static final ObjectId kSmartBoostOid =
        SmartBoostEnabled.kOid;


    //----------------------------------------------------------------------
    // MultiplePowerOff
    //----------------------------------------------------------------------
    private static final ObjectId kMultiplePowerOffEventOid =
        PowerOff.kOid;







    //----------------------------------------------------------------------
    // calculate
    //----------------------------------------------------------------------
    /**
     * calculate
     *
     * The aggregator will periodically call the calculate method. When this
     * method is called, the rule must make a firing decision based on the
     * current set of states.
     */
    public void calculate()
    {
        // get internal state arrays
        boolean [] LowBatteryState = theState.getLowBattery();
        // All arrays are indexed by source number; each block below counts true entries in one of
        // them.
        boolean [] OnBatteryState  = theState.getOnBattery();
        boolean [] SmartTrimState  = theState.getOnSmartTrim();
        boolean [] SmartBoostState = theState.getOnSmartBoost();
        boolean [] MultiplePowerOffState = theState.getPowerOff();


        //------------------------------------------------------------------
        // LowBattery events
        //------------------------------------------------------------------

        if (theState.find_matches(LowBatteryState, true) <= 1
            && theState.getLastReportedLowBatteryState() == 1)
        {
            // LowBattery clears its event and resets its reported state; no PowerRestored is fired.
            if (M11Debug.Development)
            {
                M11Debug.log("Return form LowBattery, "
                             + "clear LowBattery state");
            }

            // clear LowBattery event and state
            theManager.dispatchEvent(new Event(LowBattery.kOid, false));
            theState.setLastReportedLowBatteryState(0);

        }


        //------------------------------------------------------------------
        // OnBattery events
        //------------------------------------------------------------------

        if (theState.find_matches(OnBatteryState, true) <= 1
            && theState.getLastReportedBatteryState() == 2)
        {
            if (M11Debug.Development)
            {
                M11Debug.log("Return form OnBattery, "
                             + "firing PowerRestored event ");
            }

            // clear PowerFailed event
            theManager.dispatchEvent(
                new Event(kPowerFailedOid, false));

            // Fire PowerRestored event
            theManager.dispatchEvent(
                new Event(kPowerRestoredOid,
                          true,
                          new EventMessageFormatter(kOnlineMsg)));

            // reset last reported battery state
            theState.setLastReportedBatteryState(1);

            // reset last reported PowerOff state unless a multiple PowerOff
            // event is still active; the PowerOff block below clears that one
            if (theState.getLastReportedPowerOffState() != 2)
            {
                theState.setLastReportedPowerOffState(1);
            }
        }



        //------------------------------------------------------------------
        // SmartTrim event
        //------------------------------------------------------------------

        if (theState.find_matches(SmartTrimState, true) <= 1
            && theState.getLastReportedSmartTrimState() == 2)
        {
            if (M11Debug.Development)
            {
                M11Debug.log("Return form SmartTrim, "
                             + "firing PowerRestored event ");
            }

            // clear smart trim event
            theManager.dispatchEvent(
                new Event(kSmartTrimOid, false));

            // Fire PowerRestored event
            theManager.dispatchEvent(
                new Event(kPowerRestoredOid,
                          true,
                          new EventMessageFormatter(kOnlineMsg)));


            // reset last reported SmartTrim state
            theState.setLastReportedSmartTrimState(1);
        }


        //------------------------------------------------------------------
        // SmartBoost event
        //------------------------------------------------------------------

        if (theState.find_matches(SmartBoostState, true) <= 1
            && theState.getLastReportedSmartBoostState() == 2)
        {
            if (M11Debug.Development)
            {
                M11Debug.log(">> Return form SmartBoost, "
                             + "firing PowerRestored event ");
            }

            // clear smart boost event
            theManager.dispatchEvent(
                new Event(kSmartBoostOid, false));

            // Fire PowerRestored event
            theManager.dispatchEvent(
                new Event(kPowerRestoredOid,
                          true,
                          new EventMessageFormatter(kOnlineMsg)));


            // reset last reported SmartBoost state
            theState.setLastReportedSmartBoostState(1);
        }




        //------------------------------------------------------------------
        // Multiple PowerOff event
        //------------------------------------------------------------------

        if (theState.find_matches(MultiplePowerOffState, true) <= 1
            && theState.getLastReportedPowerOffState() == 2)
        {
            // This block clears the multiple PowerOff event but fires no PowerRestored.
            if (M11Debug.Development)
            {
                M11Debug.log("Return form PowerOff, "
                             + "firing PowerRestored event ");
            }

            // clear multiple PowerOff event
            theManager.dispatchEvent(
                new Event(kMultiplePowerOffEventOid, false));


            // reset last reported multiple PowerOff state
            theState.setLastReportedPowerOffState(1);
        }
    }










    //----------------------------------------------------------------------
    // setEventAggregatorRuleManager
    //----------------------------------------------------------------------
    public void setEventAggregatorRuleManager(EventAggregatorRuleManager manager)
    {
        theManager = manager;
    }




    //----------------------------------------------------------------------
    // setAggregatorState
    //----------------------------------------------------------------------
    public void setAggregatorState(AggregatorState theState)
    {
        this.theState = theState;
    }
}
