package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.environment.humidity.HiHumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.HiHumidityViolationProbe2;
import com.meldevo.m11.ds.environment.humidity.LowHumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.LowHumidityViolationProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;
import com.meldevo.m11.ds.powersource.output.OutputState;

/**
 * This class is an implementation of the class that contains the logic for
 * generating Humidity InRange and OutOfRange Event for both the Probe1s and Probe2s
 *
 * It handles Integrated environmental consideration.
 */
public class HumidityProbeStateRule implements IEventRule {

    /**
     * String used to output a message when the humidity is in range for Probe1s
     */
    private static final String kHumidityInRangeProbe1FlexEvent = "HumidityInRangeProbe1FlexEvent";

    /**
     * String used to output a message when the humidity is out of range for Probe1s
     */
    private static final String kHumidityOutOfRangeProbe1FlexEvent = "HumidityOutOfRangeProbe1FlexEvent";

    /**
     * String used to output a message when the humidity is in range for Probe2s
     */
    private static final String kHumidityInRangeProbe2FlexEvent = "HumidityInRangeProbe2FlexEvent";

    /**
     * String used to output a message when the humidity is out of range for Probe2s
     */
        private static final String kHumidityOutOfRangeProbe2FlexEvent = "HumidityOutOfRangeProbe2FlexEvent";

    /**
     * data source reference
     */
    private IDataSource theDataSource;

    /**
     * Flex Event Generator
     */
    private FlexEventGenerator theFlexEventGenerator;

    /**
     * The last Event
     */
    private ObjectId theLastEventProbe1;

    /**
     * The last Event for probe 2
     */
    private ObjectId theLastEventProbe2;

    /**
     * The Constructor
     * It initializes the datasource and flexEventGenerator
     *
     * @param pDataSource The reference to the data source
     * @param pFlexEventGenerator The reference to the flexEventGenerator
     */
    public HumidityProbeStateRule(IDataSource pDataSource, FlexEventGenerator pFlexEventGenerator) {
            theDataSource = pDataSource;
        theFlexEventGenerator = pFlexEventGenerator;

        // Both probes start as in range, so a probe that is in range on the first run posts
        // nothing, and an out-of-range probe posts an inactive in-range event before its active
        // out-of-range event.
        theLastEventProbe1 = HumidityInRangeProbe1.kOid;
        theLastEventProbe2 = HumidityInRangeProbe2.kOid;

    }

    /**
     * This method returns whether humidity is out of range
     *
     * @param pHumidityHiViolationProbeDS Data Source of Humidity Hi Violation Probe
     * @param pHumidityLowViolationProbeDS Data Source of Humidity Low Violation Probe
     * @return boolean value that says if Hi Violation probe or Low Violation probe is true
     * @exception CommunicationException, InvalidObjectIdException
     */
    private boolean isHumidityProbeOutOfRange(ObjectId pHumidityHiViolationProbeDS, ObjectId pHumidityLowViolationProbeDS)
            throws CommunicationException, InvalidObjectIdException {
        // A non-Boolean value from either source counts as not violated.
        boolean aReturnValue = false;

            GetResult aGetResult = theDataSource.get(pHumidityHiViolationProbeDS);
            Object aValue = aGetResult.getValue();

            if (aValue instanceof Boolean) {
                Boolean aBooleanValue = (Boolean)aValue;
                if ((aBooleanValue).booleanValue()) {
                    aReturnValue = true;
                }
            }
            // The low violation source is only read when the high one did not already report a
            // violation.
            if (aReturnValue == false) {
                // Check if Humidity Low Violation Probe  is true
                aGetResult = theDataSource.get(pHumidityLowViolationProbeDS);
                aValue = aGetResult.getValue();

                if (aValue instanceof Boolean) {
                    Boolean aBooleanValue = (Boolean)aValue;
                    if ((aBooleanValue).booleanValue())
                        aReturnValue = true;
                }
            }
            // Read failures are not caught here; they propagate to execute, which abandons both
            // probes for that run.
            return aReturnValue;
    }

    /**
     * This method posts Deactive event for the old Event and Actie Event for the
     * new event of type FlexEvent. This is used to generate either out of
     * range or InRange events.
     *
     * @param pOldEvent The FlexEvent that is active and needs to be made inActive
     * @param pNewEvent The FlexEvent that is not active needs to be made Active
     * @param pNewEventMessage The Message that needs to be logged for the new event
     * @return void
     */
    private void generateEvent(ObjectId pOldEvent, ObjectId pNewEvent, String pNewEventMessage) {
        // The old event is always deactivated before the new one is activated, so at most one of
        // each probe's pair is active.
        Event anInActiveEvent = new Event(pOldEvent, false);
        theFlexEventGenerator.postEvent(anInActiveEvent);
        Event anActiveEvent = new Event(pNewEvent, true, new EventMessageFormatter(pNewEventMessage));
        theFlexEventGenerator.postEvent(anActiveEvent);
    }

    /**
     * This method is the logic behind generating Humidity out of Range or InRangeEvents
     * This implementation considers Integrated Environmental Cable
     */
    public void execute() {
        GetResult aGetResult = null;
        ObjectId anEventOid;
        String anEventMessage;

        // Humidity Violation Probe DataSources
        ObjectId aHumidityHiViolationProbe1 = HiHumidityViolationProbe1.kOid;
        ObjectId aHumidityLowViolationProbe1 = LowHumidityViolationProbe1.kOid;

        ObjectId aHumidityHiViolationProbe2 = HiHumidityViolationProbe2.kOid;
        ObjectId aHumidityLowViolationProbe2 = LowHumidityViolationProbe2.kOid;

        try {

            // While the output state is 5, both probes are treated as in range
            aGetResult = theDataSource.get(OutputState.kOid);
            // A non-Integer output state throws ClassCastException and a null value throws
            // NullPointerException; either lands in the catch below and no probe is evaluated.
            int aOutputState = ((Integer)aGetResult.getValue()).intValue();

            if ( aOutputState == 5 ) {
                 // In output state 5 the stored state is reset to in range, and a probe that was
                 // out of range has its active out-of-range event cleared by an inactive event.
                 if (!theLastEventProbe1.equals(HumidityInRangeProbe1.kOid)) {
                     generateEvent(theLastEventProbe1, HumidityInRangeProbe1.kOid, kHumidityInRangeProbe1FlexEvent);
                 }
                 if (!theLastEventProbe2.equals(HumidityInRangeProbe2.kOid)) {
                     generateEvent(theLastEventProbe2, HumidityInRangeProbe2.kOid, kHumidityInRangeProbe2FlexEvent);
                 }
                 theLastEventProbe1 = HumidityInRangeProbe1.kOid;
                 theLastEventProbe2 = HumidityInRangeProbe2.kOid;
            }

            // Humidity Probe1
            if ( isHumidityProbeOutOfRange(aHumidityHiViolationProbe1, aHumidityLowViolationProbe1 )
                    && (aOutputState != 5) ) {
                // Humidity Probe1 Out Of Range Event
                anEventOid = HumidityOutOfRangeProbe1.kOid;
                                // An event is posted only on a change of state, so a steady
                                // reading posts nothing on later runs.
                                if (!theLastEventProbe1.equals(anEventOid)) {
                                        anEventMessage = kHumidityOutOfRangeProbe1FlexEvent;
                                        generateEvent(theLastEventProbe1, anEventOid, anEventMessage);
                                         theLastEventProbe1 = anEventOid;
                                 }
            } else {
                // Humidity Probe1 InRange Event
                anEventOid = HumidityInRangeProbe1.kOid;
                                if (!theLastEventProbe1.equals(anEventOid)) {
                                        anEventMessage = kHumidityInRangeProbe1FlexEvent;
                                        generateEvent(theLastEventProbe1, anEventOid, anEventMessage);
                                        theLastEventProbe1 = anEventOid;
                                 }
             }
            // Humidity Probe2
            if (isHumidityProbeOutOfRange(aHumidityHiViolationProbe2, aHumidityLowViolationProbe2 )
                    && (aOutputState != 5) ) {
                // Humidity Probe2 Out Of Range Event
                anEventOid = HumidityOutOfRangeProbe2.kOid;
                                if (!theLastEventProbe2.equals(anEventOid)) {
                                        anEventMessage = kHumidityOutOfRangeProbe2FlexEvent;
                                        generateEvent(theLastEventProbe2, anEventOid, anEventMessage);
                                        theLastEventProbe2 = anEventOid;
                                 }
            } else {
                // Humidity Probe2 InRange Event
                anEventOid = HumidityInRangeProbe2.kOid;
                                if (!theLastEventProbe2.equals(anEventOid)) {
                                        anEventMessage = kHumidityInRangeProbe2FlexEvent;
                                        generateEvent(theLastEventProbe2, anEventOid, anEventMessage);
                                        theLastEventProbe2 = anEventOid;
                                 }
             }


        } catch (Exception e) {
            if (M11Debug.Development) {
                String theMessage = e.toString();
                M11Debug.log(theMessage);
            }
                }
    }
}
