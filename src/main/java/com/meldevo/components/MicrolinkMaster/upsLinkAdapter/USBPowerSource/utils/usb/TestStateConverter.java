/*
 * Translates test state values read from the device into component values by handing them to a
 * ValueConverter built from two fixed lists. Values headed for the device pass through untouched.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.usb;

import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.USBPowerSource.utils.BaseConverter;
import com.meldevo.m11.components.USBPowerSource.utils.ValueConverter;
import com.meldevo.m11.arch.InvalidValueException;

/**
 *  This converter maps test state values between the USB format
 *  and the M11 architecture.
 *
 */
public class TestStateConverter extends BaseConverter implements IConverter
{
    /**
     * The two lists are the same length. Read by position, each m11 entry is three above the usb
     * entry beside it, from usb 1 with m11 4 up to usb 6 with m11 9.
     */
    private static final Integer[] cGetValues_m11 = 
            new Integer[]{4,5,6,7,8,9};
    
    private static final Integer[] cGetValues_usb =
            new Integer[]{1,2,3,4,5,6};
    
    private ValueConverter theGetValueConverter = new ValueConverter( cGetValues_m11, cGetValues_usb);
    
    @Override
    public Object convertToDeviceFormat( Object obj ) throws InvalidValueException
    {
        // The object is returned as given, so no mapping is applied toward the device.
        return obj;
    }

    @Override
    public Object convertToComponentFormat( Object obj ) throws InvalidValueException
    {
        // The lookup goes to the converter built from the two lists above, so changing either list
        // changes this result.
        return theGetValueConverter.convertToComponentFormat( obj );
    }
}
