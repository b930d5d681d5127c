/*
 * Builds the locale-specific message for a change to an outlet group's turn-off delay from the
 * group name and the previous and new delays captured at construction. Format switches the
 * resource root to the event's id and picks a pattern keyed by the event's active state, with the
 * id string itself as the fallback pattern. MessageFormat then fills {0} with the group name, {1}
 * with the previous delay and {2} with the new delay.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.OutletTurnOffDelayAdjusted;

import java.text.MessageFormat;
import java.util.Locale;

public class TurnOffDelayAdjustmentEventFormatter extends BaseEventFormatter implements IFormatter
{
	private static final long serialVersionUID = -6524309614187053741L;
	private String theOutletGroupName = kUnknown;
	private int thePrevTurnOffDelay = 0;
	private int theNewTurnOffDelay = 0;

	// default value - unknown
	private static final String kUnknown = "unknown";

	/**
	 * Creates a TurnOffDelayAdjustmentEventFormatter.
	 * @param theOutletGroupName
	 */
	public TurnOffDelayAdjustmentEventFormatter(String theOutletGroupName, int thePrevTurnOffDelay, int theNewTurnOffDelay)
	{
		this.theOutletGroupName = theOutletGroupName;
		this.thePrevTurnOffDelay = thePrevTurnOffDelay;
		this.theNewTurnOffDelay = theNewTurnOffDelay;
		setResourceRoot(OutletTurnOffDelayAdjusted.kOid.toString());
	}

	/**
	 * Formats the given value using the configured locale.
	 * 
	 * {@link IFormatter#format(Object) format}
	 */
	public String format(Object value) throws com.meldevo.m11.arch.FormatterException,
			UnsupportedLocaleException
	{
		return (format(value, DataModelRegistry
				.getDataModel(IPCBESettings.class).getLocale()));
	}

	/**
	 * {@link IFormatter#format(Object) format}
	 */
	public String format(Object value, Locale localesd) throws com.meldevo.m11.arch.FormatterException,
			UnsupportedLocaleException
	{
		String pattern = "";
		String string = "";

		// Only the name can be null, because the two delays are primitive ints that default to
		// zero.
		if (null == theOutletGroupName)
			throw new com.meldevo.m11.arch.FormatterException();

		if (value instanceof Event)
		{
			pattern = ((Event) value).getObjectId().toString();
			Event event = (Event) value;
			Boolean isActive = event.isActive();

			// Allow for separate resource file entry
			this.setResourceRoot(event.getObjectId().toString());
			// The lookup uses the event's id as its root, a change that also lasts for later
			// calls, with "true" or "false" as the key.
			String tmpstring = this.lookupValue(isActive.toString(), localesd);
			if (!tmpstring.equals(""))
				pattern = tmpstring;
			// The delays are passed as Integer objects, and the static MessageFormat.format uses
			// the default locale, so a delay of 1500 is shown as "1,500" under an English default
			// locale regardless of the locale passed in.
			string = MessageFormat.format(pattern, new Object[] {this.theOutletGroupName,
					(new Integer(this.thePrevTurnOffDelay)), (new Integer(this.theNewTurnOffDelay))});
		}
		else
			throw new FormatterException(1);

		return (string);
	}
}
