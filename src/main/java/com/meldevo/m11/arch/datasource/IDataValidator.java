package com.meldevo.m11.arch.datasource;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;

/**
 * This interface represents an object which is able to check the data associated
 * with an ObjectId to ensure that it is consistent with its derivation.
 */

public interface IDataValidator
{
    /**
     * Returns an enumeration of all objects which are validated by this object.
     *
     * @return EnumerationForm.iterator
     */

    public Enumeration getValidatedOids();

    /**
     * Validate the value for the given object
     *
     * @return boolean true if valid
     */
    public boolean validate(ObjectId aId, Object aValue);
};
