package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

/**
 *  UpsFeatureMaskRule is responsible for transforming the Ups Features mask block. It provides a simple
 *  method of getting the Ups Features mask.
 */

public class UpsFeatureMaskRule implements ITranslatorRule {

    /**
     *  UpsFeatureMaskRule constructor. Constructs and empty UpsFeatureMaskRule object
     */
    public UpsFeatureMaskRule() {
    }

    /**
     *  Not implemented. Throws InvalidObjectIdException
     *
     * @param anOid The ObjectId of the value.
     * @param aString The string to translate.
     * @return Never returns.
     * @exception InvalidObjectIdException Always.
     * @exception InvalidValueException Never thrown.
     */
    @Override
    public Object
    getJavaType
    (
        ObjectId anOid,
        String aString
    )
    throws InvalidObjectIdException, InvalidValueException {
        // Only the value-to-string direction is supported for the feature mask.
        throw new InvalidObjectIdException();
    }

    /**
     *  Returns a string for a given java object
     *
     * @param anOid The ObjectId of the object to lookup.
     * @param anObject The object itself.
     * @return The String value of the object being looked up.
     * @exception InvalidObjectIdException The ObjectId is not UPSFeatureMask.
     */
    @Override
    public String
    getString
    (
        ObjectId anOid,
        Object   anObject
    )
    throws InvalidObjectIdException {

        String   result = null;

        if (anOid.equals(UPSFeatureMask.kOid)) {
            // A null object is written as "0", the same string as a mask with no bits set.
            if (null != anObject) {
                try {
                    UPSFeatureData upsfeaturedata = (UPSFeatureData) anObject;
                    result = new Integer(upsfeaturedata.getFeatureMask()).toString();
                }
                catch (Exception e) {
                    // leave result null when the object is not UPSFeatureData
                }
            }
            else {
                result = new Integer(0).toString();
            }
        }
        else {
            throw new InvalidObjectIdException();
        }
        return result;
    }
}
