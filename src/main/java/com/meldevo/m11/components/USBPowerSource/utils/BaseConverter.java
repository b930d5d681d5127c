package com.meldevo.m11.components.USBPowerSource.utils;

/**
 * Optimal class for handling the "null" translation. 
 * This class exists to help users of the IConverter class know that if they wish to correct and
 * issue where the DT passes in a unnecessary array of values they should simply extend this class.
 */
public class BaseConverter
{
}
