/*
 * Decides when to announce that utility power is back. It reads per-unit flag arrays from the
 * shared AggregatorState and narrows them to units that are on battery, have both kinds of
 * communication established and are not in hot standby. It fires only if none remain and the last
 * reported battery state is 2. Firing dispatches a PowerFailed event with false, then a
 * PowerRestored event with true, through the manager, and records state 1. Both setters must run
 * before calculate, or it throws NullPointerException.
 */
package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.EventAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;

/**
 * Fires PowerRestored event if no communicating unit
 * outside hot standby is on battery any more
 */
public class PowerRestoredFiringLogicRule implements IRule {
    private AggregatorState theState;

    private EventAggregatorRuleManager theManager;

    private static final ObjectId kPowerFailedOid = PowerFailed.kOid;

    private static final ObjectId kPowerRestoredOid = PowerRestored.kOid;

    private static final String kOnlineMsg = "PowerRestoredFlexEvent";

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.PSAggregator.IRule#calculate()
     */
    @Override
    public void calculate() {
        boolean[] onBattery = theState.getOnBattery();
        boolean[] hotstandby = theState.getHotStandby();
        boolean[] commEstablished = theState.getCommEstablished();
        boolean[] netCommEstablished = theState.getNetCommEstablished();
        
        // A unit that has lost either kind of communication is dropped, so it can't hold back
        // PowerRestored.
        boolean[] onBatteryAndComm = theState.and(theState.and(onBattery, netCommEstablished), commEstablished);
        boolean[] onBatteryAndCommAndNotHotStandby = theState.and(onBatteryAndComm, theState.not(hotstandby));
        // if no communicating component is on battery and on battery (state 2) was reported last, fire PowerRestored
        if (theState.all(onBatteryAndCommAndNotHotStandby, false) && 
                theState.getLastReportedBatteryState() == 2) {
            DEBUG.Trace("PowerRestoredFiringLogicRule.calculate(): firing PowerRestored event ");
            // PowerFailed is sent with false before PowerRestored is raised, the reverse of the
            // order PowerFailedFiringLogicRule uses.
            theManager.dispatchEvent(new Event(kPowerFailedOid, false));
            theManager.dispatchEvent(new Event(kPowerRestoredOid, true, new EventMessageFormatter(kOnlineMsg)));
            // Setting 1 stops refiring until PowerFailedFiringLogicRule sets 2 again; for example,
            // state 2 with no unit left on battery fires once, and the next call sees 1 and does
            // nothing.
            theState.setLastReportedBatteryState(1);
        } 
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.PSAggregator.IRule#setEventAggregatorRuleManager(com.meldevo.m11.components.PSAggregator.EventAggregatorRuleManager)
     */
    @Override
    public void setEventAggregatorRuleManager(
            EventAggregatorRuleManager inManager) {
        theManager = inManager;

    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.PSAggregator.IRule#setAggregatorState(com.meldevo.m11.components.PSAggregator.AggregatorState)
     */
    @Override
    public void setAggregatorState(AggregatorState inState) {
        theState = inState;
    }

}
