/*
 * Holds one object id with a new value, both fixed at construction and read back unchanged.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.ObjectId;

public class DataChange {

    private ObjectId theObjectId;
    private Object theValue;

    public DataChange(ObjectId i_oid, Object i_value)
    {
        theObjectId = i_oid;
        theValue = i_value;
    }

    public ObjectId getObjectId() {
        return theObjectId;
    }

    public Object getValue() {
        return theValue;
    }

}
