/*
 * Combines the battery charge status with the output state to raise LowBattery, BatteryDischarged
 * or BatteryChargeInRange flex events. execute reads both values and picks one event. On a change
 * it clears the previous event and sets the new one before storing it. Readings that are not both
 * integers, or combinations that map to nothing, leave the state untouched, and exceptions are
 * logged.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.powersource.battery.BatteryChargeStatus;
import com.meldevo.m11.ds.powersource.output.OutputState;

public class BatteryChargeStatusRule implements IEventRule
{
	private static final String kBatteryDischargedMsg = "BatteryDischargedFlexEvent";

	private static final String kLowBatteryMsg = "LowBatteryFlexEvent";

	private static final String kBatteryChargeInRangeMsg = "BatteryChargeInRangeFlexEvent";

	protected IDataSource theDataSource;

	protected FlexEventGenerator theFlexEventGenerator;

	private ObjectId theLastEvent;

	public BatteryChargeStatusRule(IDataSource theDataSource,
			FlexEventGenerator theFlexEventGenerator)
	{
		super();
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
		// Starting at BatteryChargeInRange means a first reading of status 1 posts nothing.
		this.theLastEvent = BatteryChargeInRange.kOid;
	}

	/**
	 * To retrive and process the Battery Charge Status
	 */
	public void execute()
	{
		try
		{
			GetResult theResultBatteryStatus = theDataSource
					.get(BatteryChargeStatus.kOid);
			GetResult theResultOutputState = theDataSource.get(OutputState.kOid);

			Object theBatteryStatusObj = theResultBatteryStatus.getValue();
			Object theOutputStateObj = theResultOutputState.getValue();

			if (theBatteryStatusObj instanceof Integer
					&& theOutputStateObj instanceof Integer)
			{
				int theBatteryStatus = (Integer) theBatteryStatusObj;
				int theOutputState = (Integer) theOutputStateObj;

				ObjectId theCurrentEvent = null;
				String theCurrentMsg = null;

				// Battery status 2 splits on the output state: 2 gives LowBattery, 1 gives
				// BatteryDischarged, and any other output state selects nothing. Status 1 gives
				// BatteryChargeInRange whatever the output state is.
				if (theBatteryStatus == 2)
				{
					if (theOutputState == 2)
					{
						theCurrentEvent = LowBattery.kOid;
						theCurrentMsg = kLowBatteryMsg;
					} else if (theOutputState == 1)
					{
						theCurrentEvent = BatteryDischarged.kOid;
						theCurrentMsg = kBatteryDischargedMsg;
					}

				} else if (theBatteryStatus == 1)
				{
					theCurrentEvent = BatteryChargeInRange.kOid;
					theCurrentMsg = kBatteryChargeInRangeMsg;

				}
				if (theCurrentEvent != null
						&& !theLastEvent.equals(theCurrentEvent))
				{
					// The old event is cleared before the new one is set, so only one of the three
					// stays active.
					theFlexEventGenerator.postEvent(new Event(theLastEvent,
							false));
					theFlexEventGenerator.postEvent(new Event(theCurrentEvent,
							true, new EventMessageFormatter(theCurrentMsg)));
					theLastEvent = theCurrentEvent;
				}
			}
		} catch (Exception e)
		{
			DEBUG.Log("StdPowerSource", e.toString());
		}
	}
}
