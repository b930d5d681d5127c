package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.MonitoringStartedMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.services.omaha.ProductVersion;

/**
 * This class is an implementation of an event rule
 * that generates a monitoring started FlexEvent once,
 * the first time it is executed.
 */
public class MonitoringStartedRule implements IEventRule {

    /**
     * String used to output a message when the Monitoring Started
     */
    private final static String kMonitoringStartedMessage = "MonitoringStartedFlexEvent";

    /**
     * The reference to the datasource.
     */
    protected IDataSource theDataSource = null;


    /**
     * The reference to the FlexEventGenerator.
    */
    protected FlexEventGenerator theFlexEventGenerator = null;


    /**
     * A Flag that indicates whether the flexEvent has been delivered
     */
    private boolean theSentEventFlag = false;

    /**
     * The constructor for the rule.
     */
    public MonitoringStartedRule(IDataSource pDataSource, FlexEventGenerator pFlexEventGenerator) {
            theDataSource = pDataSource;
            theFlexEventGenerator = pFlexEventGenerator;
    }

    /**
     * Generates the Monitoring Started flexEvent
     */
    public void execute () {
        ObjectId anEventOid = MonitoringStarted.kOid;
        String  anEventMessage = kMonitoringStartedMessage;
            // Stays null when the version cannot be read or is not a String; the event is still
            // posted with a null version.
            String aProductVersion = null;

        // A failure reading the product version is caught here alone so that it cannot stop the
        // event posted below.
        try {
              // only need to send this one time at startup.
            if (!theSentEventFlag) {
               GetResult aGetResult = theDataSource.get(ProductVersion.kOid);
               Object aNewValue = aGetResult.getValue();
               if (aNewValue instanceof String) {
                   aProductVersion = (String)aNewValue;
               }
            }
        } catch (Exception e) {
            if (M11Debug.Development) {
                M11Debug.log("Product Version could not be determined " + e.toString());
            }
        }

        // The flag makes this post happen once for the life of the rule object; a new rule object
        // posts again.
        if (!theSentEventFlag) {
            Event anActiveEvent = new Event(anEventOid,
                true,
                new MonitoringStartedMessageFormatter(anEventMessage, aProductVersion));
            theFlexEventGenerator.postEvent(anActiveEvent);
            theSentEventFlag = true;
        }
    }
}
