/*
 * Turns the bypass state reading into BypassEnabled and BypassDisabled flex events. Each execute
 * call reads BypassState and maps it to one event. Only when that event changes does it post the
 * previous event as cleared and the new one as set, then remember the new one; any exception ends
 * the pass silently.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassDisabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnabled;
import com.meldevo.m11.ds.powersource.bypass.BypassState;

public class BypassStateRule implements IEventRule
{
	private static final String kBypassEnabledMsg = "BypassEnabledFlexEvent";

	private static final String kBypassDisabledMsg = "BypassDisabledFlexEvent";

	protected IDataSource theDataSource;

	protected FlexEventGenerator theFlexEventGenerator;

	private ObjectId theLastEvent;

	public BypassStateRule(IDataSource theDataSource,
			FlexEventGenerator theFlexEventGenerator)
	{
		super();
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
		// Starting from BypassDisabled means a first reading of 2 posts nothing, while a first
		// reading of 3 clears BypassDisabled and sets BypassEnabled.
		this.theLastEvent = BypassDisabled.kOid;
	}

	/**
	 * To retrive and process the Bypass State
	 */
	public void execute()
	{
		try
		{
			GetResult theResult = theDataSource.get(BypassState.kOid);
			Object theBypassStateObj = theResult.getValue();

			if (theBypassStateObj instanceof Integer)
			{
				int theBypassStatus = (Integer) theBypassStateObj;

				ObjectId theCurrentEvent = null;
				String theCurrentMsg = null;

				// Only 3 and 2 are mapped; any other integer leaves theCurrentEvent null, so
				// nothing is posted and the last state is kept.
				if (theBypassStatus == 3)
				{
					theCurrentEvent = BypassEnabled.kOid;
					theCurrentMsg = kBypassEnabledMsg;
				} else if (theBypassStatus == 2)
				{
					theCurrentEvent = BypassDisabled.kOid;
					theCurrentMsg = kBypassDisabledMsg;
				}

				if (theCurrentEvent != null
						&& !theLastEvent.equals(theCurrentEvent))
				{
					// Clearing before setting keeps a single bypass event active at a time.
					theFlexEventGenerator.postEvent(new Event(theLastEvent,
							false));
					theFlexEventGenerator.postEvent(new Event(theCurrentEvent,
							true, new EventMessageFormatter(theCurrentMsg)));
					theLastEvent = theCurrentEvent;
				}
			}
		} catch (Exception e)
		{

		}
	}
}
