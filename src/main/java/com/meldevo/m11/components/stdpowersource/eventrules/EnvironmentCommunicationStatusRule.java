/*
 * Polls the environment communication status from the data source and turns its integer value into
 * one latched communication event. It posts only when the chosen event differs from the one last
 * raised. Each change first clears the earlier event with a false Event and then posts the new one
 * as a DetailedEvent, so at most one of the three states is active at a time. A
 * CommunicationException on the read is handled on its own path and can force a lost event, while
 * any other exception is only logged.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.environment.Environment;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvironmentCommunicationStatusRule implements IEventRule
{
    private static final Logger logger = LogManager.getLogger(EnvironmentCommunicationStatusRule.class);

    private static final String kCommLostMessage = "EnvironmentCommunicationLostFlexEvent";
    private static final String kCommEstablishedMessage = "EnvironmentCommunicationEstablishedFlexEvent";


    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
    /**
     * Holds the event currently raised. It stays null until the first recognised status arrives,
     * so the first post has nothing to clear.
     */
    private ObjectId theLastEvent;
    
    
    public EnvironmentCommunicationStatusRule(IDataSource aDataSource, FlexEventGenerator anEventGenerator)
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = anEventGenerator;
        theLastEvent = null;
    }
    
    @Override
	public void execute()
	{
    	ObjectId eventId = null;
    	String message = null;
    	String eventDefId = null;
    	boolean value = false;
    	// These ids are looked up before the try block so the CommunicationException handler can
    	// use them as well.
    	ObjectId communicationEstablished = EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId();
    	ObjectId communicationLost = EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId();
    	ObjectId integratedCommunicationEstablished = EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId();
    	
		try
		{
			Object state = theDataSource.get(Environment.EnvironmentCommunicationStatus.getObjectId()).getValue();
			if (state instanceof Integer)
			{
				// Status codes mapped here are 2 for established, 3 for lost and 4 for integrated
				// established. Any other integer leaves eventId null, so nothing is posted.
				int commEstablished = 2;
				int commLost = 3;
				int integratedCommEstablished = 4;
				
				Integer commState = (Integer)state;
				if (commState.intValue() == commEstablished)
				{
					eventId = communicationEstablished;
					message = kCommEstablishedMessage;
					eventDefId = EnvironmentalEvents.EnvironmentCommunicationEstablished.getEventId();
					value = true;
				}
				else if (commState.intValue() == commLost)
				{
					eventId = communicationLost;
					message = kCommLostMessage;
					eventDefId = EnvironmentalEvents.EnvironmentCommunicationLost.getEventId();
					value = false;
				}
				else if (commState.intValue() == integratedCommEstablished)
				{
					eventId = integratedCommunicationEstablished;
					// Integrated establishment reuses the plain established message but carries
					// its own object and event-definition ids, so a move from 2 to 4 still counts
					// as a change.
					message = kCommEstablishedMessage;
					eventDefId = EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getEventId();
					value = true;
				}
				
				// Example: the last event is established and the status reads 3. The ids differ,
				// so established is cleared, lost is posted with value false, and lost becomes the
				// last event. Reading 3 again on the next run posts nothing.
				if (eventId != null && (theLastEvent == null || !theLastEvent.equals(eventId)))
				{
					if (theLastEvent != null)
					{
						theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
					}
					theFlexEventGenerator.postEvent(new DetailedEvent(eventId, true, new EventMessageFormatter(message), value, eventDefId));
					theLastEvent = eventId;
				}
			}
		}
		catch (CommunicationException e)
		{
			// A failed read is treated as loss only when the last raised event is the plain
			// established one. If nothing was raised yet, or the last event was lost or integrated
			// established, nothing is posted. This path posts a plain Event rather than a
			// DetailedEvent.
			ObjectId commLostEventHelper = communicationLost;
    		String commLostMessageHelper = kCommLostMessage;
    		if ((theLastEvent != null) && theLastEvent.equals(communicationEstablished))
			{
				theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
				theFlexEventGenerator.postEvent(new Event(commLostEventHelper, true, new EventMessageFormatter(commLostMessageHelper)));
				theLastEvent = commLostEventHelper;
			}
		}
		catch (Exception e)
		{
			// Other failures are logged at error level and leave theLastEvent unchanged, so the
			// next run repeats the comparison from the same state.
			logger.error(e);
		}
	}
}
