/*
 * Singleton that renders an Event's active state as translated text. Each call switches the
 * resource root to the event's object id, looks up the key "true" or "false" for the locale, and
 * passes the result as the single substitution value.
 */
package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;

import java.util.Locale;
import java.util.Vector;

public class EventFormatter extends BaseEventFormatter  implements IFormatter {
    private static IFormatter theOnlyEventFormatter = new EventFormatter();

    private EventFormatter() {
        super();
    }

    public static IFormatter getEventFormatter() { return theOnlyEventFormatter; }

    public String format(Object obj) throws FormatterException, UnsupportedLocaleException {
        return format(obj, Locale.getDefault());
    }

    public String format(Object obj, Locale loc) throws FormatterException, UnsupportedLocaleException {
        if (!(obj instanceof Event)) throw new FormatterException(1);
	    	Event ev = (Event) obj;
        Boolean evObj = new Boolean(ev.isActive());
        // The shared instance's root is reset on every call, so each lookup uses the current
        // event's id rather than one left from a previous call.
        this.setResourceRoot(ev.getObjectId().toString());
        Vector args = new Vector();
        args.addElement(lookupValue(evObj.toString(), loc));
        return getFormattedString(args, loc);
    }
}
