/*
 * Tracks the battery connection status from the data source and posts events when it switches
 * between disconnected and reconnected. Each execute call reads an Integer status, mapping 2 to
 * disconnected and 1 to reconnected, and ignores any other value or non-Integer result. When the
 * mapped event differs from the one last raised, it posts the previous event with a false flag and
 * then the new one with a true flag and a message. The last event starts as reconnected, so a
 * first reading of 1 posts nothing, while a first reading of 2 clears reconnected and raises
 * disconnected.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;

import org.apache.log4j.Logger;

public class BatteryFailureRule implements IEventRule
{
    private static final Logger logger =
            Logger.getLogger(BatteryFailureRule.class);

    private static final String kBatteryDisconnectedMsg =
            "BatteryDisconnectedFlexEvent";
    private static final String kBatteryReconnectedMsg =
            "BatteryReconnectedFlexEvent";

    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
    /**
     * Holds one of the two battery event ids, starting at reconnected and replaced only after both
     * posts succeed.
     */
    private ObjectId theLastEvent;

    public BatteryFailureRule(IDataSource dataSource,
            FlexEventGenerator flexEventGenerator)
    {
        theDataSource = dataSource;
        theFlexEventGenerator = flexEventGenerator;
        theLastEvent = Battery.BatteryReconnected.getObjectId();
    }

    @Override
    public synchronized void execute()
    {
        try
        {
            // The status is read by its fully qualified name because the imported Battery class
            // here supplies the event ids, not the data source ids.
            GetResult getBatteryPresentResult =
                    theDataSource
                            .get(com.meldevo.m11.ds.powersource.Battery.BatteryDisconnected
                                    .getObjectId());
            Object batteryPresentObject = getBatteryPresentResult.getValue();

            if (batteryPresentObject instanceof Integer)
            {
                int batteryPresentValue = (Integer) batteryPresentObject;
                ObjectId eventId = null;
                String message = null;

                if (batteryPresentValue == 2)
                {
                    eventId = Battery.BatteryDisconnected.getObjectId();
                    message = kBatteryDisconnectedMsg;
                }
                else if (batteryPresentValue == 1)
                {
                    eventId = Battery.BatteryReconnected.getObjectId();
                    message = kBatteryReconnectedMsg;
                }
                if (eventId != null)
                {
                    // Repeated readings of the same status post nothing, so only a transition
                    // produces the clear and raise pair.
                    if (theLastEvent.equals(eventId) == false)
                    {
                        // Clear previous event
                        theFlexEventGenerator.postEvent(new Event(theLastEvent,
                                false));
                        theFlexEventGenerator.postEvent(new Event(eventId,
                                true, new EventMessageFormatter(message)));
                        // If either post throws, this line is skipped and the next call repeats
                        // the whole transition.
                        theLastEvent = eventId;
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }
}
