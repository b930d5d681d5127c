/*
 * Serializable value object holding a username, MD5 password string and server version fixed at
 * construction, plus an agent version and error string that can be set later.
 */
package com.meldevo.m11.ds.services.protocol;

import java.io.Serializable;

/**
 * This class is used for opening & authentication between the console and ds.
 */
public class HandshakePacket implements Serializable
{
    private String theUsername;
    private String thePasswordMD5;
    private String theServerVersion;
    /**
     * Not set by the constructor, so it stays null until setAgentVersion is called.
     */
    private String theAgentVersion;
    private String theErrorString;

    public HandshakePacket(String aUsername, String aPasswordMD5, String aServerVersion)
    {
        theUsername = aUsername;
        thePasswordMD5 = aPasswordMD5;
        theServerVersion = aServerVersion;
        // Null here means no error; setErrorString is the only way to fill it.
        theErrorString = null;
    }

    public String getUsername()
    {
        return theUsername;
    }

    public String getPasswordMD5()
    {
        return thePasswordMD5;
    }

    public String getServerVersion()
    {
        return theServerVersion;
    }

    public String getErrorString()
    {
        return theErrorString;
    }

    public void setErrorString(String aStringParam)
    {
        theErrorString = aStringParam;
    }

    public String getAgentVersion()
    {
        return theAgentVersion;
    }

    public void setAgentVersion(String aStringParam)
    {
        theAgentVersion = aStringParam;
    }

    /**
     * The error string is left out of this text.
     */
    public String toString()
    {
        StringBuffer tmpBuffer = new StringBuffer("Handshake");
        tmpBuffer.append("\nUsername = " + theUsername);
        // A present password prints as eight asterisks; a null one prints as "null", so logs show
        // whether it was supplied without exposing it.
        tmpBuffer.append("\nPasswordMD5 = " + (thePasswordMD5 == null ? null : "********"));
        tmpBuffer.append("\nServerVersion = " + theServerVersion);
        tmpBuffer.append("\nAgentVersion = " + theAgentVersion);

        return tmpBuffer.toString();
    }
}
