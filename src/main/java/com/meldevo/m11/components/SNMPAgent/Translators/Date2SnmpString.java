package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.ITranslationMethod;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.snmp4j.smi.OctetString;

/**
 * This ITranslationMethod is being used for the type of a Date which is
 * represented as an DisplayString (aka. OctetString) in the SNMP MIB.
 *
 */

public class Date2SnmpString implements ITranslationMethod {
    public static Date2SnmpString translator = new Date2SnmpString(null);
    
    private Object theDefault = null;
    
    /**
     * Constructor that takes the value returned when no translation is possible
     */
    public Date2SnmpString(Object aDefault) {
        theDefault = aDefault;
    }
    
    /**
     * Formats a Date as a US short date, for example 3/7/21. On a mismatch or an exception the
     * constructor's default is returned, which is null for the shared instance.
     */
    public Object translate(Object aValue, Class fromType, Class toType) {

        Object theResult = theDefault;

        // A null value throws inside the try and so yields the default rather than an exception.
        try {
            if ((fromType == Date.class) && (toType == OctetString.class)
                    && (aValue.getClass() == Date.class)) {
                // Retrieve an instance of DateFormat
                DateFormat format = java.text.DateFormat
                        .getDateInstance(DateFormat.SHORT, Locale.US);
                Date aDate = (Date)aValue;
                theResult = new OctetString(format.format(aDate));
            }
        } catch (Exception e) {

        }

        return theResult;
    }
}
