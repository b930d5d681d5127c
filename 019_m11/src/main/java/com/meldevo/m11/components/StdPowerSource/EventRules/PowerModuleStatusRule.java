/*
 * Watches the count of bad inverters in the data source and posts a failed event when it rises and
 * an ok event when it falls, compared with the count stored at the last change.
 * theNumberOfFailedPowerModules carries that count between execute calls and starts at zero, so a
 * first reading above zero posts a failed event while a first reading of zero posts nothing.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleOk;
import com.meldevo.m11.ds.powersource.faultTolerance.NumberOfBadInverters;

public class PowerModuleStatusRule implements IEventRule
{
    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;

    /**
     * Count at the last posted event; it changes only after a post and is never set to a negative
     * value.
     */
    private int theNumberOfFailedPowerModules;

    private static final String kPowerModuleFailedMsg = 
                                "PowerModuleFailedFlexEvent";
    private static final String kPowerModuleOkMsg =
                                "PowerModuleFailedOkEvent";

    public PowerModuleStatusRule( IDataSource aDataSource,
                                  FlexEventGenerator aFlexEventGenerator )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;

        theNumberOfFailedPowerModules = 0;
    }

    public void execute()
    {
        try
        {
            Object numberOfFailedUnits = 
                theDataSource.get( NumberOfBadInverters.kOid ).getValue();

            if (numberOfFailedUnits instanceof Integer) 
            {              
                int newNumberOfFailedPowerModules = 
                    ((Integer) numberOfFailedUnits).intValue();

                // Negative readings and unchanged counts are ignored and leave the stored count
                // untouched.
                if ((newNumberOfFailedPowerModules >= 0) && 
                    ( newNumberOfFailedPowerModules != 
                            theNumberOfFailedPowerModules) )
                {
                    ObjectId currentEvent = null;
                    String messageText = null;

                    // Direction picks the event: going from 0 to 2 posts failed and stores 2, and
                    // a later 1 posts ok and stores 1. A jump of several modules still gives a
                    // single event.
                    if (newNumberOfFailedPowerModules > 
                               theNumberOfFailedPowerModules)
                    {
                        currentEvent = PowerModuleFailed.kOid;
                        messageText = kPowerModuleFailedMsg;
                    }
                    else
                    {
                        currentEvent = PowerModuleOk.kOid;
                        messageText = kPowerModuleOkMsg;
                    }

                    // if the current number of failures represent a 
                    // new state then change state.

                    theFlexEventGenerator.postEvent ( new Event(
                                                      currentEvent, true,
                                                      new EventMessageFormatter( messageText )
                                                                             ) );
                    // Stored after posting, so if postEvent throws the old count stays and the
                    // same change is posted again on the next call.
                    theNumberOfFailedPowerModules = newNumberOfFailedPowerModules;
                }
            }
        }
        catch (Exception e)
        {
            // dont generate event if getValue fails

        }
    }
}
