/*
 * Reads an output state and four contact-fault readings from a data source and turns each
 * contact's change into a pair of flex events. The old event for that contact is posted inactive,
 * then the new Fault or Normal event is posted active with a message formatter and an event id.
 * execute() reads the output state once and then handles contacts 1 to 4 in that order. Each
 * contact is compared with its own stored last event, so a reading that has not changed posts
 * nothing. The stored events carry over between calls, and that is how a change is detected.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.environment.Contacts;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.powersource.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks four contacts separately; each keeps its own last event and toggles between its Normal
 * and Fault events.
 */
public class ContactFaultsRule implements IEventRule {
    private static final Logger logger = LogManager.getLogger(ContactFaultsRule.class);

    // Based on the contact fault status of the data systems
    // *_ContactFault1 .. *_ContactFault4 this rule generates
    // the appropriate events at the UPS level.
    // Note that following events are genrated here:
    // ContactNormal1, ContactNormal2, ContactNormal3, ContactNormal4
    // ContactFault1, COntactFault2, ContactFault3, ContactFault4
    // While the output state is 5, all contacts are treated as normal.

    private static final String kContactFault1FlexEvent = "ContactFault1FlexEvent";
    /**
     * Message names handed to EventMessageFormatter; the event ids come from EnvironmentalEvents
     * instead.
     */
    private static final String kContactFault2FlexEvent = "ContactFault2FlexEvent";
    private static final String kContactFault3FlexEvent = "ContactFault3FlexEvent";
    private static final String kContactFault4FlexEvent = "ContactFault4FlexEvent";
    private static final String kContactNormal1FlexEvent = "ContactNormal1FlexEvent";
    private static final String kContactNormal2FlexEvent = "ContactNormal2FlexEvent";
    private static final String kContactNormal3FlexEvent = "ContactNormal3FlexEvent";
    private static final String kContactNormal4FlexEvent = "ContactNormal4FlexEvent";

    /**
     * Queried on every execute() call, once for the output state and once per contact.
     */
    private IDataSource theDataSource;
    private FlexEventGenerator theFlexEventGenerator;

    /**
     * Each field holds either the Normal or the Fault object id of its contact and is never null
     * after construction. It is the event posted inactive on that contact's next change.
     */
    private ObjectId theLastEventContact1;
    private ObjectId theLastEventContact2;
    private ObjectId theLastEventContact3;
    private ObjectId theLastEventContact4;

    public ContactFaultsRule(final IDataSource theDataSource,
            final FlexEventGenerator theFlexEventGenerator) {
        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        // All contacts start as Normal, so a healthy first poll posts nothing.
        theLastEventContact1 = EnvironmentalEvents.ContactNormal1.getObjectId();
        theLastEventContact2 = EnvironmentalEvents.ContactNormal2.getObjectId();
        theLastEventContact3 = EnvironmentalEvents.ContactNormal3.getObjectId();
        theLastEventContact4 = EnvironmentalEvents.ContactNormal4.getObjectId();
    }

    /**
     * Checks whether a contact fault is present.
     *
     * @param contactId the contact fault data system
     * @return true if the value is a Boolean true
     * @throws CommunicationException
     * @throws InvalidObjectIdException
     */
    private boolean isContactFaultPresent(final ObjectId contactId) throws CommunicationException, InvalidObjectIdException {
        // Starts false, so only a Boolean true value changes the answer.
        boolean contactPresent = false;
        final GetResult aGetResult_ContactFault = theDataSource.get(contactId);
        final Object contactValue = aGetResult_ContactFault.getValue();
        // A value that is not a Boolean, null included, counts as no fault, so the contact is
        // reported as Normal.
        if (contactValue instanceof Boolean) {
            if ((boolean)((Boolean)contactValue)) {
                contactPresent = true;
            }
        } else {
            contactPresent = false;
        }

        return contactPresent;
    }

    /**
     * Posts the old event inactive first, then the new one active; callers update their last-event
     * field afterwards.
     */
    private void generateEvent(final ObjectId oldEvent, final ObjectId newEvent, final String newString, final boolean eventStatus, final String eventId) {
        // The old event is cleared before the new one is raised. For a moment neither event is
        // active, and at no point are both active.
        theFlexEventGenerator.postEvent(new Event(oldEvent, false));
        // The active flag is always true, while eventStatus carries the severity. The Fault
        // branches pass false and the Normal branches pass true.
        theFlexEventGenerator.postEvent(new DetailedEvent(newEvent, true, new EventMessageFormatter(newString), eventStatus, eventId));
    }

    /**
     * Each call reads the output state first and then checks the contacts in order, posting only
     * where a contact's event differs from its stored one.
     */
    public void execute() {

        Object localTmpFmt = null;

        localTmpFmt = null;
        ObjectId newEvent;
        String newString;
        int contactCount = 0;
        try {
            // A null or non-Integer output state throws an unchecked exception that the two
            // catches below do not handle, so it leaves execute().
            final int aOutputState = (int)(Integer)(theDataSource.get(Output.OutputState.getObjectId()).getValue());

            // While output state is 5, a fault active before is replaced by Normal and the stored
            // events are reset to Normal.
            if (aOutputState == 5) {
                // Example: contact 2 is stored as ContactFault2 and the output state is 5.
                // ContactFault2 is posted inactive and then ContactNormal2 is posted active with
                // state true. Contacts already stored as Normal post nothing here.
                if (!theLastEventContact1.equals(EnvironmentalEvents.ContactNormal1.getObjectId())) {
                    generateEvent(theLastEventContact1, EnvironmentalEvents.ContactNormal1.getObjectId(), kContactNormal1FlexEvent, true, EnvironmentalEvents.ContactNormal1.getEventId());
                }
                if (!theLastEventContact2.equals(EnvironmentalEvents.ContactNormal2.getObjectId())) {
                    generateEvent(theLastEventContact2, EnvironmentalEvents.ContactNormal2.getObjectId(), kContactNormal2FlexEvent, true, EnvironmentalEvents.ContactNormal2.getEventId());
                }
                if (!theLastEventContact3.equals(EnvironmentalEvents.ContactNormal3.getObjectId())) {
                    generateEvent(theLastEventContact3, EnvironmentalEvents.ContactNormal3.getObjectId(), kContactNormal3FlexEvent, true, EnvironmentalEvents.ContactNormal3.getEventId());
                }
                if (!theLastEventContact4.equals(EnvironmentalEvents.ContactNormal4.getObjectId())) {
                    generateEvent(theLastEventContact4, EnvironmentalEvents.ContactNormal4.getObjectId(), kContactNormal4FlexEvent, true, EnvironmentalEvents.ContactNormal4.getEventId());
                }
                theLastEventContact1 = EnvironmentalEvents.ContactNormal1.getObjectId();
                theLastEventContact2 = EnvironmentalEvents.ContactNormal2.getObjectId();
                theLastEventContact3 = EnvironmentalEvents.ContactNormal3.getObjectId();
                theLastEventContact4 = EnvironmentalEvents.ContactNormal4.getObjectId();
            }

            // The fault read happens first; with output state 5 the result is discarded and the
            // contact is handled as normal.
            if (isContactFaultPresent(Contacts.ContactFault1.getObjectId()) && aOutputState != 5) {
                // contactCount is only incremented and never read.
                contactCount++;
                // newString takes the event id, not the message; the message name is the constant
                // passed to generateEvent.
                newEvent = EnvironmentalEvents.ContactFault1.getObjectId();
                newString = EnvironmentalEvents.ContactFault1.getEventId();
                // Fault events carry state false, and the Normal branch below uses true.
                final boolean eventState = false;
                // Example: on the first poll contact 1 reads true and the output state is 3. The
                // stored ContactNormal1 differs from the new event, so ContactNormal1 is posted
                // inactive and ContactFault1 active. If the next poll still reads true, nothing is
                // posted.
                if (!theLastEventContact1.equals(newEvent)) {
                    generateEvent(theLastEventContact1, newEvent, kContactFault1FlexEvent, eventState, newString);
                    // The field is updated only after both posts return. If posting throws, the
                    // stored event stays old and the same change is tried again on the next call.
                    theLastEventContact1 = newEvent;
                }
            } else {
                // ContactOk
                newEvent = EnvironmentalEvents.ContactNormal1.getObjectId();
                newString = EnvironmentalEvents.ContactNormal1.getEventId();
                final boolean eventState = true;
                if (!theLastEventContact1.equals(newEvent)) {
                    generateEvent(theLastEventContact1, newEvent, kContactNormal1FlexEvent, eventState, newString);
                    theLastEventContact1 = newEvent;
                }
            }

            // Contacts 2 to 4 repeat contact 1's steps with their own fields and constants. Each
            // contact is judged alone, so a change on one never posts events for another.
            if (isContactFaultPresent(Contacts.ContactFault2.getObjectId()) && aOutputState != 5) {
                contactCount++;
                newEvent = EnvironmentalEvents.ContactFault2.getObjectId();
                newString = EnvironmentalEvents.ContactFault2.getEventId();
                final boolean eventState = false;
                if (!theLastEventContact2.equals(newEvent)) {
                    generateEvent(theLastEventContact2, newEvent, kContactFault2FlexEvent, eventState, newString);
                    theLastEventContact2 = newEvent;
                }
            } else {
                // ContactOk
                newEvent = EnvironmentalEvents.ContactNormal2.getObjectId();
                newString = EnvironmentalEvents.ContactNormal2.getEventId();
                final boolean eventState = true;
                // Example: contact 2 was stored as ContactFault2 and now reads false.
                // ContactFault2 is posted inactive and ContactNormal2 is posted active with state
                // true.
                if (!theLastEventContact2.equals(newEvent)) {
                    generateEvent(theLastEventContact2, newEvent, kContactNormal2FlexEvent, eventState, newString);
                    theLastEventContact2 = newEvent;
                }
            }

            if (isContactFaultPresent(Contacts.ContactFault3.getObjectId()) && aOutputState != 5) {
                contactCount++;
                newEvent = EnvironmentalEvents.ContactFault3.getObjectId();
                newString = EnvironmentalEvents.ContactFault3.getEventId();
                final boolean eventState = false;
                if (!theLastEventContact3.equals(newEvent)) {
                    generateEvent(theLastEventContact3, newEvent, kContactFault3FlexEvent, eventState, newString);
                    theLastEventContact3 = newEvent;
                }
            } else {
                // ContactOk
                newEvent = EnvironmentalEvents.ContactNormal3.getObjectId();
                newString = EnvironmentalEvents.ContactNormal3.getEventId();
                final boolean eventState = true;
                if (!theLastEventContact3.equals(newEvent)) {
                    generateEvent(theLastEventContact3, newEvent, kContactNormal3FlexEvent, eventState, newString);
                    theLastEventContact3 = newEvent;
                }
            }

            // Contact 4 is read last, so a failure on any earlier read stops the pass before this
            // contact is checked.
            if (isContactFaultPresent(Contacts.ContactFault4.getObjectId()) && aOutputState != 5) {
                contactCount++;
                newEvent = EnvironmentalEvents.ContactFault4.getObjectId();
                newString = EnvironmentalEvents.ContactFault4.getEventId();
                final boolean eventState = false;
                if (!theLastEventContact4.equals(newEvent)) {
                    generateEvent(theLastEventContact4, newEvent, kContactFault4FlexEvent, eventState, newString);
                    theLastEventContact4 = newEvent;
                }
            } else {
                // ContactOk
                newEvent = EnvironmentalEvents.ContactNormal4.getObjectId();
                newString = EnvironmentalEvents.ContactNormal4.getEventId();
                final boolean eventState = true;
                if (!theLastEventContact4.equals(newEvent)) {
                    generateEvent(theLastEventContact4, newEvent, kContactNormal4FlexEvent, eventState, newString);
                    theLastEventContact4 = newEvent;
                }
            }

        } catch (final CommunicationException e) {
            logger.warn("Object not currently available", e);
        } catch (final InvalidObjectIdException e) {
            logger.error("Invalid ObjectId", e);
        }
    }
}
