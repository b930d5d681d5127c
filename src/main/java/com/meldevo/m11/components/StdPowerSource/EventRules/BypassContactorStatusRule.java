/*
 * Maps the bypass contactor status to BypassContactorFailed or BypassContactorOk flex events.
 * execute reads the status and picks one event. On a change it posts the previous event as cleared
 * and the new one as set before recording it; any exception ends the pass without a log entry.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorOk;
import com.meldevo.m11.ds.powersource.bypass.BypassContactorStatus;

public class BypassContactorStatusRule implements IEventRule
{
	private static final String kBypassContactorFailedMsg = "BypassContactorFailedFlexEvent";

	private static final String kBypassContactorOkMsg = "BypassContactorOkFlexEvent";

	protected IDataSource theDataSource;

	protected FlexEventGenerator theFlexEventGenerator;

	private ObjectId theLastEvent;

	public BypassContactorStatusRule(IDataSource theDataSource,
			FlexEventGenerator theFlexEventGenerator)
	{
		super();
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
		// Starting at BypassContactorOk, a first reading of 1 posts nothing, and a first reading
		// of 2 clears Ok and raises Failed.
		this.theLastEvent = BypassContactorOk.kOid;
	}

	/**
	 * To retrive and process the Bypass Contactor Status
	 */
	public void execute()
	{
		try
		{
			GetResult theResult = theDataSource.get(BypassContactorStatus.kOid);
			Object theBypassStatusObj = theResult.getValue();

			if (theBypassStatusObj instanceof Integer)
			{
				int theBypassStatus = (Integer) theBypassStatusObj;

				ObjectId theCurrentEvent = null;
				String theCurrentMsg = null;

				// Only 2 and 1 are mapped; any other integer selects no event, so nothing is
				// posted and the last state holds.
				if (theBypassStatus == 2)
				{
					theCurrentEvent = BypassContactorFailed.kOid;
					theCurrentMsg = kBypassContactorFailedMsg;
				} else if (theBypassStatus == 1)
				{
					theCurrentEvent = BypassContactorOk.kOid;
					theCurrentMsg = kBypassContactorOkMsg;
				}

				// Comparing with theLastEvent means a steady reading posts nothing on repeated
				// calls, and the clear-then-set order leaves a single contactor event active.
				if (theCurrentEvent != null
						&& !theLastEvent.equals(theCurrentEvent))
				{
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
