/*
 * Turns the bypass state data point into flex events. A state of 3 means enabled and is refined by
 * a second read of the bypass reason: 3 gives ManualBypassEnabled, 5 gives OverloadBypassEnabled,
 * and anything else leaves plain BypassEnabled; a state of 2 gives BypassDisabled, and other
 * values change nothing. A change posts the previous event cleared and then the new one raised,
 * and theLastEvent holds what was raised between calls.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassDisabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.ManualBypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.OverloadBypassEnabled;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;

public class BypassStateRule implements IEventRule {

    private static final String kBypassEnabledMsg = "BypassEnabledFlexEvent";
    private static final String kBypassDisabledMsg = "BypassDisabledFlexEvent";
    private static final String kManualBypassEnabledMsg = "ManualBypassEnabledFlexEvent";
    private static final String kOverloadBypassEnabledMsg = "OverloadBypassEnabledFlexEvent";
    
    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
    private ObjectId theLastEvent;

    public BypassStateRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator) {

        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        // Starting at BypassDisabled means a first reading of 2 posts nothing, while a first
        // reading of 3 clears BypassDisabled before raising an enabled event.
        this.theLastEvent = BypassDisabled.kOid;
    }
    
    public void execute() {

        try {
            Object getVal = theDataSource.get(BypassState.kOid).getValue();
            // A null or non-Integer state leaves theLastEvent unchanged, and any exception in the
            // outer block is dropped without logging.
            if (getVal instanceof Integer) {
                int val = ((Integer)getVal).intValue();
                ObjectId newEvent = null;
                String flexEventMsg = null;
                if (val == 3) {
                    newEvent = BypassEnabled.kOid;
                    flexEventMsg = kBypassEnabledMsg;
                    // A failed reason read is swallowed here, so the state-based BypassEnabled is
                    // still posted rather than the whole transition being lost.
                    try {
                        getVal = theDataSource.get(BypassReason.kOid).getValue();
                        if (getVal instanceof Integer) {
                            int bypassReason = ((Integer)getVal).intValue();
                            if (bypassReason == 3) {
                                newEvent = ManualBypassEnabled.kOid;
                                flexEventMsg = kManualBypassEnabledMsg;
                            } else if (bypassReason == 5) {
                                newEvent = OverloadBypassEnabled.kOid;
                                flexEventMsg = kOverloadBypassEnabledMsg;
                            }
                        }
                    } catch (Exception e) {}
                } else if (val == 2) {
                    newEvent = BypassDisabled.kOid;
                    flexEventMsg = kBypassDisabledMsg;
                }
                // The enabled variants are distinct events, so a reason change from 3 to 5 while
                // the state stays 3 clears ManualBypassEnabled and raises OverloadBypassEnabled; a
                // reason that drops out returns to plain BypassEnabled the same way.
                if ((newEvent != null) && (! theLastEvent.equals(newEvent))) {
                    theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
                    theFlexEventGenerator.postEvent(new Event(newEvent, true, new EventMessageFormatter(flexEventMsg)));
                    theLastEvent = newEvent;
                }
            }
        } catch (Exception e) {
        }
    }
}
