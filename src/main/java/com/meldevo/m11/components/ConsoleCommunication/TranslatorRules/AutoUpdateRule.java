/*
 * Converts console strings for the two auto-update settings into Java values, and refuses the
 * reverse direction. The OID picks the conversion: the enabled flag becomes a Boolean and the
 * update interval an Integer.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.services.AutoUpdate.AutoUpdateEnabled;
import com.meldevo.m11.ds.services.AutoUpdate.UpdateInterval;

public class AutoUpdateRule implements ITranslatorRule {

    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException, InvalidValueException {
        Object retVal = null;

        if (oid.equals(AutoUpdateEnabled.kOid)) {
            // Only "true" in any letter case yields TRUE; any other text, including "1" or "yes",
            // yields FALSE rather than an error.
            retVal = new Boolean(value);

        } else if (oid.equals(UpdateInterval.kOid)) {

            try {
                retVal = new Integer(value);
            } catch (NumberFormatException e) {
                // Text such as "abc" or "15 " fails integer parsing and is rethrown as
                // InvalidValueException.
                throw new InvalidValueException(e);
            }

        } else {
            throw new InvalidObjectIdException();
        }

        return retVal;
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {
        throw new InvalidObjectIdException();
    }

}
