package com.meldevo.m11.ds.services.protocol;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The Class AgentTransport.
 */
public class AgentTransport implements Serializable {

	/** The the source address. */
	private InetAddress theSourceAddress;

	/** The the destination address. */
	private InetAddress theDestinationAddress;

	/** The the console request id. */
	private String theConsoleRequestID;

	/** The the request type. */
	private int theRequestType;

	/** The the requests. */
	private Vector theRequests;

	/**
	 * Constructor.
	 * 
	 */
	public AgentTransport(AgentTransport copy) {
		if (copy != null) {
			theSourceAddress = copy.getSourceAddress();
			theDestinationAddress = copy.getDestinationAddress();
			theConsoleRequestID = copy.getConsoleRequestID();
			theRequestType = copy.getRequestType();
			// Only the vector is cloned; its AgentRequest elements are shared with the copy. A
			// null request list stays null.
			if (copy.getRequestList() != null) {
				theRequests = (Vector)copy.getRequestList().clone();
			}

		}

	}

	public AgentTransport() {
	}

	/**
	 * Gets the the source address.
	 * 
	 * @return the the source address
	 */
	public InetAddress getSourceAddress() {
		return theSourceAddress;
	}

	/**
	 * Modifies the the source address.
	 * 
	 * @param aSourceAddress
	 */
	public void setSourceAddress(InetAddress aSourceAddress) {
		theSourceAddress = aSourceAddress;
	}

	/**
	 * Gets the the destination address.
	 * 
	 * @return the the destination address
	 */
	public InetAddress getDestinationAddress() {
		return theDestinationAddress;
	}

	/**
	 * Modifies the the destination address.
	 * 
	 * @param aDestinationAddress
	 */
	public void setDestinationAddress(InetAddress aDestinationAddress) {
		theDestinationAddress = aDestinationAddress;
	}

	/**
	 * Gets the the console request id.
	 * 
	 * @return the the console request id
	 */
	public String getConsoleRequestID() {
		return theConsoleRequestID;
	}

	/**
	 * Modifies the the console request id.
	 * 
	 * @param aConsoleRequestID
	 */
	public void setConsoleRequestID(String aConsoleRequestID) {
		theConsoleRequestID = aConsoleRequestID;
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
	 * Gets the the request list.
	 * 
	 * @return the the request list
	 */
	public Vector getRequestList() { 
		return theRequests;
	}

	/**
	 * Sets the the request list.
	 * 
	 * @param aRequestList
	 */
	public void setRequestList(Vector aRequestList) {
		theRequests = aRequestList;
	}

	/**
	 * Add the given single request to the request list (set)
	 * 
	 * @param aRequest
	 */
	public void addRequest(AgentRequest aRequest) {
		if (theRequests == null) {
			theRequests = new Vector();
		}
		
		// Duplicates are kept; the vector does not enforce set semantics.
		theRequests.add(aRequest);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer aBuffer = new StringBuffer("Source Address = ");
		// request types 11 and 12 are ping and pong
		if (theRequestType == 11) {
			return "Ping...";
		} else if (theRequestType == 12) {
			return "...Pong";
		}
		if (theSourceAddress != null) {
			aBuffer.append(theSourceAddress);
		} else {
			aBuffer.append("[null value]");
		}
		aBuffer.append("\nDestination Address = ");
		if (theDestinationAddress != null) {
			aBuffer.append(theDestinationAddress);
		} else {
			aBuffer.append("[null value]");
		}
		aBuffer.append("\nConsole Request ID =" + theConsoleRequestID);
		aBuffer.append("\nThere are ");
		//If there is no request for the transport		
		if(theRequests != null) {	
			aBuffer.append(theRequests.size());
		} else {
			aBuffer.append("0");
		}
		aBuffer.append(" requests");
		//Iterate through all the requests
		if (theRequests != null) {
			aBuffer.append("\n***Request Details: \n***");
			Enumeration aRequests = theRequests.elements();
			while (aRequests.hasMoreElements()) {
				Object aObject = aRequests.nextElement();
				// Elements that are not AgentRequest are counted in the size above but are not
				// listed.
				if (aObject instanceof AgentRequest) {
					AgentRequest aTransport = (AgentRequest) aObject;
					aBuffer.append("  OID: " + aTransport.getObjectId());
					aBuffer.append("  VALUE: " + aTransport.getValue());
					aBuffer.append("  EXCEPTION: " + aTransport.getException());
					aBuffer.append("\n");
				}
			}
		}
		return aBuffer.toString();
	}
}
