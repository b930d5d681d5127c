package com.meldevo.m11.components.stdpowersource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A specialized object for setting the turn-off time of a power source.
 * This object has an IP address field. This will hold the IP address of the NMC (server)
 * responsible for the powersource, so that the value can be forwarded to that NMC.
 *
 */
public class SinglePSSetValue
{
    private static final Logger logger = LogManager.getLogger( SinglePSSetValue.class );
    private String ipAddress;
    private String turnOffTime;
  
    /**
     * Creates a new instance of SinglePSSetValue
     */
    public SinglePSSetValue( Object pTurnOffTime, String pIpAddress)
    {
        setTurnOffTime(pTurnOffTime.toString());
        // A missing IP address throws IllegalArgumentException to the caller.
        setIpAddress(pIpAddress);
        getIpAddress();
    }

    private void setTurnOffTime( String value )
    {
        // A null value leaves the field unset, which means getTurnOffTime returns null.
        if ( value != null )
        {
            turnOffTime = value;
        }
    }

    private void setIpAddress( String value ) throws IllegalArgumentException
    {
        if ( value == null || value.isEmpty() )
        {
            IllegalArgumentException e = new IllegalArgumentException( "IP Address must be specified." );
            logger.error(e);
            throw e;
        }
        ipAddress = value;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public String getTurnOffTime()
    {
        return turnOffTime;
    }
}
