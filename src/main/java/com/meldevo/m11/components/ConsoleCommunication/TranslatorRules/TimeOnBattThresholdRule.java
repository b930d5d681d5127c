package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.powersource.battery.TimeOnBatteryThreshold;

/**
 *  Translates the TimeOnBatteryThreshold value from its string form.
 */

public class TimeOnBattThresholdRule implements ITranslatorRule {

    /**
     *  Constructor for the TimeOnBattThresholdRule object
     */
    public TimeOnBattThresholdRule() {
    }

    /**
     *  Translates a numeric string into the TimeOnBatteryThreshold Integer value.
     *
     * @param anOid The ObjectId of the value.
     * @param aString The string to translate; fractions are truncated.
     * @return The threshold as an Integer.
     * @exception InvalidObjectIdException The ObjectId is not TimeOnBatteryThreshold.
     * @exception InvalidValueException The string is not a number.
     */
    @Override
    public Object
    getJavaType
    (
        ObjectId anOid,
        String   aString
    )
    throws InvalidObjectIdException, InvalidValueException {


        Object   result = null;

        if (!anOid.equals(TimeOnBatteryThreshold.kOid)) {
            throw new InvalidObjectIdException();
        }
        else {
            try {
                // The value is parsed as a float so that decimal input is accepted, for example
                // "90.7" becomes 90; the fraction is dropped, toward zero.
                Float f = new Float (aString);

                result = new Integer(f.intValue());

            }
            catch (NumberFormatException e) {
                throw new InvalidValueException (e);
            }
        }
        return result;
    }

    /**
     *  Not supported; always throws InvalidObjectIdException.
     *
     * @param anOid The ObjectId of the value.
     * @param anObject The value to translate.
     * @return Never returns.
     * @exception InvalidObjectIdException Always.
     */
    @Override
    public String
    getString
    (
        ObjectId anOid,
        Object   anObject
    )
    throws InvalidObjectIdException {
        // Only the string-to-value direction is supported.
        throw new InvalidObjectIdException();
    }
}
