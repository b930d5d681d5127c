/*
 * Polls the battery replacement indicator from the data source and turns its value into
 * needs-replacing or replaced flex events. Each execute reads the indicator and maps it to one
 * event id. When that id differs from the one last posted, it clears the old event and raises the
 * new one through the generator. The last posted id is the only state kept between calls, so
 * repeated equal readings post nothing. Any exception from the read or the posts is logged and
 * swallowed.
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

/**
 * Tracks the battery replacement indicator and toggles between needs-replacing and replaced,
 * posting only when the state changes.
 */
public class BatteryReplacementRule implements IEventRule
{
    private static final Logger logger =
            Logger.getLogger(BatteryReplacementRule.class);

    private static final String kBatteryNeedReplacementMsg =
            "BatteryNeedsReplacingFlexEvent";
    private static final String kBatteryReplacedMsg = "BatteryReplacedFlexEvent";

    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
    /**
     * Id of the event currently raised; it is never null, since the constructor sets it and it is
     * only ever replaced by a non-null id.
     */
    private ObjectId theLastEvent;

    public BatteryReplacementRule(IDataSource dataSource,
            FlexEventGenerator flexEventGenerator)
    {
        theDataSource = dataSource;
        theFlexEventGenerator = flexEventGenerator;
        // Starts as replaced, so a first reading of 1 posts nothing.
        theLastEvent = Battery.BatteryReplaced.getObjectId();
    }

    @Override
    public void execute()
    {
        try
        {
            GetResult getReplacementIndicatorResult =
                    theDataSource
                            .get(com.meldevo.m11.ds.powersource.Battery.BatteryReplacementIndicator
                                    .getObjectId());
            Object replacementIndicatorObject =
                    getReplacementIndicatorResult.getValue();
            // A null or non-Integer value skips this cycle without touching the stored state.
            if (replacementIndicatorObject instanceof Integer)
            {
                int replacementIndicatorValue =
                        (Integer) replacementIndicatorObject;
                ObjectId eventId = null;
                String message = null;
                // 2 is treated as needs replacing and 1 as replaced; any other value is ignored.
                if (replacementIndicatorValue == 2)
                {
                    eventId = Battery.BatteryNeedsReplacing.getObjectId();
                    message = kBatteryNeedReplacementMsg;
                }
                else if (replacementIndicatorValue == 1)
                {
                    eventId = Battery.BatteryReplaced.getObjectId();
                    message = kBatteryReplacedMsg;
                }
                if (eventId != null)
                {
                    // Example: the last event is replaced and the reading is 2, so replaced is
                    // cleared with a false event and needs replacing is raised; a second reading
                    // of 2 then posts nothing.
                    if (theLastEvent.equals(eventId) == false)
                    {
                        // Clear previous event
                        theFlexEventGenerator.postEvent(new Event(theLastEvent,
                                false));
                        theFlexEventGenerator.postEvent(new Event(eventId,
                                true, new EventMessageFormatter(message)));
                        // Set only after both posts return; if either throws, the old id stays and
                        // the change is posted again on the next execute.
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
