/*
 * Reads the environment communication status from the data source each time execute runs and maps
 * it to one of four flex events. Events are posted through the FlexEventGenerator only when the
 * chosen event differs from the last one posted. On a change it first posts an inactive event for
 * the previous event, then an active event with a message formatter, and records the new event as
 * the last one. A CommunicationException during the read is mapped to the lost event, but only
 * when the last event was communication established. Other exceptions are only logged, and only in
 * development builds.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentNoCommunicationSinceLastReboot;
import com.meldevo.m11.ds.events.flexEvents.environment.IntegratedEnvCommunicationEstablished;

/**
 * EventRule for the environment communication status
 * Generates an Event (EnvironmentCommunicationLost, EnvironmentCommunicationEstablished,
 * EnvironmentNoCommunicationSinceLastReboot or IntegratedEnvCommunicationEstablished) depending on the state of EnvironmentCommunicationStatus
 */
public class EnvironmentCommunicationStatusRule implements IEventRule {

    /**
     * String used to output a message when the NMC loses communication
     */
    private static final String kCommLostMessage = "EnvironmentCommunicationLostFlexEvent";

    /**
     * String used to output a message when the NMC establishes communication
     */
    private static final String kCommEstablishedMessage = "EnvironmentCommunicationEstablishedFlexEvent";

    /**
     * String used to output a message when no communication happened since the last reboot
     */
    private static final String kNoCommSinceLastRebootMessage = "EnvironmentNoCommunicationSinceLastRebootFlexEvent";

    /**
     * The reference to the environmentCommunicationStatus data source
     */
    protected IDataSource theDataSource;

    /**
     * The reference to the FlexEventGenerator
     */
    protected FlexEventGenerator theFlexEventGenerator;

    /**
     * The Last Event
     */
    private ObjectId theLastEvent;

    /**
     * Constructor
     *
     * @param pDataSource The reference to the environmentalCommunicationStatus data source
     * @param pFlexEventGenerator The reference to the flexEventGenerator
     */
    public EnvironmentCommunicationStatusRule(IDataSource pDataSource, FlexEventGenerator pFlexEventGenerator) {
        theDataSource = pDataSource;
                theFlexEventGenerator = pFlexEventGenerator;
        // A null last event means nothing has been posted yet, so the first change posts only an
        // active event, with no inactive event before it.
        theLastEvent = null;
    }

    /**
     * The event logic for the EnvironmentCommunication Status.
     * It reports (EnvironmentCommunicationLost, (EnvironmentCommunicationEstablished,
     * EnvironmentNoCommunicationSinceLastReboot, IntegratedEnvCommunicationEstablished)
     * depending on the value of EnvironmentCommunicationStatus
     */
        public void execute(){
        ObjectId anEventOID = null;
        String anEventMessage = null;
        ObjectId anEnvironmentNoCommunicationSinceLastReboot = EnvironmentNoCommunicationSinceLastReboot.kOid;
        ObjectId anEnvironmentCommEstablished = EnvironmentCommunicationEstablished.kOid;
        ObjectId anEnvironmentCommLost = EnvironmentCommunicationLost.kOid;
        ObjectId anIntegratedEnvCommEstablished = IntegratedEnvCommunicationEstablished.kOid;

        try {
            GetResult aGetResult = theDataSource.get(EnvironmentCommunicationStatus.kOid);
            Object aValue = aGetResult.getValue();
                        // A value that is not an Integer posts nothing and leaves the last event
                        // unchanged.
                        if(aValue instanceof Integer) {
                                Integer anIntegerValue = (Integer) aValue;
                                int anIntegerValue2 = anIntegerValue.intValue();
                                // Only codes 1 to 4 select an event oid and message.
                                int aNoCommSinceLastReboot = 1;
                                int aCommEstablished = 2;
                                int aCommLost = 3;
                                int aIntegratedComEstablished = 4;

                                if (anIntegerValue2 == aNoCommSinceLastReboot) {
                    anEventOID = anEnvironmentNoCommunicationSinceLastReboot;
                    anEventMessage = kNoCommSinceLastRebootMessage;
                } else if (anIntegerValue2 == aCommEstablished) {
                    anEventOID = anEnvironmentCommEstablished;
                                        anEventMessage = kCommEstablishedMessage;
                                } else if (anIntegerValue2 == aCommLost) {
                    anEventOID = anEnvironmentCommLost;
                                        anEventMessage = kCommLostMessage;
                                } else if (anIntegerValue2 == aIntegratedComEstablished) {
                    // Code 4 reuses the established message, but its event oid differs from code
                    // 2, so a move from 2 to 4 still counts as a change and posts events.
                    anEventOID = anIntegratedEnvCommEstablished;
                    anEventMessage = kCommEstablishedMessage;
                }

                 // For example, with the last event established and a read of 3, this posts an
                 // inactive established event, then an active lost event, and stores lost. A
                 // second read of 3 then posts nothing.
                 if ( (theLastEvent == null) || !(theLastEvent.equals(anEventOID)) ) {
                    // Skipped on the first post, when there is no earlier event to deactivate.
                    if (theLastEvent != null) {
                        Event anInActiveEvent = new Event(theLastEvent, false);
                        theFlexEventGenerator.postEvent(anInActiveEvent);
                    }
                    Event anActiveEvent = new Event(anEventOID, true,
                                                        new EventMessageFormatter(anEventMessage));
                    theFlexEventGenerator.postEvent(anActiveEvent);
                                        // Stored only after both posts, so the next run compares
                                        // against what was actually sent.
                                        theLastEvent = anEventOID;
                                }
                        }
        }catch (CommunicationException  ce) {
                   // A Communication Exception is treated as lost communication
                   // when communication had been established
                   anEventOID = anEnvironmentCommLost;
                   anEventMessage = kCommLostMessage;
                   // Only the established event (code 2) is switched to lost here. If the last
                   // event is integrated established, no-communication-since-reboot, lost or null,
                   // a CommunicationException posts nothing and keeps the last event.
                   if ( theLastEvent != null && theLastEvent.equals(anEnvironmentCommEstablished) ) {
                       Event anInActiveEvent = new Event(theLastEvent, false);
                       theFlexEventGenerator.postEvent(anInActiveEvent);
                       Event anActiveEvent= new Event(anEventOID, true,
                                                            new EventMessageFormatter(anEventMessage));
                       theFlexEventGenerator.postEvent(anActiveEvent);
                       // Storing lost makes a repeated CommunicationException post nothing more,
                       // because the last event is no longer established.
                       theLastEvent = anEventOID;
                   }
        }catch (Exception e) {
            // Any other exception leaves the last event unchanged, so the next execute compares
            // against the same stored event.
            if (M11Debug.Development) {
                String theMessage = e.toString();
                M11Debug.log(theMessage);
            }

        }
    }
}
