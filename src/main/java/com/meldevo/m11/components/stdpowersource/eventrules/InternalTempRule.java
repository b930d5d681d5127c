/*
 * Maps the internal temperature warning indicator to one of two latched events, exceeded or in
 * range, and posts only when it changes from the event last raised. A change clears the earlier
 * event with a false Event and posts the new one as a DetailedEvent whose value is true only for
 * in range. Every exception is caught and dropped without logging, which leaves the state as it
 * was.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;
import com.meldevo.m11.ds.powersource.OperatingStatus;

public class InternalTempRule implements IEventRule 
{
    private static final String kInternalTempExceededMsg = "InternalTempExceededFlexEvent";
    private static final String kInternalTempInRangeMsg = "InternalTempInRangeFlexEvent";

	protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
	/**
	 * This field is package-private and starts at in range. A first reading of in range therefore
	 * posts nothing, and a first reading of exceeded clears in range before setting exceeded.
	 */
	ObjectId theLastEvent;

	public InternalTempRule(IDataSource aDataSource, FlexEventGenerator anEventGenerator) 
	{
		theDataSource = aDataSource;
		theFlexEventGenerator = anEventGenerator;
		theLastEvent = Temperature.MaxInternalTempInRange.getObjectId();
	}
	
    @Override
	public void execute() 
    {
    	try
    	{
			Object value = theDataSource.get(OperatingStatus.InternalTemperatureWarningIndicator.getObjectId()).getValue();
			if (value instanceof Integer)
			{
				ObjectId event = null;
				String msg = null;
				String eventDefId = null;
				boolean internalTempInRangeValue = false;
				// Only 2 and 1 are recognised. Any other integer, like a non-Integer value, leaves
				// event null and changes nothing.
				int aInternalTempFaulted = 2;
				int aInternalTempInRange = 1; 
				
				int status = ((Integer)value).intValue();
				
				if (status == aInternalTempFaulted)
				{
					event = Temperature.MaxInternalTempExceeded.getObjectId();
					msg = kInternalTempExceededMsg;
					eventDefId = Temperature.MaxInternalTempExceeded.getEventId();
					internalTempInRangeValue = false;
				}
				else if (status == aInternalTempInRange)
				{
					event = Temperature.MaxInternalTempInRange.getObjectId();
					msg = kInternalTempInRangeMsg;
					eventDefId = Temperature.MaxInternalTempInRange.getEventId();
					internalTempInRangeValue = true;
				}
				if (event != null && !theLastEvent.equals(event))
				{
					theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
					theFlexEventGenerator.postEvent(new DetailedEvent(event, true, new EventMessageFormatter(msg), internalTempInRangeValue, eventDefId));
					theLastEvent = event;
				}
			}
    	}
    	catch(Exception e)
    	{
    	}
	}
}
