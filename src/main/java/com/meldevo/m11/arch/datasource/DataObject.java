package com.meldevo.m11.arch.datasource;

/**
 * DataObject is a concrete data storage object.  It is associated with a
 * subclass of DataObjectInfo so that the infomation about the object can be
 * manipulated.
 */
public class DataObject
{
    /**
     * Constructor for DataObject class.
     */
    public DataObject()
    {
    }

    /**
     * getValue
     */
    public void getValue()
    {
        // Returns nothing and does not read theDataValue.
        return;
    }

    /**
     * setValue
     */
    public void setValue(Object inValue)
    {
        // The given value is not stored.
        return;
    }

    private Object theDataValue;
}
