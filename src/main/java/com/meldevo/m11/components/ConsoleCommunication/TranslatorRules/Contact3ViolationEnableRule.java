/*
 * Converts the console string for contact 3's violation-enable setting into a Boolean, and refuses
 * formatting back to text. getJavaType accepts only ContactViolationEnable3.kOid and throws
 * InvalidObjectIdException for any other OID.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.ds.environment.contacts.ContactViolationEnable3;

public class Contact3ViolationEnableRule implements ITranslatorRule {

    public Object getJavaType(ObjectId oid, String value) throws InvalidObjectIdException {
        Object retVal = null;

        if (!oid.equals(ContactViolationEnable3.kOid)) {
            throw new InvalidObjectIdException();
        } else {
            // Only "true", ignoring case, gives TRUE; any other text, including null, gives FALSE.
            retVal = new Boolean(value);
        }

        return retVal;
    }

    public String getString(ObjectId oid, Object value) throws InvalidObjectIdException {
        throw new InvalidObjectIdException();
    }

}
