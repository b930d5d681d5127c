/*
 * Watches the load capability status and keeps one of two events raised, minimum load capability
 * lost or regained. Only status 2 counts as lost, and every other integer, including unexpected
 * codes, counts as regained. Once the value is an Integer, an event is always chosen. A change
 * clears the last event and posts the new one, and failures are logged at error level.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;
import com.meldevo.m11.ds.powersource.FaultTolerance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadCapabilityRule implements IEventRule
{
    private static final Logger logger = LogManager.getLogger(LoadCapabilityRule.class);
    
    private static final String kMinLoadCapabilityLostMsg = "MinLoadCapabilityLostFlexEvent";
    private static final String kMinLoadCapabilityRegainedMsg = "MinLoadCapabilityRegainedFlexEvent";
    
    
    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
    private ObjectId theLastEvent;
    
    
    public LoadCapabilityRule(IDataSource aDataSource, FlexEventGenerator anEventGenerator)
    {
    	theDataSource = aDataSource;
        theFlexEventGenerator = anEventGenerator;
        // Starts at regained, so an initial status other than 2 posts nothing.
        theLastEvent = LoadCapability.MinLoadCapabilityRegained.getObjectId();
    }

    @Override
    public void execute()
    {
		try
		{
			Object state = theDataSource.get(FaultTolerance.LoadCapabilityStatus.getObjectId()).getValue();
			if (state instanceof Integer)
			{
				ObjectId eventId = null;
				String message = null;
				String eventDefId = null;
				boolean value = false;
				
				Integer loadFaultToleranceState = (Integer)state;
				// status 2 means the minimum load capability is lost
				if (loadFaultToleranceState.intValue() != 2)
				{
					eventId = LoadCapability.MinLoadCapabilityRegained.getObjectId();
					message = kMinLoadCapabilityRegainedMsg;
					eventDefId = LoadCapability.MinLoadCapabilityRegained.getEventId();
					value = true;
				}
				else
				{
					// value keeps its initial false here, so lost is posted with value false and
					// regained with true.
					eventId = LoadCapability.MinLoadCapabilityLost.getObjectId();
					message = kMinLoadCapabilityLostMsg;
					eventDefId = LoadCapability.MinLoadCapabilityLost.getEventId();					
				}
				
				// eventId is always set by this point, so only the comparison with theLastEvent
				// decides whether anything is posted. Example: status 2 after regained clears
				// regained and posts lost.
				if (eventId != null && !theLastEvent.equals(eventId))
				{
					theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
					theFlexEventGenerator.postEvent(new DetailedEvent(eventId, true, new EventMessageFormatter(message), value, eventDefId));
					theLastEvent = eventId;
				}
			}
		}
		catch (Exception e)
		{
			logger.error(e);
		}
    }
}
