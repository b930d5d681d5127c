/*
 * Polls four contact-fault inputs on each execute call and posts a fault or normal flex event for
 * a contact only when its reading differs from the event stored for it. execute reads the output
 * state first, and state 5 forces every contact back to normal and masks faults.
 * isContactFaultPresent turns each reading into a boolean, and generateEvent posts the
 * clear-then-raise pair. The four last-event fields are the only state kept between calls, and
 * each always holds either its contact's normal id or its fault id. Any exception ends the pass
 * and is logged only in development mode.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.environment.contacts.ContactFault1;
import com.meldevo.m11.ds.environment.contacts.ContactFault2;
import com.meldevo.m11.ds.environment.contacts.ContactFault3;
import com.meldevo.m11.ds.environment.contacts.ContactFault4;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal4;
import com.meldevo.m11.ds.powersource.output.OutputState;

/**
 * Tracks four contact inputs independently and raises a fault or normal event for each one when
 * its state changes.
 */
public class ContactFaultsRule implements IEventRule {

    /**
     * Message keys handed to EventMessageFormatter for the event being raised; each contact uses
     * one normal and one fault key, matching the two ids its last-event field can hold.
     */
    private static final String kContactNormal1FlexEvent = "ContactNormal1FlexEvent";
    private static final String kContactFault1FlexEvent = "ContactFault1FlexEvent";
    private static final String kContactNormal2FlexEvent = "ContactNormal2FlexEvent";
    private static final String kContactFault2FlexEvent = "ContactFault2FlexEvent";
    private static final String kContactNormal3FlexEvent = "ContactNormal3FlexEvent";
    private static final String kContactFault3FlexEvent = "ContactFault3FlexEvent";
    private static final String kContactNormal4FlexEvent = "ContactNormal4FlexEvent";
    private static final String kContactFault4FlexEvent = "ContactFault4FlexEvent";
    
    /**
     * Both collaborators are set once in the constructor and used on every pass; no reading
     * happens until execute is called.
     */
    private IDataSource theDataSource;
    private FlexEventGenerator theFlexEventGenerator;
    /**
     * Last event posted as active for each contact. Starting at the normal id means a contact that
     * reads normal on the first pass posts nothing, while one that reads faulted posts an inactive
     * normal event and then the active fault event.
     */
    private ObjectId theLastEventContact1;
    private ObjectId theLastEventContact2;
    private ObjectId theLastEventContact3;
    private ObjectId theLastEventContact4;

    public ContactFaultsRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator) {

        // The parameters share the fields' names, so the fields must be reached through this.
        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        this.theLastEventContact1 = ContactNormal1.kOid;
        this.theLastEventContact2 = ContactNormal2.kOid;
        this.theLastEventContact3 = ContactNormal3.kOid;
        this.theLastEventContact4 = ContactNormal4.kOid;
    }

    /**
     * Only a Boolean true counts as a fault. A missing or non-Boolean value reads as no fault.
     */
    private boolean isContactFaultPresent(ObjectId id) throws CommunicationException, InvalidObjectIdException {

        boolean isContactFaultPresent = false;

        // A read failure (CommunicationException or InvalidObjectIdException) is not caught here;
        // it propagates to execute, which abandons the contacts not yet handled in that pass.
        Object getVal = theDataSource.get(id).getValue();
        if (getVal instanceof Boolean) {
            boolean contactFaultPresent = ((Boolean)getVal).booleanValue();
            if (contactFaultPresent) {
                isContactFaultPresent = true;
            }
        }

        return (isContactFaultPresent);
    }

    /**
     * Clears the previous event before raising the new one, so at most one of fault or normal is
     * active per contact.
     */
    private void generateEvent(ObjectId lastEvent, ObjectId newEvent, String message) {

        // The old id is cleared even when it equals the new one, so each caller compares the ids
        // first and calls this only on a real change.
        theFlexEventGenerator.postEvent(new Event(lastEvent, false));
        theFlexEventGenerator.postEvent(new Event(newEvent, true, new EventMessageFormatter(message)));
    }

    public void execute() {
        Object getVal = null;

        try {
            getVal = theDataSource.get(OutputState.kOid).getValue();
            // A non-Integer output state throws here, which skips every contact in this pass.
            int upsState = ((Integer)getVal).intValue();
            // When the output state is 5, a raised fault is replaced by the normal event and the
            // stored state is reset to normal. Faults are then masked below, so no further normal
            // events are posted. An active fault is re-raised once the state leaves 5.
            if (upsState == 5) {
                if (! theLastEventContact1.equals(ContactNormal1.kOid)) {
                    generateEvent(theLastEventContact1, ContactNormal1.kOid, kContactNormal1FlexEvent);
                }
                // Once reset here, each contact check below takes its else branch with a matching
                // id and posts nothing, so a faulted contact gets exactly one normal event when
                // state 5 begins.
                theLastEventContact1 = ContactNormal1.kOid;
                if (! theLastEventContact2.equals(ContactNormal2.kOid)) {
                    generateEvent(theLastEventContact2, ContactNormal2.kOid, kContactNormal2FlexEvent);
                }
                theLastEventContact2 = ContactNormal2.kOid;
                if (! theLastEventContact3.equals(ContactNormal3.kOid)) {
                    generateEvent(theLastEventContact3, ContactNormal3.kOid, kContactNormal3FlexEvent);
                }
                theLastEventContact3 = ContactNormal3.kOid;
                if (! theLastEventContact4.equals(ContactNormal4.kOid)) {
                    generateEvent(theLastEventContact4, ContactNormal4.kOid, kContactNormal4FlexEvent);
                }
                theLastEventContact4 = ContactNormal4.kOid;
            }
            // A fault is reported only outside output state 5. In state 5 each contact is treated
            // as normal.
            if ((isContactFaultPresent(ContactFault1.kOid)) && (upsState != 5)) {
                // The flex-event ContactFault1 is written fully qualified because the imported
                // ContactFault1 is the data-source input being read; both classes share the simple
                // name.
                ObjectId newEvent = com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1.kOid;
                // Worked case: in output state 0 with the field at normal and a true reading, this
                // posts inactive ContactNormal1, then active fault 1, and stores the fault id; a
                // second true reading finds the ids equal and posts nothing.
                if (! theLastEventContact1.equals(newEvent)) {
                    generateEvent(theLastEventContact1, newEvent, kContactFault1FlexEvent);
                    theLastEventContact1 = newEvent;
                }
            } else {
                ObjectId newEvent = ContactNormal1.kOid;
                if (! theLastEventContact1.equals(newEvent)) {
                    generateEvent(theLastEventContact1, newEvent, kContactNormal1FlexEvent);
                    theLastEventContact1 = newEvent;
                }
            }
            // Contacts are read one at a time in order 1 to 4, each with its own data-source call,
            // so a failure on contact 2 leaves contact 1's update in place.
            if ((isContactFaultPresent(ContactFault2.kOid)) && (upsState != 5)) {
                ObjectId newEvent = com.meldevo.m11.ds.events.flexEvents.environment.ContactFault2.kOid;
                if (! theLastEventContact2.equals(newEvent)) {
                    generateEvent(theLastEventContact2, newEvent, kContactFault2FlexEvent);
                    theLastEventContact2 = newEvent;
                }
            } else {
                ObjectId newEvent = ContactNormal2.kOid;
                if (! theLastEventContact2.equals(newEvent)) {
                    generateEvent(theLastEventContact2, newEvent, kContactNormal2FlexEvent);
                    theLastEventContact2 = newEvent;
                }
            }
            // An exception on any contact stops the remaining contacts for this pass. Contacts
            // already handled keep their updated state.
            if ((isContactFaultPresent(ContactFault3.kOid)) && (upsState != 5)) {
                ObjectId newEvent = com.meldevo.m11.ds.events.flexEvents.environment.ContactFault3.kOid;
                if (! theLastEventContact3.equals(newEvent)) {
                    generateEvent(theLastEventContact3, newEvent, kContactFault3FlexEvent);
                    theLastEventContact3 = newEvent;
                }
            } else {
                ObjectId newEvent = ContactNormal3.kOid;
                if (! theLastEventContact3.equals(newEvent)) {
                    generateEvent(theLastEventContact3, newEvent, kContactNormal3FlexEvent);
                    theLastEventContact3 = newEvent;
                }
            }
            // Contact 4 follows the same pattern; a contact added later would need its own message
            // keys, last-event field, constructor start value and state-5 reset.
            if ((isContactFaultPresent(ContactFault4.kOid)) && (upsState != 5)) {
                ObjectId newEvent = com.meldevo.m11.ds.events.flexEvents.environment.ContactFault4.kOid;
                if (! theLastEventContact4.equals(newEvent)) {
                    generateEvent(theLastEventContact4, newEvent, kContactFault4FlexEvent);
                    theLastEventContact4 = newEvent;
                }
            } else {
                ObjectId newEvent = ContactNormal4.kOid;
                if (! theLastEventContact4.equals(newEvent)) {
                    generateEvent(theLastEventContact4, newEvent, kContactNormal4FlexEvent);
                    theLastEventContact4 = newEvent;
                }
            }
        } catch (Exception e) {
            // No event is posted for a failed pass, so every stored last event stays as it was
            // until a later pass reads successfully; outside development mode the failure leaves
            // no trace.
            if (M11Debug.Development) {
                M11Debug.log(e.toString());
            }
        }
    }
    
}
