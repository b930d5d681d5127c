package com.meldevo.m11.arch.datasource;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Simple Validator class which can be used to set a system to 'accept' data
 */
public class DataValidatorAdapter implements IDataValidator
{
    public DataValidatorAdapter()
    {
    }

    public Enumeration
    getValidatedOids()
    {
        Vector theAllOids = new Vector();
        // An empty ObjectId is registered so that this validator matches every OID.
        theAllOids.addElement(new ObjectId(""));

        return theAllOids.elements();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.datasource.IDataValidator#validate(ObjectId, Object)
     */
    public boolean
    validate(ObjectId anObjectId, Object value)
    {
        // Accepts every value, so it never blocks a set.
        return true;
    }
}
