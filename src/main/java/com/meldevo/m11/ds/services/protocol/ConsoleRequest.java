/*
 * Carries a request type, an ordered list of AgentRequest objects and a console connection id of
 * the form "host:port". The host address and the port are parsed from that id each time they are
 * asked for.
 */
package com.meldevo.m11.ds.services.protocol;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Contains information for the agent to access information from the console.
 */
public class ConsoleRequest implements Serializable
{
    private int theRequestType;
    /**
     * Starts empty and addRequest appends in call order. getRequestList returns this same Vector,
     * so a caller's changes alter this request.
     */
    private Vector theRequests = new Vector();
    private String theConsoleConnectionId;

    public int getRequestType()
    {
        return theRequestType;
    }

    public void setRequestType( int aRequestType )
    {
        theRequestType = aRequestType;
    }

    public Vector getRequestList()
    {
        return theRequests;
    }

    public void addRequest( AgentRequest aRequest )
    {
        theRequests.add( aRequest );
    }

    public void setConsoleId( String aConsoleId )
    {
        theConsoleConnectionId = aConsoleId;
    }

    public String getConsoleId()
    {
        return theConsoleConnectionId;
    }

    public InetAddress getConsoleAddress()
    {
        InetAddress returnAddress = null;

        try
        {
            returnAddress = InetAddress.getByName( theConsoleConnectionId.substring( 0, theConsoleConnectionId.indexOf( ":" ) ) );
        }
        catch ( UnknownHostException e )
        {
        }
        return returnAddress;
    }

    public int getConsolePort()
    {
        int returnPort = 0;

        // The port is the text after the first colon. With no colon, indexOf gives -1 and the
        // whole id is parsed. Text that is not a number returns 0.
        String port = theConsoleConnectionId.substring( theConsoleConnectionId.indexOf( ":" ) + 1 );

        try
        {
            returnPort = Integer.parseInt( port );
        }
        catch ( NumberFormatException e )
        {
        }

        return returnPort;
    }

    public String toString()
    {
        // Only the type and the connection id are shown; the request list is left out.
        StringBuffer tmpBuffer = new StringBuffer( "Request Type = " + theRequestType );

        tmpBuffer.append( "\nConsoleConnectionID = " + theConsoleConnectionId );

        return tmpBuffer.toString();
    }
}
