package com.meldevo.m11.components.stdpowersource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A specialized object for setting shutdown delay value of power source.
 * This object has an IP address field. This will hold the IP address of the NMC (server)
 * responsible for the powersource, so that the value can be forwarded to that NMC.
 *
 */
public class SinglePSShutdownDelayValue
{
    private static final Logger logger = LogManager.getLogger( SinglePSShutdownDelayValue.class );
    private String ipAddress;
    private String shutdownDelay;
  
    /**
     * Creates a new instance of SinglePSShutdownDelayValue
     */
    public SinglePSShutdownDelayValue( Object pShutdownDelay, String pIpAddress)
    {
        setShutdownDelay(pShutdownDelay.toString());
        setIpAddress(pIpAddress);
        getIpAddress();
    }

    private void setShutdownDelay( String value )
    {
        // A null value leaves shutdownDelay unset, so the getter returns null.
        if ( value != null )
        {
            shutdownDelay = value;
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

    public String getShutdownDelay()
    {
        return shutdownDelay;
    }
}
