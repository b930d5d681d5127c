/*
 * Holds the addressing and payload of one agent exchange: two InetAddresses, a console request id,
 * an int request type and a Vector of requests. The copy constructor duplicates these with a
 * shallow Vector clone, and addRequest creates the Vector on first use. toString prints either a
 * fixed ping/pong marker or a multi-line dump ending with each AgentRequest's object id, value and
 * exception.
 */
package com.meldevo.m11.ds.services.protocol;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Contains information for the agent to access information from the console.
 */
public class AgentTransport implements Serializable
{
    private InetAddress theSourceAddress;
    private InetAddress theDestinationAddress;
    private String theConsoleRequestID;
    private int theRequestType;
    private Vector theRequests;

    /**
     * Empty constructor.
     */
    public AgentTransport()
    {
    }

    /**
     * Copy constructor
     * @param transport The original object (use null to create a new, empty object)
     */
    public AgentTransport( AgentTransport transport )
    {
        // With a null argument nothing is copied, so references stay null and the request type
        // stays 0.
        if ( transport != null )
        {
            theSourceAddress = transport.getSourceAddress();
            theDestinationAddress = transport.getDestinationAddress();
            theConsoleRequestID = transport.getConsoleRequestID();
            theRequestType = transport.getRequestType();
            //Create a shallow clone of the Vector
            if ( transport.getRequestList() != null )
            {
                // The copy gets its own Vector, so adding or removing requests on either object
                // leaves the other's list unchanged, yet both share the same AgentRequest objects.
                // A null source list stays null here.
                theRequests = (Vector)transport.getRequestList().clone();
            }
        }
    }

    public InetAddress getSourceAddress()
    {
        return theSourceAddress;
    }

    public void setSourceAddress( InetAddress anAddress )
    {
        theSourceAddress = anAddress;
    }

    public InetAddress getDestinationAddress()
    {
        return theDestinationAddress;
    }

    public void setDestinationAddress( InetAddress anAddress )
    {
        theDestinationAddress = anAddress;
    }

    public String getConsoleRequestID()
    {
        return theConsoleRequestID;
    }

    public void setConsoleRequestID( String aConsoleRequestID )
    {
        theConsoleRequestID = aConsoleRequestID;
    }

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
        // Returns the stored Vector itself, so a caller's changes alter this transport; it is null
        // until setRequestList or addRequest supplies one.
        return theRequests;
    }

    public void setRequestList( Vector aRequestList )
    {
        // Keeps the caller's reference; passing null clears the list until addRequest creates a
        // new one.
        theRequests = aRequestList;
    }

    public void addRequest( AgentRequest aRequest )
    {
        // Lazy creation lets an object from the empty constructor, or after setRequestList(null),
        // accept requests.
        if ( theRequests == null )
        {
            theRequests = new Vector();
        }
        theRequests.add( aRequest );

    }

    public String toString()
    {
        StringBuffer tmpBuffer = new StringBuffer( "Source Address = " );
        // Ping and pong types return a fixed marker before any field is read, so addresses and
        // requests never appear for them.
        if ( theRequestType == RequestType.kPing )
        {
            return "Ping...";
        }
        else if ( theRequestType == RequestType.kPong )
        {
            return "...Pong";
        }

        if ( theSourceAddress != null )
        {
            tmpBuffer.append( theSourceAddress );
        }
        else
        {
            tmpBuffer.append( "[null value]" );
        }

        tmpBuffer.append( "\nDestination Address = " );

        if ( theDestinationAddress != null )
        {
            tmpBuffer.append( theDestinationAddress );
        }
        else
        {
            tmpBuffer.append( "[null value]" );
        }
        // String concatenation prints a null ID as "null".
        tmpBuffer.append( "\nConsole Request ID =" + theConsoleRequestID );
        tmpBuffer.append( "\nThere are " );
        // A null list is reported as 0 requests rather than throwing.
        if ( theRequests != null )
        {
            tmpBuffer.append( theRequests.size() );
        }
        else
        {
            tmpBuffer.append( "0" );
        }

        tmpBuffer.append( " requests" );
        tmpBuffer.append( "\n***Request Details: \n***" );

        // Without a Vector, the output stops after the details header.
        if ( theRequests == null )
        {
            return tmpBuffer.toString();
        }

        AgentRequest tmpRequest;
        Enumeration tmpEnum = theRequests.elements();
        while ( tmpEnum.hasMoreElements() )
        {
            Object tmpObject = tmpEnum.nextElement();
            // Elements that are not AgentRequest are skipped here, though the count printed above
            // includes them; e.g. three elements, one of them a String, print "There are 3
            // requests" and two detail lines.
            if ( tmpObject instanceof AgentRequest )
            {
                tmpRequest = (AgentRequest)tmpObject;

                tmpBuffer.append( "  OID: " + tmpRequest.getObjectId() );
                tmpBuffer.append( "  VALUE: " + tmpRequest.getValue() );
                tmpBuffer.append( "  EXCEPTION: " + tmpRequest.getException() );
                tmpBuffer.append( "\n" );
            }

        }
        return tmpBuffer.toString();
    }
}
