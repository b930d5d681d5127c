/*
 * Maps an Event to localized text, using its object id as the resource root and its active flag as
 * the key. When no text is found, it returns the object id itself. One shared instance, reached
 * through getEventFormatter, serves every caller.
 */
package com.meldevo.m11.components.USBPowerSource.Formatters;

import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.BaseEventFormatter;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;

import java.util.Locale;

public class EventFormatter extends BaseEventFormatter  implements IFormatter {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static IFormatter theOnlyEventFormatter = new EventFormatter();
    
    private EventFormatter() {
        
    }
    
    public static IFormatter getEventFormatter() {
        return theOnlyEventFormatter;
    }
    
    public String format(Object aValue)  throws FormatterException, UnsupportedLocaleException {
        return format( aValue, Locale.getDefault() );
    }
    
    public String format(Object aValue, Locale aLocale)  throws FormatterException, UnsupportedLocaleException {

        String   rtnString   = null;

        Boolean boolValue = null;
        
        // A null value also fails this check, so it raises FormatterException(1) just as any other
        // non-Event does.
        if ( !(aValue instanceof Event)) throw new FormatterException(1);

        Event anEvent = (Event)aValue;
        boolValue = new Boolean(anEvent.isActive());
        
        // Keys are looked up as "<objectId>.true" or "<objectId>.false", depending on whether the
        // event is active. Root and lookup share one lock, as the instance is shared.
        synchronized (this) {
            setResourceRoot(anEvent.getObjectId().toString());

            rtnString = lookupValue(boolValue.toString(), aLocale);
        }
        
        // An empty result means no text was found for this id and state, so the raw object id is
        // shown instead.
        if ( rtnString.equals("")) {
            rtnString = anEvent.getObjectId().toString();
        }
        return rtnString;
    }

}
