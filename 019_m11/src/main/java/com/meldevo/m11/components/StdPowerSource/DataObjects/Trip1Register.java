package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * 
 * Class that represents value defined for TRIP1 register.
 * 
 * 
 */
public class Trip1Register
{
    /**
     * Value defined for the TRIP1 register.
     */
    public static final int kEuFanFailure = 1;
}
