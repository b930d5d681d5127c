/*
 * Watches the battery count reported by the data source and posts one flex event each time that
 * count changes. Each execute call reads the count and ignores values that are not an Integer or
 * that are negative. It then compares the reading with the count saved by the previous call. The
 * first valid reading only records a baseline, and later readings post an added event on a rise or
 * a removed event on a fall. The saved count is the only state kept between calls, and execute is
 * synchronized so overlapping calls cannot interleave the compare and the update.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.ds.powersource.Battery;

import org.apache.log4j.Logger;

public class BatteryCountRule implements IEventRule
{
    private static final Logger logger =
            Logger.getLogger(BatteryCountRule.class);

    private static final String kBatteryAddedMsg = "BatteryAddedFlexEvent";
    private static final String kBatteryRemovedMsg = "BatteryRemovedFlexEvent";

    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
    /**
     * Last valid count seen, where -1 means nothing has been read yet, so the first real reading
     * is stored without posting an event.
     */
    private int theNumberOfBatteries;

    public BatteryCountRule(IDataSource dataSource,
            FlexEventGenerator flexEventGenerator)
    {
        theDataSource = dataSource;
        theFlexEventGenerator = flexEventGenerator;
        theNumberOfBatteries = -1;
    }

    @Override
    public synchronized void execute()
    {
        try
        {
            // Get the number of batteries.
            GetResult getResult =
                    theDataSource
                            .get(Battery.NumberOfBatteries.getObjectId());
            Object numberOfBatteriesObject = getResult.getValue();

            // Check if the data source value is valid and not null
            if (numberOfBatteriesObject instanceof Integer)
            {
                int numberOfBatteries = (Integer) numberOfBatteriesObject;
                ObjectId eventId = null;
                String message = null;

                // If the count is negative, this is invalid data
                if (numberOfBatteries < 0)
                {
                    // Returning leaves the saved count untouched, so the next valid reading is
                    // compared with the last valid one; for example readings 2, -1, 1 post one
                    // removed event on the third call.
                    return;
                }

                // Check the battery count only if it has changed.
                if (numberOfBatteries != theNumberOfBatteries)
                {
                    eventId = null;
                    message = null;

                    // Check if this isn't the first time, i.e. startup
                    if (theNumberOfBatteries >= 0)
                    {
                        // Check if battery number increased
                        if (numberOfBatteries > theNumberOfBatteries)
                        {
                            // One event is posted per change however large it is, so going from 1
                            // to 3 batteries posts a single added event and 3 to 0 a single
                            // removed event.
                            eventId =
                                    com.meldevo.m11.ds.events.flexevents.powersource.Battery.BatteryAdded
                                            .getObjectId();
                            message = kBatteryAddedMsg;
                        }
                        else
                        {
                            // A decrease is reported as removed.
                            eventId =
                                    com.meldevo.m11.ds.events.flexevents.powersource.Battery.BatteryRemoved
                                            .getObjectId();
                            message = kBatteryRemovedMsg;
                        }

                        theFlexEventGenerator.postEvent(new Event(eventId,
                                true, new EventMessageFormatter(message)));
                    }
                    // Save the current state.
                    theNumberOfBatteries = numberOfBatteries;
                }
            }
        }
        catch (Exception e)
        {
            // If the read or the post throws, the saved count is not updated, so the next call
            // compares against the old value again and may post the event again.
            logger.warn(e);
        }
    }
}
