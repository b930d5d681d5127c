package com.meldevo.m11.ds.services.protocol;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * The Class AgentRequest.
 */
public class AgentRequest implements Serializable {

    /** The the request type. */
    private int theRequestType;

    /** The the oid. */
    private ObjectId theOID;

    /** The the value. */
    private Object theValue;

    /** The the exception. */
    private Exception theException;

    /** The the request uid. */
    private String theRequestUID;

    /** The theDestinationAddress */
    private InetAddress theDestinationAddress;

    /**
     * Constructor.
     */
    public AgentRequest(AgentRequest copy) {
        // A null copy leaves every field at its default: type 0 and all references null.
        if (copy != null) {
            theRequestType = copy.getRequestType();
            theOID = copy.getObjectId();
            // The value, exception and address are shared with the copy, not duplicated.
            theValue = copy.getValue();
            theException = copy.getException();
            theRequestUID = copy.getRequestUID();
            theDestinationAddress = copy.getDestinationAddress();
        }
    }

    /**
     * Constructor.
     */
    public AgentRequest() {
    }

    /**
     * Gets the the request type.
     * 
     * @return the the request type
     */
    public int getRequestType() {
        return theRequestType;
    }

    /**
     * Sets the the request type.
     * 
     * @param aRequestType
     *            the new the request type
     */
    public void setRequestType(int aRequestType) {
        theRequestType = aRequestType;
    }

    /**
     * Gets the the oid.
     * 
     * @return the the oid
     */
    public ObjectId getObjectId() {
        return theOID;
    }

    /**
     * Sets the the oid.
     * 
     * @param aOid
     *            the new the oid
     */
    public void setObjectId(ObjectId aOid) {
        theOID = aOid;
    }

    /**
     * Gets the the value.
     * 
     * @return the the value
     */
    public Object getValue() {
        return theValue;
    }

    /**
     * Sets the the value.
     * 
     * @param aValue
     *            the new the value
     */
    public void setValue(Object aValue) {
        theValue = aValue;
    }

    /**
     * Gets the the exception.
     * 
     * @return the the exception
     */
    public Exception getException() {
        return theException;
    }

    /**
     * Sets the the exception.
     * 
     * @param aException
     *            the new the exception
     */
    public void setException(Exception aException) {
        theException = aException;
    }

    /**
     * Gets the the request uid.
     * 
     * @return the the request uid
     */
    public String getRequestUID() {
        return theRequestUID;
    }

    /**
     * Sets the the request uid.
     * 
     * @param aRequestUID
     *            the new the request uid
     */
    public void setRequestUID(String aRequestUID) {
        theRequestUID = aRequestUID;
    }
    
    /**
     * Gets the target agent.
     * 
     * @return the target agent
     */
    public InetAddress getDestinationAddress() {
        return theDestinationAddress;
    }

    /**
     * Sets the target agent.
     * 
     * @param aDestinationAddress
     *            the new target agent
     */
    public void setDestinationAddress(InetAddress aDestinationAddress) {
        theDestinationAddress = aDestinationAddress;
    }
    
    /**
     * The hash is derived from toString so it agrees with equals; it is the sum of the signed
     * bytes of that text, so it can be negative.
     */
    public int hashCode() {
        int aReturnValue = 0;
        byte[] aBytes = this.toString().getBytes();
        for (int i = 0; i < aBytes.length; i++) {
            aReturnValue += aBytes[i];
        }
        return aReturnValue;
    }

    /**
     * Equality compares toString output, which omits the destination address, so requests that
     * differ only in destination are equal.
     */
    public boolean equals(Object aObjectCompared) {
        boolean aReturnValue = false;
        if (aObjectCompared instanceof AgentRequest) {
            if (
                (((AgentRequest)aObjectCompared).toString()).equals(this.toString())) {
                aReturnValue = true;
            }
        } 
        return aReturnValue;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Any change to the fields printed here changes both equals and hashCode.
        StringBuffer aBuffer = new StringBuffer("Request Type = " + theRequestType);
        aBuffer.append("\nUID = " + theRequestUID);
        aBuffer.append("\nOid = " + theOID);
        aBuffer.append("\nValue = " + theValue);
        aBuffer.append("\nException = " + theException);
        return aBuffer.toString();
    }
}
