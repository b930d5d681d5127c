/*
 * Formats an audible-alarm setting given as a String by choosing between two kinds of entry in the
 * PowerSource resource bundle. A nonzero integer string fills the low-battery template through
 * MessageFormat. Any other string is appended to a fixed key prefix, and the matching entry is
 * returned as it stands. Non-String input, including null, raises FormatterException.
 */
package com.meldevo.m11.components.PowerSource.Formatters;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class CompositeAudibleAlarmFormatter
        implements IFormatter {

    private static final String kResourceFile =
            "com.meldevo.m11.components.PowerSource.Resources.PowerSourceResource";

    private static final String kLowBatteryAlarmTimeKey =
            "CompositeAudibleAlarm.LowBatteryTemplate";

    private static final String kAlarmTimePrefix =
            "CompositeAudibleAlarm.";

    public String format(Object value) throws
            FormatterException,
            UnsupportedLocaleException {
        return format(value, Locale.getDefault());
    }

    public String format(Object value, Locale loc) throws
            FormatterException,
            UnsupportedLocaleException {
        Integer alarmTimeInteger = null;
        String result = null;

        if (value instanceof String) {
            String valueString = (String) value;
            alarmTimeInteger = toInteger(valueString);

            // A null result means the text did not parse, so such text and "0" both take the key
            // path: "15" formats the template with 15, while "0" looks up
            // "CompositeAudibleAlarm.0". Negative integers also count as nonzero.
            if (null != alarmTimeInteger && alarmTimeInteger.intValue() != 0) {
                // Low battery alarm times are stored as nonzero integers.
                // So any integer in this object indicates this is an audible
                // alarm object for the low battery alarm time.
                result = formatLowBatteryAlarmTime(alarmTimeInteger, loc);
            } else {
                result = formatAlarmTime(valueString, loc);
            }
        } else {
            throw new FormatterException();
        }
        return (result);
    }

    private String formatLowBatteryAlarmTime(
            Integer theAlarmTime,
            Locale loc) {
        // The bundle is fetched on each call for the requested locale, and a missing bundle or key
        // surfaces as MissingResourceException from ResourceBundle.
        ResourceBundle resourceBundle =
                ResourceBundle.getBundle(kResourceFile, loc);
        // MessageFormat fills {0} in the template with this Integer, using the number format of
        // the requested locale.
        Object convertedAlarmTime[] = {theAlarmTime};
        String result =
                new MessageFormat(
                        resourceBundle.getString(kLowBatteryAlarmTimeKey),
                        loc).format(convertedAlarmTime);

        return (result);
    }

    private String formatAlarmTime(
            String theAlarmTimeString,
            Locale loc) {
        ResourceBundle resourceBundle =
                ResourceBundle.getBundle(kResourceFile, loc);

        // The raw string is used untrimmed, so " 15" fails to parse and becomes the key
        // "CompositeAudibleAlarm. 15".
        String result = resourceBundle.getString(kAlarmTimePrefix +
                theAlarmTimeString);

        return (result);
    }

    /**
     * Returns null instead of throwing when the text is not a valid int, which includes text with
     * surrounding spaces or a value beyond int range.
     */
    private Integer toInteger(String theString) {
        Integer result = null;

        if (null != theString) {
            try {
                result = new Integer(theString);
            } catch (Exception ignore)//NOPMD
            { //NOPMD
            }
        }

        return (result);
    }
}
