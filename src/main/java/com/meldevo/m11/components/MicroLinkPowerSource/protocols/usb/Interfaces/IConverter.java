package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.InvalidValueException;

/**
 * Defines the interface that the value converters have to support
 */
public interface IConverter {

    /**
     * Converts a value from the component format to the specific
     * RTS format. If the value doesn't pass the converter's
     * validation, then an InvalidValueException is thrown.
     */
    public abstract Object convertToDeviceFormat(Object value) throws InvalidValueException;

    /**
     * Converts a value from the HID format to the Component
     * format. If the value doesn't pass the converter's
     * validation, then an InvalidValueException is thrown.
     */
    public abstract Object convertToComponentFormat(Object value) throws InvalidValueException;

}
