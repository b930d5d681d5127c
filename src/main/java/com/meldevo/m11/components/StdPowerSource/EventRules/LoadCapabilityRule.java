package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityRegained;
import com.meldevo.m11.ds.powersource.faultTolerance.LoadCapabilityStatus;

/**
 * This class is an implementation of an event rule
 * that generates an event when a load capability change occurs.
 */
public class LoadCapabilityRule implements IEventRule {

    /**
     * String used to output a message when minimum capability is lost
     */
    private static final String kMinLoadCapabilityLostMsg =
        "MinLoadCapabilityLostFlexEvent";

    /**
     * String used to output a message when minimum capability is regained
     */
    private static final String kMinLoadCapabilityRegainedMsg =
        "MinLoadCapabilityRegainedFlexEvent";

    /**
     * The reference to the load capability data source
     */
    protected IDataSource theDataSource;

    /**
     * The reference to the FlexEventGenerator
     */
    protected FlexEventGenerator theFlexEventGenerator;

    /**
     * The last event posted
     */
    private ObjectId theLastEvent;


    /**
     * Constructor
     *
     * @param pDataSource The reference to the load capability data source
     * @param pFlexEventGenerator The reference to the flexEventGenerator
     */
    public LoadCapabilityRule (IDataSource pDataSource, FlexEventGenerator pFlexEventGenerator)  {

        theDataSource = pDataSource;
        theFlexEventGenerator = pFlexEventGenerator;
        // Starting from regained means a status already at 2 on the first run posts an inactive
        // regained event followed by an active lost event.
        theLastEvent = MinimumLoadCapabilityRegained.kOid;
    }

    /**
     * The event logic for the load capability
     */
    public void execute() {
        try {
            GetResult aResult = theDataSource.get(LoadCapabilityStatus.kOid);
            Object aValue = aResult.getValue();

            ObjectId anEventOid = null;
            String anEventMessage = null;

            // A non-Integer value leaves the state unchanged and posts nothing.
            if (aValue instanceof Integer) {

                Integer anIntegerValue = (Integer)aValue;
                // Only status 2 means the minimum is lost; every other integer, including 0 and
                // negatives, counts as regained.
                if (anIntegerValue.intValue() == 2) {
                    // we did lose minimum
                    anEventOid = MinimumLoadCapabilityLost.kOid;
                    anEventMessage = kMinLoadCapabilityLostMsg;
                }
                else {
                    // we are at minimum
                    anEventOid = MinimumLoadCapabilityRegained.kOid;
                    anEventMessage = kMinLoadCapabilityRegainedMsg;
                }

                // anEventOid is always set when this test is reached, so the test always passes.
                if (anEventOid != null) {
                    if (!theLastEvent.equals(anEventOid)) {
                        Event anInActiveEvent = new Event(theLastEvent, false);
                        theFlexEventGenerator.postEvent(anInActiveEvent);
                        Event anActiveEvent = new Event(anEventOid, true,
                                                       new EventMessageFormatter(anEventMessage));
                        theFlexEventGenerator.postEvent(anActiveEvent);
                        theLastEvent = anEventOid;
                    }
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
