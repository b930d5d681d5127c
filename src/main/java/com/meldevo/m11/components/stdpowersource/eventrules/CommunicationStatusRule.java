/*
 * Tracks communication with the power source by reading its communication status and output state.
 * It raises one of four flex events: established, lost, lost on battery, or network communication
 * lost. It keeps the same rule of clearing the last event before raising a different one. Output
 * state 2 in either of the last two successful readings counts as on battery. Battery-related
 * losses can raise extra companion events that are cleared when communication returns. A
 * CommunicationException from the data source picks the battery or network loss event and, on a
 * transition, may re-register the component. Any other exception falls back to plain communication
 * lost.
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
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;

import java.net.InetAddress;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommunicationStatusRule implements IEventRule {
    private static final Logger logger = LogManager.getLogger(CommunicationStatusRule.class);

    // Based on the Communication_CommunicationStatus value, this rule chooses
    // the corresponding Event and fires it.
    // DataSources: Communication_CommunicationStatus
    // This genrates events like Communication Lost, Communication Established,
    // Communication Lost When on Battery..etc
    private static final String kCommLostMsg = "CommunicationLostFlexEvent";
    private static final String kCommLostWhileOnBattMsg = "CommunicationLostWhileOnBattFlexEvent";
    private static final String kCommEstablishedMsg = "CommunicationEstablishedFlexEvent";
    /**
     * Also stored in theLastCommLostMsg to record that NetCommunicationLost has been raised next
     * to the on-battery event.
     */
    private static final String kNetCommLostMsg = "NetworkCommunicationLostFlexEvent";
    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;

    /**
     * Null means nothing has been raised yet. In that case the transition checks post without
     * clearing a previous event.
     */
    private ObjectId theLastEvent;
    /**
     * theOutputState and theLastOutputState form a two-sample window of OutputState readings. Both
     * start at 0, and an unreadable value is stored as 0.
     */
    private int theOutputState = 0;
    private int theLastOutputState = 0;
    /**
     * Set to kCommLostMsg when plain CommunicationLost is raised alongside the on-battery event,
     * and to kNetCommLostMsg when NetCommunicationLost is raised in the exception path. The
     * exception path compares it so NetCommunicationLost is raised once per on-battery episode.
     */
    private String theLastCommLostMsg;

    private PowerSourceComponent thePowerSourceComponent;
    /**
     * Supplies the virtualization and advanced setup checks and the configuration manager read for
     * enrolWithNMC.
     */
    private ServiceManager services;

    public CommunicationStatusRule(
            final PowerSourceComponent powerSourceComponent,
            final IDataSource theDataSource,
            final FlexEventGenerator theFlexEventGenerator,
            @NonNull ServiceManager sm) {
        // Lombok's @NonNull makes the constructor throw NullPointerException when sm is null.
        this.services = sm;
        logger.debug("CommunicationStatusRule Constructor");
        this.thePowerSourceComponent = powerSourceComponent;
        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        theLastEvent = null;
    }

    /**
     * Synchronized so that concurrent calls cannot interleave updates to the shared output-state
     * window and last-event fields.
     */
    public synchronized void execute() {

        ObjectId newEvent = null;
        String msg = null;
        boolean eventState = false;
        String eventId = null;
        try {
            final GetResult aGetResult_CommunicationStatus = theDataSource.get(Communication.CommunicationStatus.getObjectId());

            final Object intValue_commStatus = aGetResult_CommunicationStatus.getValue();
            int aCommStatusCode;
            if (intValue_commStatus instanceof Integer) {
                aCommStatusCode = ((Integer)intValue_commStatus).intValue();
                // The current value is shifted into the last value before the new reading, and an
                // errored result keeps both. For example, readings 2 then 1 give last 2 and
                // current 1, which still counts as on battery for one more cycle.
                GetResult ggr = theDataSource.get(Output.OutputState.getObjectId());
                if (ggr.hasError() == false) {
                    theLastOutputState = theOutputState;
                    try {
                        // A null or non-Integer value throws here. It is logged and stored as 0,
                        // which counts as not on battery.
                        theOutputState = ((Integer)ggr.getValue()).intValue();
                    } catch (Exception e) {
                        logger.error(e);
                        theOutputState = 0;
                    }
                }

                if (aCommStatusCode == 2) {
                    // Communication is lost..
                    if (theLastOutputState == 2 || theOutputState == 2) {
                        // Comm is lost when on battery....
                        newEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLostOnBattery.getObjectId();
                        msg = kCommLostWhileOnBattMsg;
                        eventState = false;
                        eventId = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLostOnBattery.getEventId();
                        // When the on-battery loss is new, plain CommunicationLost is raised first
                        // without clearing anything, and newEvent is then restored to the
                        // on-battery event for the transition below. For example, with Established
                        // last, this posts CommunicationLost, then clears Established and raises
                        // CommunicationLostOnBattery.
                        if (theLastEvent == null || (newEvent != null && !theLastEvent.equals(newEvent))) {
                            newEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLost.getObjectId();
                            msg = kCommLostMsg;
                            eventState = false;
                            theLastCommLostMsg = msg;
                            theFlexEventGenerator.postEvent(new DetailedEvent(newEvent, true, new EventMessageFormatter(msg), eventState, com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLost.getEventId()));
                            newEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLostOnBattery.getObjectId();
                            msg = kCommLostWhileOnBattMsg;
                            eventState = false;
                            eventId = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLostOnBattery.getEventId();
                        }
                    } else {
                        // Not on battery...
                        newEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLost.getObjectId();
                        msg = kCommLostMsg;
                        eventState = false;
                        eventId = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLost.getEventId();
                    }
                } else if (aCommStatusCode == 1) {
                    // Communication is established....
                    newEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationEstablished.getObjectId();
                    msg = kCommEstablishedMsg;
                    eventState = true;
                    eventId = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationEstablished.getEventId();
                    try {
                        if (!services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV() ||
                                services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
                            // Nothing to do unless managed host without advanced shutdown
                        } else {
                            GetResult gr = theDataSource.get(Output.OutputState.getObjectId());
                            final Object outputStatusResult = gr.getValue();
                            int statusValue = -1;
                            if (outputStatusResult instanceof Integer) {
                                statusValue = ((Integer)outputStatusResult).intValue();
                            }
                        }
                    } catch (InvalidObjectIdException ex) {
                        // Only InvalidObjectIdException is caught here. A CommunicationException
                        // from this read reaches the outer CommunicationException handler instead.
                        logger.error("InvalidObjectIdException", ex);
                    }

                    // If comm was lost on battery before, also clear the net comms lost and plain comms lost events
                    if (theLastEvent != null && theLastEvent.equals(com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLostOnBattery.getObjectId())) {
                        theFlexEventGenerator.postEvent(new Event(com.meldevo.m11.ds.events.flexevents.powersource.Communication.NetCommunicationLost.getObjectId(), false));
                        theFlexEventGenerator.postEvent(new Event(com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLost.getObjectId(), false));
                    }

                }
                // Once theLastEvent is set, status codes other than 1 or 2 leave newEvent null and
                // change nothing.
                if (theLastEvent == null || (newEvent != null && !theLastEvent.equals(newEvent))) {

                    logger.debug("Firing new_event:" + newEvent + " lastEvent:" + theLastEvent);

                    if (theLastEvent != null) {
                        theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
                    }
                    theFlexEventGenerator.postEvent(new DetailedEvent(newEvent, true, new EventMessageFormatter(msg), eventState, eventId));
                    logger.debug("Firing DONE new_event:" + newEvent + " lastEvent:" + theLastEvent);
                    theLastEvent = newEvent;

                }
            } else {
                // A null or non-Integer status is treated as plain communication lost.
                newEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLost.getObjectId();
                msg = kCommLostMsg;
                eventState = false;
                eventId = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLost.getEventId();
                if (theLastEvent == null || (newEvent != null && !theLastEvent.equals(newEvent))) {
                    logger.debug("Firing new_event:" + newEvent.toString() + " lastEvent:" + theLastEvent);
                    if (theLastEvent != null) {
                        theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
                    }
                    theFlexEventGenerator.postEvent(new DetailedEvent(newEvent, true, new EventMessageFormatter(msg), eventState, eventId));
                    theLastEvent = newEvent;
                }
            }
        } catch (final CommunicationException e) {
            // Reached when the status read, or the OutputState read, fails to communicate. The
            // output-state window from earlier calls then decides between the battery and network
            // losses.
            logger.debug("execute", e);
            // Communication with the data source failed.
            // If on battery, then "CommunicationLostOnBattery",
            // else network communication lost when an IP address is known.
            if (theLastOutputState == 2 || theOutputState == 2) {
                // Comm is lost when on battery....
                newEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLostOnBattery.getObjectId();
                msg = kCommLostWhileOnBattMsg;
                eventState = false;
                eventId = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLostOnBattery.getEventId();
                // NetCommunicationLost is raised alongside when the on-battery event is new, or
                // when it is already active but theLastCommLostMsg does not yet record the network
                // loss. Setting theLastCommLostMsg then stops repeated failures from raising it
                // again. newEvent stays the on-battery event for the transition at the end.
                if (theLastEvent == null || (newEvent != null && !theLastEvent.equals(newEvent)) ||
                        (newEvent != null && theLastEvent.equals(newEvent) && !theLastCommLostMsg.equals(kNetCommLostMsg))) {
                    final ObjectId netEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.NetCommunicationLost.getObjectId();
                    final String netMsg = kNetCommLostMsg;
                    final String eventId2 = com.meldevo.m11.ds.events.flexevents.powersource.Communication.NetCommunicationLost.getEventId();
                    theLastCommLostMsg = netMsg;
                    theFlexEventGenerator.postEvent(new DetailedEvent(netEvent, true, new EventMessageFormatter(netMsg), eventState, eventId2));
                }
            } else {
                // Not on battery...
                try {
                    // Off battery, NetCommunicationLost is chosen only when the IP address value
                    // is an InetAddress. Otherwise, or if this read fails and is logged, newEvent
                    // stays null and nothing is posted.
                    final GetResult aGetResult_IPAddress = theDataSource.get(TCPIPCommunication.IpAddress.getObjectId());

                    Object intValue_ipaddr;

                    intValue_ipaddr = aGetResult_IPAddress.getValue();
                    if (intValue_ipaddr instanceof InetAddress) {
                        // Network communication lost while not on battery....
                        newEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.NetCommunicationLost.getObjectId();
                        msg = kNetCommLostMsg;
                        eventState = false;
                        eventId = com.meldevo.m11.ds.events.flexevents.powersource.Communication.NetCommunicationLost.getEventId();
                    }
                } catch (final InvalidObjectIdException e1) {
                    logger.error("execute", e1);

                } catch (final CommunicationException e1) {
                    logger.error("execute", e1);

                }

            }

            if (newEvent != null) {
                if (theLastEvent == null || !newEvent.equals(theLastEvent)) {
                    logger.debug("Firing new_event:" + newEvent + " lastEvent:" + theLastEvent);
                    if (theLastEvent != null) theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
                    theFlexEventGenerator.postEvent(new DetailedEvent(newEvent, true, new EventMessageFormatter(msg), eventState, eventId));
                    theLastEvent = newEvent;
                    // re-register if enrolWithNMC is true
                    if (theLastEvent.equals(com.meldevo.m11.ds.events.flexevents.powersource.Communication.NetCommunicationLost.getObjectId()) ||
                            theLastEvent.equals(com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLostOnBattery.getObjectId())) {
                        boolean enrollWithNMC = services.getConfigurationManager().getBoolean("NetworkManagementCard", "enrolWithNMC", true);
                        // check if enrolment with NMC is disabled.
                        if (enrollWithNMC) {
                            // With an outlet group the component registers through
                            // communicationRegisterWithSOG with that group, otherwise through
                            // communicationRegister.
                            if (thePowerSourceComponent.getOutletGroup() != null) {
                                thePowerSourceComponent.communicationRegisterWithSOG(thePowerSourceComponent.getOutletGroup());
                            } else {
                                thePowerSourceComponent.communicationRegister();
                            }
                        }
                    }

                }
            }
        } catch (final Exception e) {
            // Covers any other exception raised inside the main try, including one thrown while
            // posting. The same change-only rule applies to the fallback CommunicationLost event.
            logger.debug(e);
            // Some other exception occurred....in this case just
            // fire the Communication lost event...
            newEvent = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLost.getObjectId();
            msg = kCommLostMsg;
            eventState = false;
            eventId = com.meldevo.m11.ds.events.flexevents.powersource.Communication.CommunicationLost.getEventId();

            if (theLastEvent == null || !newEvent.equals(theLastEvent)) {

                if (theLastEvent != null) theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
                theFlexEventGenerator.postEvent(new DetailedEvent(newEvent, true, new EventMessageFormatter(msg), eventState, eventId));
                theLastEvent = newEvent;
            }

        }

    }
}
