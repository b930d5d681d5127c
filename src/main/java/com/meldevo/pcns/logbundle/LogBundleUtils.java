package com.meldevo.pcns.logbundle;

/**
 * The log bundle service the Spring context hands out as "logBundleUtils"; its callers use no
 * member of it yet.
 */
public class LogBundleUtils
{
}
