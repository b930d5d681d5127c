/*
 * Converts the console text for probe 2's low humidity threshold into an Integer, and refuses
 * formatting back to text. Only LowHumidityThresholdProbe2.kOid is accepted.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe2;

public class LowHumidityThresholdProbe2Rule implements ITranslatorRule {

    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException {
        Object retVal = null;

        if (!oid.equals(LowHumidityThresholdProbe2.kOid)) {
            throw new InvalidObjectIdException();
        } else {
            // Parsing as Float first accepts decimal text, and intValue then truncates toward
            // zero, so "20.7" becomes 20; non-numeric text throws NumberFormatException.
            Float temp = new Float(value);
            retVal = new Integer(temp.intValue());
        }

        return retVal;
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {
        throw new InvalidObjectIdException();
    }

}
