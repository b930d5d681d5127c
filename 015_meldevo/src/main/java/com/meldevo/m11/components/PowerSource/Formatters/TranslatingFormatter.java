/*
 * Maps a key, or a list of keys, to locale-specific values through the inherited lookupValue under
 * a root fixed at construction, then passes all looked-up values, in order, to getFormattedString.
 * Integers and Booleans are keyed by their toString text, such as "42" or "true", and strings are
 * trimmed first.
 */
package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class TranslatingFormatter extends BaseResourceFormatter
        implements IFormatter {

    public TranslatingFormatter(String rootName) {
        super();

        this.setResourceRoot(rootName);
    }


    public String format(Object obj) throws
            FormatterException,
            UnsupportedLocaleException {
        return (format(obj, Locale.getDefault()));
    }


    public String format(Object obj, Locale loc)
            throws FormatterException,
            UnsupportedLocaleException {

        Vector vals = new Vector();

        if (obj instanceof Integer) {
            vals.addElement(lookupValue(((Integer) obj).toString(), loc));
        } else if (obj instanceof String) {
            vals.addElement(lookupValue(((String) obj).trim(), loc));
        } else if (obj instanceof Boolean) {
            vals.addElement(lookupValue(((Boolean) obj).toString(), loc));
        } else if (obj instanceof Vector) {
            // Each Vector element is cast to String, so any other element type throws
            // ClassCastException. These keys are not trimmed, and an empty Vector yields an empty
            // substitution list.
            Enumeration e = ((Vector) obj).elements();

            while (e.hasMoreElements()) {
                vals.addElement(lookupValue((String) e.nextElement(), loc));
            }
        } else {
            throw new FormatterException(1);
        }


        return (getFormattedString(vals, loc));
    }
}
