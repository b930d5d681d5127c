/*
 * Stand-in for the FlexNet licensing client API (com.flexnet.*), which no registry serves.
 * It plays a licence server that always refuses: no licence is ever granted, no trial is
 * loaded, and every request to a server fails.
 */
package com.flexnet.lm.net;

import com.flexnet.lm.FlxException;

import javax.net.ssl.SSLSocketFactory;

public class Comm
{
    private final String address;

    private Comm(String address)
    {
        this.address = address;
    }

    public static Comm getHttpInstance(String address)
    {
        return new Comm(address);
    }

    public static Comm getHttpInstance(String address, String proxyAddress, int proxyPort, String proxyUsername, String proxyPassword)
    {
        return new Comm(address);
    }

    public void setSSLSocketFactory(SSLSocketFactory factory)
    {
    }

    public byte[] sendBinaryMessage(byte[] message) throws FlxException
    {
        throw new FlxException("The licence server " + address + " refused the request");
    }
}
