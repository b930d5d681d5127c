/*
 * Empty common superclass for the converters in this package; it declares no members.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

public class BaseConverter {
}
