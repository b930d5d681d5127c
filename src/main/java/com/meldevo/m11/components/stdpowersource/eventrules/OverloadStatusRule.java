/*
 * Tracks the UPS overload flag and posts an overload or overload-solved flex event whenever it
 * changes. Each execute call reads the output state, skips when it is 8, then reads the overload
 * state and compares the chosen event id with the last one posted. On a change the previous event
 * is posted as inactive and the new one as a DetailedEvent, and the remembered id is replaced.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FlexEvent upon Overload/OverloadSolved of the UPS
 */
public class OverloadStatusRule implements IEventRule
{
    private final static Logger logger = LogManager.getLogger(OverloadStatusRule.class);

    private static final String kOverloadMsg = "OverloadFlexEvent";
    private static final String kOverloadSolvedMsg = "OverloadSolvedFlexEvent";

    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
    /**
     * Last event id posted and the only state across calls; starts at OverloadSolved, so a first
     * reading of no overload posts nothing.
     */
    private ObjectId theLastEvent;

    /**
     * Constructor
     * 
     * @param theDataSource  A data source to get the status of the UPS
     * @param theFlexEventGenerator  the generated overload events will be sent
     *        to this component
     */
    public OverloadStatusRule( IDataSource theDataSource,
        FlexEventGenerator theFlexEventGenerator )
    {
        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;

        theLastEvent = UtilityLineStatus.OverloadSolved.getObjectId();  // assume no overload initially
    }

    public void execute() 
    {
        try 
        {
            GetResult data;

            data = theDataSource.get(Output.OutputState.getObjectId());
            // A non-Integer output state does not skip.
            if( data.getValue() instanceof Integer outputState && outputState.intValue() == 8 )
            {
                return;
            }

            data = theDataSource.get(Output.OverloadState.getObjectId());
            // Only a Boolean overload value is acted on; null or any other type leaves the
            // remembered event unchanged.
            if (data.getValue() instanceof Boolean isOverload)
            {
                ObjectId oId = null;
                String oMsg = null;
                String oEventId = null;
                boolean oActive = false;

                // The overload event carries active false and the solved event active true, each
                // with its own message key and event id.
                if (isOverload.booleanValue())
                {
                    oId = UtilityLineStatus.Overload.getObjectId();
                    oMsg = kOverloadMsg;
                    oEventId = UtilityLineStatus.Overload.getEventId();
                    oActive = false;
                }
                else
                {
                    oId = UtilityLineStatus.OverloadSolved.getObjectId();
                    oMsg = kOverloadSolvedMsg;
                    oEventId = UtilityLineStatus.OverloadSolved.getEventId();
                    oActive = true;
                }

                if (oId != null) // if we have a message to send...
                {
                    // only send if different ...
                    if (!theLastEvent.equals(oId))
                    {
                        // Example: last OverloadSolved and a true reading post OverloadSolved as
                        // inactive, then Overload as a DetailedEvent, and remember Overload;
                        // further true readings post nothing until a false one arrives.
                        theFlexEventGenerator.postEvent(new Event(
                            theLastEvent, false));
                        theFlexEventGenerator.postEvent(new DetailedEvent(
                            oId, true,
                            new EventMessageFormatter(oMsg), oActive, oEventId));

                        theLastEvent = oId;
                    }
                }
            }
        }
        catch( CommunicationException e )
        {
            // Communication failures are logged at trace level and other exceptions at error
            // level; either way the remembered event is kept, so the next successful read still
            // detects the change.
            logger.trace( " coms not established " );
        }
        catch (Exception e)
        {
        	logger.error(e);
        }
    }
}
