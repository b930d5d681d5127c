/*
 * Formats a Vector of Locale objects as console text for the country-codes OID, and refuses
 * parsing. Each locale becomes its country code and display name separated by a semicolon, with a
 * comma after every entry.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.rms.CountryCodes;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class CountryCodeRule implements ITranslatorRule {

    private static final String kFieldDelimiter = ";";
    private static final String kGroupDelimiter = ",";

    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException {
        throw new InvalidObjectIdException();
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {

        if ( !oid.equals( CountryCodes.kOid ) ) {
            throw new InvalidObjectIdException();
        }

        StringBuffer aBuffer = new StringBuffer();

        // Every element must be a Locale, or the cast throws ClassCastException; an empty Vector
        // returns an empty string.
        Vector data = (Vector) value;
        Enumeration e = data.elements();

        while ( e.hasMoreElements() ) {
            Locale l = (Locale) e.nextElement();

            // Under an English default locale, Locale.US adds "US;United States,", since
            // getDisplayCountry uses the default locale; the result therefore ends with a trailing
            // comma.
            aBuffer = aBuffer.append( l.getCountry() ).append( kFieldDelimiter ).append( l.getDisplayCountry() ).append( kGroupDelimiter );
        }

        return aBuffer.toString();
    }
}
