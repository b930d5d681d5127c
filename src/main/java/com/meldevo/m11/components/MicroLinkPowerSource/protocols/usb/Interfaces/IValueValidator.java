package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

/**
 * Validator for ranges with a fixed set of values, such as states and meters, which can list every
 * allowed value.
 */
public interface IValueValidator extends IValidator {

    /**
     Get the allowed values for this <code>Configuration</code> range.
     This works only for states and meters, since they have to be pre-defined.
     @returns an Object[] with all the possible values in the range.
     */
    public Object[] getAllowedValues();
}
