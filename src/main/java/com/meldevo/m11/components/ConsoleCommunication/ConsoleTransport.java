package com.meldevo.m11.components.ConsoleCommunication;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.GeneralSecurityException;
import com.meldevo.m11.ds.services.protocol.RequestTimeoutException;
import com.meldevo.m11.util.Base64;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds one console message: a header (server, type, id, count) plus a list of per-OID requests,
 * optionally followed by a security string.
 */
public class ConsoleTransport implements Serializable
{
	private static final String kDataDelimiter = "&";

	private static final String kSecurityDelimiter = "|";

	private InetAddress theSourceAddress;

	private int theSourcePort;

	private InetAddress theDestinationAddress;

	private int theRequestType;

	private String theConsoleRequestID;

	private Vector theRequests;

	private boolean theIsSecuredFlag;

	private String theSecurityString;

	private String theConsoleDataString;

	/**
	 * Copies a transport; a null argument leaves every field at its default and the request list
	 * null.
	 */
	public ConsoleTransport ( ConsoleTransport theConsoleRequest )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if ( theConsoleRequest != null )
		{
			theSourceAddress = theConsoleRequest.getSourceAddress ();
			theSourcePort = theConsoleRequest.getSourcePort ();
			theDestinationAddress = theConsoleRequest.getDestinationAddress ();
			theRequestType = theConsoleRequest.getRequestType ();
			// a copied request of type 13 becomes type 2
			if ( theRequestType == 13 )
			{
				theRequestType = 2;
			}
			theConsoleRequestID = theConsoleRequest.getConsoleRequestID ();
			if ( theConsoleRequest.getRequestList () != null )
			{
				// The list is cloned, so adding or removing requests here does not affect the
				// source, but the AgentRequest objects themselves are shared.
				theRequests = (Vector) theConsoleRequest.getRequestList ().clone ();
			}
			theIsSecuredFlag = theConsoleRequest.isSecured ();
			theSecurityString = theConsoleRequest.getSecurityString ();
		}
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Builds a transport by parsing a protocol string; the request list starts empty rather than
	 * null.
	 */
	public ConsoleTransport ( String theRequestString ) throws InvalidValueException
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		theRequests = new Vector ();
		parseRequest ( theRequestString );
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Leaves the request list null; addRequest or getDataString cope with that.
	 */
	public ConsoleTransport ()
	{
		if (M11Debug.Invocations) M11Debug.enter(this);
		if (M11Debug.Invocations) M11Debug.exit(this);
	}

	/**
	 * Gets the sourceAddress attribute of the ConsoleTransport object
	 *
	 * @return The sourceAddress value
	 */
	public InetAddress getSourceAddress ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theSourceAddress;
	}

	/**
	 * Sets the sourceAddress attribute of the ConsoleTransport object
	 *
	 * @param sourceAddress
	 *            The sourceAddress attribute of the ConsoleTransport object.
	 */
	public void setSourceAddress ( InetAddress sourceAddress )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		theSourceAddress = sourceAddress;
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Gets the sourcePort attribute of the ConsoleTransport object
	 *
	 * @return The sourcePort value
	 */
	public int getSourcePort ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theSourcePort;
	}

	/**
	 * Sets the sourcePort attribute of the ConsoleTransport object
	 *
	 * @param sourcePort
	 *            The sourcePort attribute of the ConsoleTransport object.
	 */
	public void setSourcePort ( int sourcePort )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		theSourcePort = sourcePort;
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Gets the destinationAddress attribute of the ConsoleTransport object
	 *
	 * @return The destinationAddress value
	 */
	public InetAddress getDestinationAddress ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theDestinationAddress;
	}

	/**
	 * Sets the destinationAddress attribute of the ConsoleTransport object
	 *
	 * @param destinationAddress
	 *            The destinationAddress attribute of the ConsoleTransport object.
	 */
	public void setDestinationAddress ( InetAddress destinationAddress )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		theDestinationAddress = destinationAddress;
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Gets the requestType attribute of the ConsoleTransport object
	 *
	 * @return The requestType value
	 */
	public int getRequestType ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theRequestType;
	}

	/**
	 * Sets the requestType attribute of the ConsoleTransport object
	 *
	 * @param requestType
	 *            The requestType attribute of the ConsoleTransport object.
	 */
	public void setRequestType ( int requestType )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		theRequestType = requestType;
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Gets the consoleRequestID attribute of the ConsoleTransport object
	 *
	 * @return The consoleRequestID value
	 */
	public String getConsoleRequestID ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theConsoleRequestID;
	}

	/**
	 * Sets the consoleRequestID attribute of the ConsoleTransport object
	 *
	 * @param consoleRequestID
	 *            The consoleRequestID attribute of the ConsoleTransport object.
	 */
	public void setConsoleRequestID ( String consoleRequestID )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		theConsoleRequestID = consoleRequestID;
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Gets the requestList attribute of the ConsoleTransport object
	 *
	 * @return The requestList value
	 */
	public Vector getRequestList ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theRequests;
	}

	/**
	 * Sets the requestList attribute of the ConsoleTransport object
	 *
	 * @param requests
	 *            The requestList attribute of the ConsoleTransport object.
	 */
	public void setRequestList ( Vector requests )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		theRequests = requests;
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Adds a request to the request list, creating the list if needed
	 *
	 * @param request
	 *            The request to be added
	 */
	public void addRequest ( AgentRequest request )
	{
		if ( theRequests == null )
		{
			theRequests = new Vector ();
		}
		theRequests.add ( request );
	}

	/**
	 * Gets the secured attribute of the ConsoleTransport object
	 *
	 * @return The secured value
	 */
	public boolean isSecured ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theIsSecuredFlag;
	}

	/**
	 * Sets the secured attribute of the ConsoleTransport object
	 *
	 * @param secured
	 *            The secured attribute of the ConsoleTransport object.
	 */
	public void setSecured ( boolean secured )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		theIsSecuredFlag = secured;
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Gets the securityString attribute of the ConsoleTransport object
	 *
	 * @return The securityString value
	 */
	public String getSecurityString ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theSecurityString;
	}

	/**
	 * Sets the securityString attribute of the ConsoleTransport object
	 *
	 * @param securityString
	 *            The securityString attribute of the ConsoleTransport object.
	 */
	public void setSecurityString ( String securityString )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		theSecurityString = securityString;
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Builds the data string, followed by the security string when secured
	 *
	 * @return The complete protocol string
	 */
	public String getProtocolString ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		// Format is data, then "|" and the security string only when secured; parseRequest splits
		// on that same "|".
		StringBuffer theDataString = new StringBuffer (getDataString ());
		if ( theIsSecuredFlag )
		{
			// If secured but no security string was set, this appends "|null".
			theDataString.append ( kSecurityDelimiter + theSecurityString );
		}
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theDataString.toString ();
	}

	public String getConsoleDataString ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theConsoleDataString;
	}


	/**
	 * Builds the name=value data string for this transport and its requests
	 *
	 * @return The data string
	 */
	public String getDataString ()
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		// server=203.0.113.10&type=2&id=802 & count=2 & oid=<oid> & value=<value> & error=<error> ...
		StringBuffer theDataString = new StringBuffer ( "server=" );
		if ( theDestinationAddress != null )
		{
			theDataString.append ( theDestinationAddress.getHostAddress () );
		}
		theDataString.append ( "&type=" + theRequestType );
		theDataString.append ( "&id=" );
		if ( theConsoleRequestID != null )
		{
			theDataString.append ( theConsoleRequestID );
		}
		theDataString.append ( "&count=" );
		if ( theRequests != null )
		{
			theDataString.append ( theRequests.size () );
			Iterator theRequestIterator = theRequests.iterator();
			while ( theRequestIterator.hasNext () )
			{
				AgentRequest theRequest = (AgentRequest) theRequestIterator.next();
				// Each request always writes three pairs in the fixed order oid, value, error,
				// which parseRequest depends on.
				theDataString.append ( kDataDelimiter + "oid=" + theRequest.getObjectId ());
				theDataString.append ( kDataDelimiter + "value=");
				Object theObject = null;
				if ( theRequest.getValue() != null )
				{
					try
					{
						// type 13 values are sent as they are, without translation or encoding
						if (theRequest.getRequestType () == 13)
						{
							theDataString.append ( (String) theRequest.getValue() );
						}
						else
						{
							// a get's value is its argument (a log's range), not a value of the oid: it goes as it is
							String theStringValue = theRequestType == 1 ? theRequest.getValue().toString ()
								: ConsoleTranslator.translateToString (theRequest.getObjectId(),theRequest.getValue());
							// Non type 13 values are translated to text and Base64 encoded so "&",
							// "|" and "=" cannot appear in the value.
							theDataString.append (new String (Base64.encode(theStringValue.toString().getBytes()) ) );
						}
					}
					catch (InvalidValueException e)
					{
						// A failed translation leaves the value empty and is reported through the
						// error code written just below.
						theRequest.setException (e);
					}
				}
				theDataString.append ( kDataDelimiter + "error=");
				theDataString.append ( formatException (theRequest.getException ()));
			}
		}
		else
		{
			theDataString.append ( "0" );
		}
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theDataString.toString ();
	}

	public String toString()
	{
		StringBuffer theBuffer = new StringBuffer ("Source Address = ");
		if ( theSourceAddress != null )
		{
			theBuffer.append ( theSourceAddress );
		}
		else
		{
			theBuffer.append ("[null value]");
		}
		theBuffer.append ("\nSource Port = " + theSourcePort );
		theBuffer.append ("\nDestination Address = ");
		if ( theDestinationAddress != null )
		{
			theBuffer.append ( theDestinationAddress );
		}
		else
		{
			theBuffer.append ("[null value]");
		}
		theBuffer.append ( "\nConsole Request ID =" + theConsoleRequestID);
		theBuffer.append ( "\nThere are " + (theRequests != null ? theRequests.size() : 0) + " requests");
		theBuffer.append ( "\nRequest OIDs:");
		if ( theRequests != null )
		{
			Enumeration theRequestEnum = theRequests.elements();
			while ( theRequestEnum.hasMoreElements () )
			{
				Object theTempObject = theRequestEnum.nextElement();
				if ( theTempObject instanceof AgentRequest )
				{
					AgentRequest theTempRequest = (AgentRequest) theTempObject;
					theBuffer.append ( " "+ theTempRequest.getObjectId () );
				}
			}
		}
		if ( theIsSecuredFlag )
		{
			theBuffer.append ( "\nThis is a secured request");
			theBuffer.append ( "\nSecurity String: " + theSecurityString);
		}
		else
		{
			theBuffer.append ( "\nThis is not a secured request");
		}
		return theBuffer.toString ();
	}

	/**
	 * Splits off an optional security part on "|", then reads "&" separated name=value pairs; more
	 * than one "|" throws InvalidValueException.
	 */
	private void parseRequest ( String theRequestString ) throws InvalidValueException
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		// StringTokenizer skips empty tokens, so a string ending in "|" counts as one token and is
		// read as unsecured.
		StringTokenizer theTokenizer = new StringTokenizer ( theRequestString.toString (), kSecurityDelimiter );
		String theToken1 = null;
		String theToken2 = null;
		if ( theTokenizer.countTokens () == 1 )
		{
			//there is no security flag
			theToken1 = theTokenizer.nextToken();
		}
		else if ( theTokenizer.countTokens () == 2 )
		{
			//there are 2 tokens.  The second one should be the security flag
			theToken1 = theTokenizer.nextToken ();
			theToken2 = theTokenizer.nextToken();
			theIsSecuredFlag = true;
			if ( theToken2 != null )
			{
				theSecurityString = theToken2;
			}
		}
		else
		{
			//bad format
			throw new InvalidValueException();
		}
		theConsoleDataString = theToken1;
		StringTokenizer theDataTokenizer = new StringTokenizer ( theConsoleDataString, kDataDelimiter );
		// Counted but not used below.
		int thePairCount = theDataTokenizer.countTokens ();

		//each pair is name=value; an oid pair is followed by its value and error pairs
		while ( theDataTokenizer.hasMoreTokens () )
		{
			String theNameValuePair = theDataTokenizer.nextToken();
			StringTokenizer theNameValueTokenizer = new StringTokenizer ( theNameValuePair , "=" );
			String theName = null;
			String theValue = null;
			// Pairs with an empty value, such as "id=", give one token and are skipped, so the
			// field keeps its earlier value.
			if ( theNameValueTokenizer.countTokens () == 2 )
			{
				theName = theNameValueTokenizer.nextToken ();
				theValue = theNameValueTokenizer.nextToken ();

				if ( theName.equals ( "server" ) )
				{
					try
					{
						if ( theValue != null )
						{
							theDestinationAddress = InetAddress.getByName ( theValue );
						}
						else
						{
							System.out.println ("Null server");
						}
					}
					catch ( UnknownHostException e )
					{
						//an unresolvable server leaves the destination address unchanged
					}
				}
				else if ( theName.equals ( "type" ) )
				{
					// A non-numeric type throws NumberFormatException, which is not caught here.
					theRequestType = new Integer ( theValue ).intValue();
				}
				else if ( theName.equals ( "id" ) )
				{
					theConsoleRequestID = theValue;
				}
				else if ( theName.equals ( "oid" ) )
				{
					//the next pairs belong to this request
					AgentRequest theRequest = new AgentRequest ();
					// The request takes the type and server parsed so far, so type and server must
					// come before any oid pair.
					theRequest.setRequestType (theRequestType);
					theRequest.setObjectId (new ObjectId (theValue));
					theRequest.setDestinationAddress (theDestinationAddress);
					//the next pair holds the value
					String theValueString = theDataTokenizer.nextToken ();
					int theIndex = theValueString.indexOf ('=');
					String theDataType = theValueString.substring (0,theIndex);
					String theDataValue = theValueString.substring (theIndex+1,theValueString.length ());
					Object theValueObject = null;
					// An empty value, such as "value=", leaves the request value unset instead of
					// decoding it.
					if ( theDataType.equals ( "value" ) && theDataValue != null  && ! theDataValue.equals ( "" ))
					{
						try
						{
							// Reverses the Base64 step in getDataString; as there, type 13
							// values are taken as they are.
							if ( theRequest.getRequestType () == 13 )
								theRequest.setValue( theDataValue );
							else
							{
							String theString = new String (Base64.decode ( theDataValue.toCharArray()));
							theRequest.setValue( ConsoleTranslator.translateToJavaType(theRequest.getObjectId (), theString ) );
							}
						}
						catch (InvalidValueException e)
						{
							theRequest.setException (e);
						}
					}
					String theErrorString = theDataTokenizer.nextToken ();
					StringTokenizer theErrorTokenizer = new StringTokenizer ( theErrorString, "=" );
					String theErrorDataType = null;
					Integer theErrorCode = null;
					if ( theErrorTokenizer.countTokens () == 2 )
					{
						theErrorDataType = theErrorTokenizer.nextToken ();
						// A non-numeric error code throws NumberFormatException.
						theErrorCode = new Integer ( theErrorTokenizer.nextToken () );
						if ( theErrorDataType.equals ( "error" ) && theErrorCode.intValue () != 0 )
						{
							// Code 0 keeps an exception set while reading the value.
							theRequest.setException (formatError (theErrorCode));
						}
					}
					addRequest ( theRequest );
				}
			}
			else if ( theNameValueTokenizer.countTokens () == 1 )
			{
				theName = theNameValueTokenizer.nextToken();
			}
		}
		if (M11Debug.Invocations) M11Debug.exit (this);
	}

	/**
	 * Maps a wire error code to an exception: 0 gives null, 1 InvalidObjectIdException, 2
	 * InvalidValueException, 3 RequestTimeoutException, 4 GeneralSecurityException, anything else
	 * a plain Exception.
	 */
	private Exception formatError ( Integer theErrorCode )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		Exception theException = null;
		if ( theErrorCode.intValue () != 0 )
		{
			if ( theErrorCode.intValue () == 1 )
			{
				//invalid objectID
				theException = new InvalidObjectIdException ();
			}
			else if ( theErrorCode.intValue () == 2 )
			{
				//invalid value
				theException = new InvalidValueException ();
			}
			else if ( theErrorCode.intValue () == 2 )
			{
				//invalid value
				theException = new InvalidValueException ();
			}
			else if ( theErrorCode.intValue () == 4 )
			{
				//general security exception
				theException = new GeneralSecurityException();
			}
			else if ( theErrorCode.intValue () == 3 )
			{
				//time out
				theException = new RequestTimeoutException ();
			}
			else
			{
				//general exception
				theException = new Exception ();
			}
		}
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theException;
	}

	/**
	 * Reverse of formatError: null gives 0 and any unlisted exception gives 5, which formatError
	 * turns back into a plain Exception.
	 */
	private int formatException ( Exception theException )
	{
		if (M11Debug.Invocations) M11Debug.enter (this);
		int theErrorCode = 0;
		if ( theException != null )
		{
			// Order of the instanceof checks matters if these exception types are subclasses of
			// one another; the first match wins.
			if ( theException instanceof InvalidObjectIdException )
			{
				//invalid objectID
				theErrorCode = 1;
			}
			else if (  theException instanceof InvalidValueException )
			{
				//invalid value
				theErrorCode = 2;
			}
			else if (  theException instanceof GeneralSecurityException )
			{
				//security exception
				theErrorCode = 4;
			}
			else if ( theException instanceof RequestTimeoutException )
			{
				//time out
				theErrorCode = 3;
			}
			else
			{
				//general exception
				theErrorCode = 5;
			}
		}
		if (M11Debug.Invocations) M11Debug.exit (this);
		return theErrorCode;
	}
}
