package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

/**
 * Defines the interface that the value validators have to support
 */
public interface IValidator {

    /**
     * Returns true when the value is acceptable; the contract defines no exception for a bad
     * value.
     */
    public boolean validateValue(Object value);

}
