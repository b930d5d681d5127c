package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * 
 * Class that represents the values of the UPS communication status property.
 * 
 * 
 */

public class UpsCommStatus
{
	/** Constants definitions. */
    public static final String kCommNotEstablished = "0";
    /**
     * isCommEstablished compares the status with this constant ignoring case; any other value,
     * including kCommNotEstablished, means no link.
     */
    public static final String kCommEstablished = "1";
   
}
