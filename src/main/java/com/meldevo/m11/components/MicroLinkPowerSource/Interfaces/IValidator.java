package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

/**
 * Final validation step. It runs only after a value has passed the allowed values range check, so
 * an implementation need not repeat that check. Returning false rejects the value.
 */
public interface IValidator
{
    /**
     * Validate the value by PS and a given model or data object. Gets called after the value
     * has been checked against allowed values range (if any)
     *
     * @param rangeCheckedValue Value to validate
     *
     * @return boolean Returned status of value validation; true means that validation was
     * successful, false means that it was not
     *
     */
    public boolean validateValue(Object rangeCheckedValue);

}
