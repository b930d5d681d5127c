/*
 * Follows the total inverter count in the data source and posts an added event when it grows and a
 * removed event when it shrinks. theNumberOfPowerModules keeps the previous reading between
 * execute calls; it starts at -1, so the first reading only sets the baseline and posts nothing.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleAdded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleRemoved;
import com.meldevo.m11.ds.powersource.faultTolerance.NumberOfInverters;

public class PowerModuleCountRule implements IEventRule
{
    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;

    /**
     * -1 means no baseline yet; any other value is the last reading taken.
     */
    private int theNumberOfPowerModules;

    private static final String kPowerModuleAddedMsg = 
                                "PowerModuleAddedFlexEvent";
    private static final String kPowerModuleRemovedMsg =
                                "PowerModuleRemovedFlexEvent";

    public PowerModuleCountRule (IDataSource aDataSource,
                                 FlexEventGenerator aFlexEventGenerator 
                                )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;
        theNumberOfPowerModules = -1;
    }

    public void execute ()
    {
        // Exceptions are swallowed with no log, and the stored count is kept because the
        // assignment after the post is skipped.
        try 
        {
            Object totalNumberOfInverters = 
                theDataSource.get( NumberOfInverters.kOid ).getValue();

            if (totalNumberOfInverters instanceof Integer)
            {
                    int newNumberOfInverters =
                        ((Integer) totalNumberOfInverters).intValue();

                    // Events need a non-negative reading that differs from the stored one, but the
                    // assignment after this block runs for every Integer reading, so a negative
                    // reading leaves the rule without a baseline and the next valid reading posts
                    // nothing.
                    if ((newNumberOfInverters >= 0) &&
                            (newNumberOfInverters != theNumberOfPowerModules))
                    {
                        ObjectId currentEvent = null;
                        String messageText = null;

                        // if theNumberOfPowerModules is
                        // initialized then fire an event.

                        if (theNumberOfPowerModules > -1)
                        {
                            // Readings 4, 5, 3 give no event (baseline 4), then added, then
                            // removed; a change of several modules still posts one event.
                            if (newNumberOfInverters > theNumberOfPowerModules)
                            {
                                currentEvent = PowerModuleAdded.kOid;
                                messageText = kPowerModuleAddedMsg;
                            }
                            else
                            {
                                currentEvent = PowerModuleRemoved.kOid;
                                messageText = kPowerModuleRemovedMsg;
                            }

                            theFlexEventGenerator.postEvent ( new Event(
                                                              currentEvent, true,
                                                              new EventMessageFormatter( messageText )
                                                                                    ) );
                        }
                    }
                    // always remember the latest reported count
                    theNumberOfPowerModules = newNumberOfInverters;
             }
        }
        catch (Exception e) 
        {
        }
    }
}
