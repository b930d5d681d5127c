/*
 * Reads the manual bypass state and keeps one of two events raised, manual bypass enabled or
 * bypass disabled. It posts only when the selected event differs from the last. Codes 5 and 6 are
 * the only ones acted on, and other values leave the state untouched. Any exception is swallowed
 * without logging.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

// Event rule that checks for ManualBypass Enabled and ManualBypass Disabled and sends the event on change of state.
public class ManualBypassStateRule implements IEventRule 
{
    private static final String kManualBypassEnabledMsg = "ManualBypassEnabledFlexEvent";
    private static final String kBypassManualDisabledMsg = "BypassManualDisabledFlexEvent";

	protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
	private ObjectId theLastEvent;
	
	
	public ManualBypassStateRule(IDataSource aDataSource, FlexEventGenerator anEventGenerator)
	{
		theDataSource = aDataSource;
		theFlexEventGenerator = anEventGenerator;
		// Starts at disabled, so if the switch already reads disabled on the first run no event is
		// posted.
		theLastEvent = Bypass.BypassDisabled.getObjectId();
	}
	
	@Override
	public void execute() 
	{
		try
		{
			Object state = theDataSource.get(
				com.meldevo.m11.ds.powersource.Bypass.ManualBypassState.getObjectId()).getValue();
			if (state instanceof Integer)
			{
				ObjectId event = null;
				String msg = null;
				String eventDefId = null;
				boolean value = false;
				// Enabled is posted with value false and disabled with value true.
				int aManualBypassSwitchEnabled = 5;
				int aManualBypassSwitchDisabled = 6;
				
				int manualbypassstate = ((Integer)state).intValue();
				
				if (manualbypassstate == aManualBypassSwitchEnabled)
				{
					event = Bypass.BypassManualEnabled.getObjectId();
					msg = kManualBypassEnabledMsg;
					eventDefId = Bypass.BypassManualEnabled.getEventId();
					value = false;
				}
				else if (manualbypassstate == aManualBypassSwitchDisabled)
				{
					event = Bypass.BypassDisabled.getObjectId();
					msg = kBypassManualDisabledMsg;
					eventDefId = Bypass.BypassDisabled.getEventId();
					value = true;
				}
				// Example: the last event is disabled and the state reads 5. The disabled event is
				// cleared and enabled is posted, and later reads of 5 post nothing until 6 is
				// read.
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
		}
	}
}
