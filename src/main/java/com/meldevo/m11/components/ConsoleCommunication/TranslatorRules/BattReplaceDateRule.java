/*
 * Converts the last battery replacement date between console text and Date in both directions.
 * Both directions use the same month/day/year 24-hour pattern, the UK locale and the JVM's default
 * time zone, so text written by getString parses back in getJavaType on the same host.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.powersource.battery.LastBatteryReplacementDate;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BattReplaceDateRule implements ITranslatorRule {

    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException {
        Object retVal = null;

        if (!oid.equals(LastBatteryReplacementDate.kOid)) {
            throw new InvalidObjectIdException();
        } else {
            // Parsing with a ParsePosition returns null instead of throwing when the text does not
            // match, so malformed input reaches the caller as null.
            retVal = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", java.util.Locale.UK).parse(value, new ParsePosition(0) );
        }

        return retVal;
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {
        String retVal = null;

        if (!oid.equals(LastBatteryReplacementDate.kOid)) {
            throw new InvalidObjectIdException();
        } else {
            // A value that is not a Date throws ClassCastException.
            retVal = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", java.util.Locale.UK).format( (Date) value );
        }

        return retVal;
    }

}
