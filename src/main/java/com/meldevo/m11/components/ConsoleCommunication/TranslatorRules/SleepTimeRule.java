package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.powersource.configuration.SleepTime;

/**
 *  Translates the SleepTime value from its string form.
 */

public class SleepTimeRule implements ITranslatorRule {

    /**
     *  Constructor for the SleepTimeRule object
     */
    public SleepTimeRule() {
    }

    /**
     *  Translates a string into the SleepTime Integer value.
     *
     * @param anOid The ObjectId of the value.
     * @param aString The string to translate.
     * @return The sleep time as an Integer.
     * @exception InvalidObjectIdException The ObjectId is not SleepTime.
     * @exception InvalidValueException The string is not an integer.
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

        if (!anOid.equals(SleepTime.kOid)) {
            throw new InvalidObjectIdException();
        }
        else {
            try {
                // Only whole numbers are accepted; "1.5" or an empty string becomes
                // InvalidValueException.
                result = new Integer(aString);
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
        // This rule converts only from console strings; the reverse direction always throws.
        throw new InvalidObjectIdException();
    }
}
