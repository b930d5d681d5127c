/*
 * Polls the bypass contactor status and turns its changes into edge-triggered flex events. A value
 * of 2 selects the failed event and 1 selects the ok event. A non-Integer value or any other code
 * leaves the rule unchanged. When the chosen event differs from the one last raised, the previous
 * event is cleared before the new one is raised as a DetailedEvent. Any exception from the read or
 * from posting is swallowed, so a failed poll just waits for the next call to execute.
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

public class BypassContactorStatusRule implements IEventRule {

    // Based on the bypassContactorStatus, this rule will generate either
    // bypass contactor failed or bypass contactor ok event.
    //
    // DataSources: Bypass_BypassContactorStatus
    // asIntegerVal: 1 = Ok, 2 = Failed

    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;

    /**
     * Holds the event that is currently raised. It starts as the ok event, so a contactor that
     * reports 1 at startup posts nothing, while a first reading of 2 clears ok and raises failed.
     */
    private ObjectId theLastEvent;

    private static final String kBypassContactorFailedMsg = "BypassContactorFailedFlexEvent";
    private static final String kBypassContactorOkMsg = "BypassContactorOkFlexEvent";

    public BypassContactorStatusRule(final IDataSource theDataSource,
            final FlexEventGenerator theFlexEventGenerator) {
        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        theLastEvent = Bypass.BypassContactorOk.getObjectId();
    }

    public void execute() {
        try {
            final GetResult aGetResult_BypassContactorStatus = theDataSource.get(com.meldevo.m11.ds.powersource.Bypass.BypassContactorStatus.getObjectId());
            final Object intValue_status = aGetResult_BypassContactorStatus.getValue();
            int aStatusCode;
            // A null or non-Integer value skips the whole update, so theLastEvent keeps its old
            // value.
            if (intValue_status instanceof Integer) {
                aStatusCode = (int)((Integer)intValue_status);

                ObjectId newEvent = null;
                String msg = null;
                String eventId = null;
                boolean eventState = false;

                if (aStatusCode == 2) {
                    // bypass contactor failed
                    newEvent = Bypass.BypassContactorFailed.getObjectId();
                    msg = kBypassContactorFailedMsg;
                    eventId = Bypass.BypassContactorFailed.getEventId();
                    // eventState is false for the failed event and true for the ok event, and it
                    // is passed unchanged into the DetailedEvent.
                    eventState = false;
                } else if (aStatusCode == 1) {
                    // bypass contactor Ok
                    newEvent = Bypass.BypassContactorOk.getObjectId();
                    msg = kBypassContactorOkMsg;
                    eventId = Bypass.BypassContactorOk.getEventId();
                    eventState = true;
                }

                // Posts only on a change. For example, readings 1, 2, 2, 1 post on the second and
                // fourth calls only. Each time the old event is cleared with false before the new
                // one is raised, and then it is remembered.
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
