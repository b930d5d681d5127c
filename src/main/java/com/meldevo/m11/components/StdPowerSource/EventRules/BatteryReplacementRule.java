/*
 * Maps the battery replacement indicator to BatteryNeedsReplacing or BatteryReplaced flex events.
 * Each execute call reads the indicator. When the mapped event differs from the last one, it posts
 * the old event as cleared and the new one as set, then remembers the new one. Exceptions are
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.powersource.battery.BatteryReplacementIndicator;

public class BatteryReplacementRule implements IEventRule
{
	private static final String kBatteryNeedReplacementMsg = "BatteryNeedsReplacingFlexEvent";

	private static final String kBatteryReplacedMsg = "BatteryReplacedFlexEvent";

	protected IDataSource theDataSource;

	protected FlexEventGenerator theFlexEventGenerator;

	private ObjectId theLastEvent;

	public BatteryReplacementRule(IDataSource theDataSource,
			FlexEventGenerator theFlexEventGenerator)
	{
		super();
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
		// Starting at BatteryReplaced, a first reading of 1 posts nothing, and a first reading of
		// 2 clears BatteryReplaced and raises BatteryNeedsReplacing.
		this.theLastEvent = BatteryReplaced.kOid;
	}

	/**
	 * To retrive and process the Battery Replacement Status
	 */
	public void execute()
	{
		try
		{
			GetResult theResult = theDataSource
					.get(BatteryReplacementIndicator.kOid);
			Object theReplacementObj = theResult.getValue();

			if (theReplacementObj instanceof Integer)
			{
				int theReplacementStatus = (Integer) theReplacementObj;

				ObjectId theCurrentEvent = null;
				String theCurrentMsg = null;

				// Only 2 and 1 are mapped; other integers and non-integer values keep the last
				// event and post nothing.
				if (theReplacementStatus == 2)
				{
					theCurrentEvent = BatteryNeedsReplacing.kOid;
					theCurrentMsg = kBatteryNeedReplacementMsg;
				} else if (theReplacementStatus == 1)
				{
					theCurrentEvent = BatteryReplaced.kOid;
					theCurrentMsg = kBatteryReplacedMsg;
				}

				if (theCurrentEvent != null
						&& !theLastEvent.equals(theCurrentEvent))
				{
					// Clearing before setting keeps only one of the two replacement events active.
					theFlexEventGenerator.postEvent(new Event(theLastEvent,
							false));
					theFlexEventGenerator.postEvent(new Event(theCurrentEvent,
							true, new EventMessageFormatter(theCurrentMsg)));
					theLastEvent = theCurrentEvent;
				}
			}
		} catch (Exception e)
		{
			// A logged failure leaves theLastEvent unchanged, so the next successful reading is
			// compared against the last event actually raised.
			DEBUG.Log("StdPowerSource", e.toString());
		}
	}
}
