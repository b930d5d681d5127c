/*
 * Refuses translation in both directions: getJavaType and getString throw InvalidObjectIdException
 * for every OID and value, so no value ever passes through this rule.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;

public class DelayBeforeExecutingRule implements ITranslatorRule {
    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException, InvalidValueException {
        throw new InvalidObjectIdException();
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {
        throw new InvalidObjectIdException();
    }
}
