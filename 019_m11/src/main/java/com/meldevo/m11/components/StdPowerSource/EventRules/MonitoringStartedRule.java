/*
 * Posts a single monitoring-started flex event the first time execute completes, carrying the
 * product version string from the data source when one is available. theSentEventFlag records that
 * the event went out, so later calls do nothing.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.MonitoringStartedMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.services.omaha.ProductVersion;

public class MonitoringStartedRule implements IEventRule 
{
    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;
    /**
     * Set only after postEvent returns, so it turns true once per rule instance and then stays
     * true.
     */
    private boolean theSentEventFlag = false;

    private static final String kMonitoringStartedMessage = 
                                "MonitoringStartedFlexEvent";
    
    
    public MonitoringStartedRule( 
            IDataSource aDataSource, 
            FlexEventGenerator aFlexEventGenerator )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;
    }

    public void execute()
    {
        //
        // Set up data
        //

        ObjectId monitoringStartedOid = MonitoringStarted.kOid;
        String messageText = kMonitoringStartedMessage;

        String productVersionString = null;

        try 
        {
            // The version is read only while the event is still unsent; a value that is not a
            // String leaves productVersionString null, and the formatter receives null.
            if (! theSentEventFlag)
            {
                Object productVersion = 
                    theDataSource.get( ProductVersion.kOid ).getValue();

                if (productVersion instanceof String)
                {
                    productVersionString = (String) productVersion;
                }
            }
        }

        // the productVersionString is optional so dont stop if it is not available

        catch (Exception e) 
        {
            DEBUG.Log( "StdPowerSource",
                       "[execute] - Product Version could not be determined"
                       + e.toString()
                     );
        }


        //
        // send event
        //

        // send event only if it was not already sent.

        if (! theSentEventFlag)
        {
            // postEvent sits outside the try, so an exception from it leaves theSentEventFlag
            // false, escapes to the caller, and the next execute repeats both the read and the
            // post.
            theFlexEventGenerator.postEvent( new Event(
                    monitoringStartedOid, true,
                    new MonitoringStartedMessageFormatter
                        ( messageText, productVersionString  )
            ));

            theSentEventFlag = true;
        }


    }

}
