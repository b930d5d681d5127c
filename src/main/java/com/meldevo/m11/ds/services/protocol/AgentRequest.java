/*
 * Holds the fields of one request (type, object id, value, exception, UID and destination address)
 * as a serializable bean. Equality and hashing are both derived from the toString text. That text
 * includes the type, UID, object id, value and exception, but not the destination address.
 */
package com.meldevo.m11.ds.services.protocol;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Contains information for a single request
 */
public class AgentRequest implements Serializable
{
    private int theRequestType;
    private ObjectId theOID;
    private Object theValue;
    private Exception theException;
    private String theRequestUID;
    private InetAddress theDestinationAddress;

    /**
     * Empty constructor
     */
    public AgentRequest()
    {
    }

    /**
     * Copy constructor
     * @param request The original AgentRequest (use null to create a new empty object)
     */
    public AgentRequest( AgentRequest request )
    {
        // A null argument leaves every field at its default, 0 or null. Otherwise the fields are
        // assigned by reference, so the copy shares the ObjectId, value and exception objects with
        // the original.
        if ( request != null )
        {
            theRequestType = request.getRequestType();
            theOID = request.getObjectId();
            theValue = request.getValue();
            theException = request.getException();
            theRequestUID = request.getRequestUID();
            theDestinationAddress = request.getDestinationAddress();
        }
    }

    public int getRequestType()
    {
        return theRequestType;
    }

    public void setRequestType( int aRequestType )
    {
        theRequestType = aRequestType;
    }

    public ObjectId getObjectId()
    {
        return theOID;
    }

    public void setObjectId( ObjectId anOID )
    {
        theOID = anOID;
    }

    public Object getValue()
    {
        return theValue;
    }

    public void setValue( Object aValue )
    {
        theValue = aValue;
    }

    public Exception getException()
    {
        return theException;
    }

    public void setException( Exception anException )
    {
        theException = anException;
    }

    public String getRequestUID()
    {
        return theRequestUID;
    }

    public void setRequestUID( String aRequestUID )
    {
        theRequestUID = aRequestUID;
    }

    public InetAddress getDestinationAddress()
    {
        return theDestinationAddress;
    }

    public void setDestinationAddress( InetAddress aDestinationAddress )
    {
        theDestinationAddress = aDestinationAddress;
    }

    /**
     * Hash code consistent with equals(), based on the toString() text.
     */
    public int hashCode()
    {
        //Sum of the bytes of the toString() text
        byte[] stringAsBytes = toString().getBytes();

        // Sums the signed bytes of the text in the platform default charset. For example, the text
        // "ab" gives 97 + 98 = 195, and non-ASCII bytes add negative values. Equal strings give
        // equal sums, which keeps this consistent with equals.
        int sum = 0;
        for ( int i = 0; i < stringAsBytes.length; i++ )
        {
            sum += stringAsBytes[i];
        }

        return sum;
    }

    public boolean equals( Object anObject )
    {
        boolean isEqual = false;

        if ( anObject instanceof AgentRequest )
        {
            Object tmpObject = anObject;

            // Compares the whole toString text, so two requests that differ only in destination
            // address are equal.
            if ( tmpObject.toString().equals( toString() ) )
            {
                isEqual = true;
            }
        }

        return isEqual;
    }

    public String toString()
    {
        // Fields are joined by string concatenation, so a null field appears as "null" and an
        // object field shows its own toString.
        StringBuffer tmpBuffer = new StringBuffer( "Request Type = " + theRequestType );
        tmpBuffer.append( "\nUID = " + theRequestUID );
        tmpBuffer.append( "\nOid = " + theOID );
        tmpBuffer.append( "\nValue = " + theValue );
        tmpBuffer.append( "\nException = " + theException );

        return tmpBuffer.toString();
    }
}
