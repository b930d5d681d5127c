/*
 * Converts the console text for the battery's low runtime threshold into an Integer, and refuses
 * formatting back to text. Any other OID throws InvalidObjectIdException.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold;

public class LowRuntimeThresholdRule implements ITranslatorRule {

    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException {
        Object retVal = null;

        if (!oid.equals(LowRuntimeThreshold.kOid)) {
            throw new InvalidObjectIdException();
        } else {
            // Decimal text such as "5.5" is rejected here, unlike in the humidity rules, and
            // throws NumberFormatException.
            retVal = new Integer(value);
        }

        return retVal;
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {
        throw new InvalidObjectIdException();
    }

}
