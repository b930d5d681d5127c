package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.InvalidValueException;

/**
 * Interface for the value convertor which converts back-and-forth between
 * device and component data representations (formats). There is also a
 * separate interface for value formatter - IFormatter - which does all the
 * locale work.
 * In the simplest (most likely) case, converter just verifies that component
 * and device representations are the same. This is used then when no
 * conversion is necessary. The extra work of having to pass through the
 * converter can be avoided by simply setting this converter to null.
 */
public interface IConverter
{
    /**
     * Convert a value from component format to device's format
     *
     * @param value Input value in component's format
     * @return Object Returned value in device's format
     *
     * @throws InvalidValueException Input value is invalid for component (does
     * not match component's representation)
     */
    public Object convertToDeviceFormat(Object value)
            throws InvalidValueException;


    /**
     * Convert a value from device format to value in component's format
     *
     * @param usageData Device data
     * @return Object Usage data converted to component format
     *
     * @throws InvalidValueException Something got wrong - either device manager
     * returned invalid value or there is a bug in conversion routines
     */
    public Object convertToComponentFormat(IUsageData usageData)
            throws InvalidValueException;
}
