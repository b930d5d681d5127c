/*
 * Builds the locale-specific message for an outlet-group shutdown event from the group name and
 * command captured at construction. The constructor sets the resource root to
 * OutletShutdownCommanded's object id. Format then switches the root to the event's own id and
 * looks up a pattern keyed by the event's active state ("true" or "false"). The command text is
 * translated through that same root, then MessageFormat fills {0} with the command and {1} with
 * the group name.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Formatters;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.OutletShutdownCommanded;

import java.text.MessageFormat;
import java.util.Locale;

public class OutletShutdownEventFormatter extends BaseEventFormatter implements IFormatter
{
	// serial version id
	private static final long serialVersionUID = -5246160806778464056L;

	private String theOutletGroupName = kUnknown;
	private String theOutletGroupCommand = kUnknown;

	// default value - unknown
	private static final String kUnknown = "unknown";

	/**
	 * Creates a OutletShutdownEventFormatter.
	 * @param theOutletGroupName
	 */
	public OutletShutdownEventFormatter(String theOutletGroupName, ISwitchedOutletGroup.OutletGroupCommand theOutletGroupCommand)
	{
		// The command is converted to text here, so a null command fails during construction
		// rather than in format.
		this.theOutletGroupCommand = theOutletGroupCommand.toString();
		this.theOutletGroupName = theOutletGroupName;

		setResourceRoot(OutletShutdownCommanded.kOid.toString());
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
	public String format(Object value, Locale localesd) throws FormatterException,
			UnsupportedLocaleException
	{
		String pattern = "";
		String string = "";

		// Guards the captured values, because a null group name would otherwise show up as "null"
		// in the message.
		if ((null == theOutletGroupCommand) || (null == theOutletGroupName))
			throw new com.meldevo.m11.arch.FormatterException();

		if (value instanceof Event)
		{
			// The event id is the fallback pattern, so when no resource entry exists the message
			// is just the id text.
			pattern = ((Event) value).getObjectId().toString();
			Event event = (Event) value;
			Boolean isActive = event.isActive();

			// Allow for separate resource file entry
			this.setResourceRoot(event.getObjectId().toString());
			// The resource root has just been changed to the event's id and stays that way after
			// this call, so this lookup and the command lookup both use the event's entries.
			String tmpstring = this.lookupValue(isActive.toString(), localesd);
			if (!tmpstring.equals(""))
				pattern = tmpstring;

			// An empty translation of the command falls back to "unknown" so that {0} is never
			// blank.
			String outletGroupCommand = this.lookupValue(this.theOutletGroupCommand, localesd);
			if (outletGroupCommand.equals(""))
				outletGroupCommand = kUnknown;

			// For example, the pattern "Group {1}: {0}" with the command text "off" and the name
			// "A" gives "Group A: off".
			string = MessageFormat.format(pattern, new Object[] {outletGroupCommand,
					this.theOutletGroupName});
		}
		else
			throw new FormatterException(1);

		return (string);
	}
}
