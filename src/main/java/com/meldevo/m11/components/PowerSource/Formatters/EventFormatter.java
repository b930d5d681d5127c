package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;

import java.util.Locale;
import java.util.Vector;

/**
 * One shared instance for all events; its resource root is changed on each call.
 */
public class EventFormatter extends BaseEventFormatter implements IFormatter {

/**
 * theOnlyEventFormatter is a common translator for all the events
 */
        private static IFormatter theOnlyEventFormatter = new EventFormatter();

/**
 * Constructor for EventFormatter
 */
        private EventFormatter()
        {
        }

/////////////////////////////////////end of EventFormatter constructor

/**
 * Returns the shared EventFormatter instance
 */
        public static IFormatter getEventFormatter() {
          return (theOnlyEventFormatter);
        }


/**
 * Base Implementation of the format method for any interface descendants of this
 * base implementation.
 *
 * @param value an Object that is to be formatted
 *
 * @exception FormatterException.  Thrown when input value cannot be formatted.
 * @exception UnsupportedLocaleException.  Thrown when input value cannot be formatted in the supplied locale.
 */
        public String format(Object value) throws FormatterException, UnsupportedLocaleException
                {
                return(format(value, Locale.getDefault()));
                }
        
        
/////////////////////////////////end of format method for locale


/**
 * Implementation of the format method for any interface descendants of this
 * base implementation.
 *
 * @param value an Object that is to be formatted
 *
 * @exception FormatterException.  Thrown when input value cannot be formatted.
 * @exception UnsupportedLocaleException.  Thrown when input value cannot be formatted in the supplied locale.
 */


        public String format(Object value, Locale which) throws FormatterException, UnsupportedLocaleException
                {
                String theValueToReturn = null;
                Event  theEventValueObject;
                Boolean theBooleanValue;
                Vector aV = new Vector();
                if (value instanceof Event)
                        {
                        theEventValueObject = (Event) value;
                        // Either "true" or "false" is the key, so each event needs both texts
                        // under its object id.
                        theBooleanValue=new Boolean(theEventValueObject.isActive());
                        // The object id string becomes the root, so the keys are "<id>.true",
                        // "<id>.false" and the optional "<id>.template"; set and used under one
                        // lock, as the instance is shared.
                        synchronized (this)
                                {
                                setResourceRoot(theEventValueObject.getObjectId().toString());
                                // A missing key gives an empty string, not an error.
                                aV.addElement(lookupValue(theBooleanValue.toString(),which));
                                theValueToReturn = getFormattedString(aV, which);
                                }
                        }
                else
                        {
                        throw new FormatterException(1);
                        }
                return(theValueToReturn);
                }
}
