package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.UnsupportedLocaleException;

import java.util.Locale;

/**
 * Formatter variant whose format() takes extra per-call parameters alongside the value and locale.
 * Callers pass these to shape how a device value is rendered.
 */
public interface IDeviceSourceFormatter extends IFormatter
{
    /**
     * formatterParams holds extra formatting arguments whose meaning is up to each implementation.
     * An unsupported locale is reported through UnsupportedLocaleException, not by falling back to
     * another locale.
     */
    public String format(Object value, Locale locale, Object[] formatterParams)
            throws FormatterException, UnsupportedLocaleException;
}
