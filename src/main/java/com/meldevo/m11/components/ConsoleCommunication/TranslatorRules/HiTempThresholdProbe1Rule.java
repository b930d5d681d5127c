/*
 * Converts the console text for probe 1's high temperature threshold into a Float, keeping any
 * fractional part, and refuses formatting back to text. Any other OID throws
 * InvalidObjectIdException.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe1;

public class HiTempThresholdProbe1Rule implements ITranslatorRule {

    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException {
        Object retVal = null;

        if (!oid.equals(HiTempThresholdProbe1.kOid)) {
            throw new InvalidObjectIdException();
        } else {
            // Non-numeric text throws NumberFormatException rather than a translator exception.
            retVal = new Float(value);
        }

        return retVal;
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {
        throw new InvalidObjectIdException();
    }

}
