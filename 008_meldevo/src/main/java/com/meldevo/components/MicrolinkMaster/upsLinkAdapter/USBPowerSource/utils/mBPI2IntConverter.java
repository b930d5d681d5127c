package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils;

import com.meldevo.m11.components.USBPowerSource.Interfaces.IConverter;
import com.meldevo.m11.arch.InvalidValueException;

/**
 *  This component converts a two-character buffer (high character first)
 *  returned from a command into an int, and an int into a float.
 *
 */
public class mBPI2IntConverter extends BaseConverter implements IConverter
{
    /**
     * Reads a two-char buffer as high char then low char and returns the int sum, so {0x01,0x2C}
     * gives 300; a char above 0xFF is not masked and spills into the upper byte.
     */
    @Override
    public Object convertToDeviceFormat( Object obj ) throws InvalidValueException
    {
        // A non-char[] argument throws ClassCastException and a buffer shorter than two throws
        // ArrayIndexOutOfBoundsException; neither becomes InvalidValueException.
        char[] buffer = (char[])obj;
        Integer low =(int)buffer[1];
        Integer hi = (int)buffer[0];

        return low + hi*0x100;
    }

    @Override
    public Object convertToComponentFormat( Object obj ) throws InvalidValueException
    {
        // Unboxes the Integer from convertToDeviceFormat, so a null argument throws
        // NullPointerException before the float cast.
        return ((float)((Integer)obj));
    }
}
