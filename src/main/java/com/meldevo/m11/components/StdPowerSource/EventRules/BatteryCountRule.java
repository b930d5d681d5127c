/*
 * Watches the NumberOfBatteries reading and posts BatteryAdded or BatteryRemoved when the count
 * changes between calls. Unlike the state rules, these events are only ever posted as set and
 * never cleared. The stored count is the only state.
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryAdded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryRemoved;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteries;

public class BatteryCountRule implements IEventRule
{

	private static final String kBatteryAddedMsg = "BatteryAddedFlexEvent";

	private static final String kBatteryRemovedMsg = "BatteryRemovedFlexEvent";

	protected IDataSource theDataSource;

	protected FlexEventGenerator theFlexEventGenerator;

	private int theNumberOfBatteries;

	public BatteryCountRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator)
	{
		super();
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
		// -1 marks that no count has been read yet, so the first non-negative reading always
		// differs and is stored without an event.
		this.theNumberOfBatteries = -1;
	}

	/**
	 * To retrive and process the Battery Count Status
	 */
	public void execute()
	{
		try
		{
			GetResult theResult = theDataSource.get(NumberOfBatteries.kOid);
			Object theNumberOfBatteriesObj = theResult.getValue();

			if (theNumberOfBatteriesObj instanceof Integer)
			{
				int theNumberOfBatteriesVal = (Integer) theNumberOfBatteriesObj;

				// Negative readings are ignored and leave the stored count as it was.
				if (theNumberOfBatteriesVal >= 0)
				{
					if (theNumberOfBatteriesVal != theNumberOfBatteries)
					{
						ObjectId theEvent = null;
						String theEventMsg = null;

						// Events are posted only when the stored count is above zero: 2 to 3 posts
						// BatteryAdded and 3 to 1 posts BatteryRemoved, but 0 to 2 is only stored.
						if (theNumberOfBatteries > 0)
						{// skip initial case
							if (theNumberOfBatteriesVal > theNumberOfBatteries)
							{
								theEvent = BatteryAdded.kOid;
								theEventMsg = kBatteryAddedMsg;
							} else
							{
								theEvent = BatteryRemoved.kOid;
								theEventMsg = kBatteryRemovedMsg;
							}

							theFlexEventGenerator.postEvent(new Event(
									theEvent, true,
									new EventMessageFormatter(theEventMsg)));
						}

						// The new count is stored whether or not an event was posted, so each
						// change is reported at most once.
						theNumberOfBatteries = theNumberOfBatteriesVal;
					}
				}
			}
		} catch (Exception e)
		{
			DEBUG.Log("StdPowerSource", e.toString());
		}
	}
}
