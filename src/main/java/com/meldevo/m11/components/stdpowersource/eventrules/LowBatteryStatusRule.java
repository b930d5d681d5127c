/*
 * Combines the battery charge status and the output state to raise either a low battery event or a
 * return from low battery event. It posts only when the choice differs from the last one raised.
 * Both values are read on every run, and both must be Integers before anything is decided. execute
 * is synchronized, so overlapping calls on one instance take turns reading and updating
 * theLastEvent. Exceptions are logged at warn level and leave the state unchanged.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.powersource.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowBatteryStatusRule implements IEventRule 
{
    private static final Logger logger = LogManager.getLogger(LowBatteryStatusRule.class);

    private static final String kLowBatteryMsg = "LowBatteryFlexEvent";
    private static final String kReturnFromLowBatteryMsg = "ReturnFromLowBatteryFlexEvent";

    protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
	private ObjectId theLastEvent;
	
	
	public LowBatteryStatusRule(IDataSource aDataSource, FlexEventGenerator anEventGenerator)
	{
		theDataSource = aDataSource;
		theFlexEventGenerator = anEventGenerator;
		// Starts at return from low battery, so a battery that is not low at start posts nothing.
		theLastEvent = Battery.ReturnFromLowBattery.getObjectId();
	}
	
	@Override
	public synchronized void execute() 
	{
		try
		{
			// This Battery is the data-source class from the powersource package. It is fully
			// qualified because the imported Battery names the event definitions.
			GetResult batteryStatusResult = theDataSource.get(com.meldevo.m11.ds.powersource.Battery.BatteryChargeStatus.getObjectId());
			GetResult outputStatusResult = theDataSource.get(Output.OutputState.getObjectId());
			Object batteryStatusObject = batteryStatusResult.getValue();
			Object outputStatusObject = outputStatusResult.getValue();
			
			if (batteryStatusObject instanceof Integer && outputStatusObject instanceof Integer)
			{
				ObjectId event = null;
				String msg = null;
				String eventDefId = null;
				boolean value = false;
	
				int batteryState = ((Integer)batteryStatusObject).intValue();
				int outputStatus = ((Integer)outputStatusObject).intValue();
				
				// Battery state 2 alone is not enough. With output state 2 it raises low battery,
				// with output state 1 it returns from low battery, and with any other output state
				// event stays null and the last event is kept. Battery state 1 always returns from
				// low battery whatever the output state.
				if (batteryState == 2)
				{
					if (outputStatus==2)
					{
						logger.debug("LOW BATTERY - low_batery = true on battery");
						event = Battery.LowBattery.getObjectId();
						eventDefId = Battery.LowBattery.getEventId();
						msg = kLowBatteryMsg;
						value = false;
					}
					else if (outputStatus==1)
					{
						logger.debug("LOW BATTERY SOLVED - low_batery = true online");
						event = Battery.ReturnFromLowBattery.getObjectId();
						eventDefId = Battery.ReturnFromLowBattery.getEventId();
						msg = kReturnFromLowBatteryMsg;
						value = true;
					}
				}
				else if (batteryState == 1)
				{
					logger.debug("LOW BATTERY SOLVED - low_batery = false");
					event = Battery.ReturnFromLowBattery.getObjectId();
					eventDefId = Battery.ReturnFromLowBattery.getEventId();
					msg = kReturnFromLowBatteryMsg;
					value = true;
				}
				
				// Example: the last event is return, the battery reads 2 and the output reads 2.
				// The ids differ, so return is cleared and low battery is posted with value false.
				// Low battery stays latched until a reading selects return again.
				if (event != null && !theLastEvent.equals(event))
				{
					theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
					theFlexEventGenerator.postEvent(new DetailedEvent(event, true, new EventMessageFormatter(msg), value, eventDefId));
					theLastEvent = event;
				}
			}
		}
		catch (Exception e)
		{
			logger.warn(e);
		}
	}
}
