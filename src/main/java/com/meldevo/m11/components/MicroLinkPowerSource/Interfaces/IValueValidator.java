package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import java.util.Vector;

/**
 * Validator that can also publish its accepted values. A null from getAllowedValues() means this
 * validator puts no restriction on the value.
 */
public interface IValueValidator extends IValidator
{
    /**
     * Establish acceptable values
     * Null return indicates that value is not restricted by this interface
     *
     * @return Vector Return un-restricted or restricted values in vector with
     * elements of type Object
     *
     * @pre none
     * @post NA
     */
    public Vector getAllowedValues();

}
