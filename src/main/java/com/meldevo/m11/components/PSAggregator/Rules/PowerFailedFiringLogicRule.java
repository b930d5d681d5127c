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
 * Fires PowerFailed event if at least one communicating unit
 * that is not in hot standby is on battery
 */
public class PowerFailedFiringLogicRule implements IRule {
    private AggregatorState theState;

    private EventAggregatorRuleManager theManager;

    private static final ObjectId kPowerFailedOid = PowerFailed.kOid;

    private static final ObjectId kPowerRestoredOid = PowerRestored.kOid;

    private static final String kOnBatteryMsg = "PowerFailedFlexEvent";

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.PSAggregator.IRule#calculate()
     */
    @Override
    public void calculate() {
        boolean[] onBattery = theState.getOnBattery();
        boolean[] hotstandby = theState.getHotStandby();
        boolean[] commEstablished = theState.getCommEstablished();
        boolean[] netCommEstablished = theState.getNetCommEstablished();
        
        boolean[] onBatteryAndComm = theState.and(theState.and(onBattery, netCommEstablished), commEstablished);
        // Hot standby units are masked out, so a standby unit on battery alone never fires
        // PowerFailed.
        boolean[] onBatteryAndCommAndNotHotStandby = theState.and(onBatteryAndComm, theState.not(hotstandby));
        // if at least one component is in the state of on battery and communication is established fire PowerFailed,
        // unless on battery (state 2) is already reported
        if (theState.any(onBatteryAndCommAndNotHotStandby, true) && 
                (theState.getLastReportedBatteryState() == 1 || 
                        theState.getLastReportedBatteryState() == 0)) {
            DEBUG.Trace("PowerFailedFiringLogicRule.calculate(): firing PowerFailed event ");
            // state 1: power restored was reported last
            if (theState.getLastReportedBatteryState() == 1) {
                // Only clears PowerRestored when it was the last report; from state 0 there is
                // nothing to clear.
                theManager.dispatchEvent(new Event(kPowerRestoredOid, false));
            }
            // Dispatched before the state becomes 2, which blocks refiring on later calculate
            // calls during the same failure.
            theManager.dispatchEvent(new Event(kPowerFailedOid, true, new EventMessageFormatter(kOnBatteryMsg)));
            theState.setLastReportedBatteryState(2);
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
