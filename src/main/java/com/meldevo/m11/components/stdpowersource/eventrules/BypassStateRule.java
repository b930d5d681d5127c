/*
 * Maps the bypass state to one of three flex events and posts a change only when the selected
 * event differs from the last one raised. State 3 means bypass is enabled, and a second read of
 * the bypass reason refines it: reason 3 selects the fault bypass event, and any other result
 * selects the maintenance bypass event. State 1 selects bypass disabled, and any other state
 * leaves the rule unchanged. Exceptions from the state read are swallowed, while a failed reason
 * read only loses the refinement.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

public class BypassStateRule implements IEventRule {

    // Based on the bypassState, this rule will choose the
    // corresponding events (Bypass Enabled, Bypass Disabled...etc) and fire away
    // DataSources: Bypass_BypassState, Bypass_BypassReason

    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;

    /**
     * The event currently raised, one of disabled, maintenance enabled or fault enabled. It starts
     * as disabled, so a device that starts with bypass disabled posts nothing.
     */
    private ObjectId theLastEvent;

    private static final String kMaintBypassEnabledMsg = "MaintenanceBypassEnabledFlexEvent";
    private static final String kBypassDisabledMsg = "BypassDisabledFlexEvent";
    private static final String kFaultBypassEnabledMsg = "FaultBypassEnabledFlexEvent";

    public BypassStateRule(final IDataSource theDataSource,
            final FlexEventGenerator theFlexEventGenerator) {
        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        theLastEvent = Bypass.BypassDisabled.getObjectId();
    }

    public void execute() {
        try {
            final GetResult aGetResult_BypassState = theDataSource.get(com.meldevo.m11.ds.powersource.Bypass.BypassState.getObjectId());
            final Object intValue_state = aGetResult_BypassState.getValue();
            int aStateCode;
            if (intValue_state instanceof Integer) {
                aStateCode = (int)((Integer)intValue_state);

                ObjectId newEvent = null;
                String msg = null;
                String eventId = null;
                boolean eventState = false;

                // The maintenance event is set before the reason is read. Any reason other than 3,
                // a non-Integer reason, or a reason read that throws therefore still yields the
                // maintenance bypass event.
                if (aStateCode == 3) {
                    // bypass is enabled...Get the bypass Reason
                    // asIntegerVal: 1 = Undefined, 2 = ByAdmin, 3 = Fault
                    // Defaults to the maintenance bypass event
                    newEvent = Bypass.BypassEnabled.getObjectId();
                    msg = kMaintBypassEnabledMsg;
                    eventId = Bypass.BypassEnabled.getEventId();

                    // Try find out the reason for  bypass
                    try {
                        final GetResult aGetResult_BypassReason = theDataSource.get(com.meldevo.m11.ds.powersource.Bypass.BypassReason.getObjectId());
                        final Object intValue_reason = aGetResult_BypassReason.getValue();
                        int aReasonCode;
                        if (intValue_reason instanceof Integer) {
                            aReasonCode = (int)((Integer)intValue_reason);

                            // Reason 2 sets the same values as the default, so removing this
                            // branch would not change the outcome.
                            if (aReasonCode == 2) {
                                // Bypass in Maintenance mode
                                newEvent = Bypass.BypassEnabled.getObjectId();
                                msg = kMaintBypassEnabledMsg;
                                eventId = Bypass.BypassEnabled.getEventId();
                            } else if (aReasonCode == 3) {
                                // Bypass in Fault mode
                                newEvent = Bypass.FaultBypassEnabled.getObjectId();
                                msg = kFaultBypassEnabledMsg;
                                eventId = Bypass.FaultBypassEnabled.getEventId();
                            }
                        }
                    } catch (final Exception e) {
                        // Just Eat the exception
                    }

                } else if (aStateCode == 1) {
                    // bypass disabled
                    newEvent = Bypass.BypassDisabled.getObjectId();
                    msg = kBypassDisabledMsg;
                    // Only the disabled event carries eventState true. Both enabled events keep
                    // false.
                    eventState = true;
                    eventId = Bypass.BypassDisabled.getEventId();
                }

                // A change of reason alone is also a transition. For example, state 3 with the
                // reason moving from 2 to 3 clears BypassEnabled and raises FaultBypassEnabled.
                // State values other than 1 or 3 leave newEvent null, so nothing is posted.
                if (newEvent != null && !theLastEvent.equals(newEvent)) {
                    theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
                    theFlexEventGenerator.postEvent(new DetailedEvent(newEvent, true, new EventMessageFormatter(msg), eventState, eventId));
                    theLastEvent = newEvent;
                }

            }

        } catch (final Exception e) {
            // In case, if any of the above  datasytems
            // get fails. This rule should not be executed..
            // Hence just eat the exception
        }
    }

}
