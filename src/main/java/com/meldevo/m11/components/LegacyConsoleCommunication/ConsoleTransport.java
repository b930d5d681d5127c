/*
 * Converts a console request between its object form and the text line exchanged with the console.
 * A transport is filled either through the setters and addRequest, after which getDataString and
 * getProtocolString render it, or from a received line by the String constructor, which hands the
 * line to parseRequest. The line is a run of name=value fields joined by '&' (server, type, id,
 * count, then oid, value and error for each request), optionally followed by '|' security ID '|'
 * security string. formatException and formatError turn each request's exception into a numeric
 * code and back, so request errors survive the round trip.
 */
package com.meldevo.m11.components.LegacyConsoleCommunication;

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
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds and parses the console protocol string, including the optional
 * security fields.
 */
public class ConsoleTransport implements Serializable
{
    /**
     * Separates the name=value fields inside the data string; parseRequest splits on it, so a
     * field value holding '&' would be cut into separate fields.
     */
    private static final String kDataDelimiter = "&";

    /**
     * Separates the data string from the security ID and security string; a received line must
     * split into either one or three parts on it.
     */
    private static final String kSecurityDelimiter = "|";

    private InetAddress     theSourceAddress;

    private int             theSourcePort;

    private InetAddress     theDestinationAddress;

    /**
     * While parsing, each AgentRequest is given this type, and that type then decides whether its
     * value is Base64 decoded or kept as it is.
     */
    private int             theRequestType;

    private String          theConsoleRequestID;

    /**
     * AgentRequest objects in order; stays null for a transport built by the no-argument
     * constructor until addRequest or setRequestList is called.
     */
    private Vector          theRequests;

    /**
     * When true, getProtocolString appends the security ID and string; parseRequest sets it when
     * the received line has three parts.
     */
    private boolean         theIsSecuredFlag;

    private String          theSecurityString;

    /**
     * The received line with any security part removed; only parseRequest sets it, so it stays
     * null for the other constructors and the copy constructor does not carry it.
     */
    private String          theConsoleDataString;

    private long            theSecurityID;

    /**
     * Copies every field except the console data string; a null source leaves all fields at their
     * defaults. Vector.clone is shallow, so both transports share the same AgentRequest objects.
     */
    public ConsoleTransport(ConsoleTransport source) // copy constructor
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        if (source != null)
        {
            theSourceAddress = source.getSourceAddress();
            theSourcePort = source.getSourcePort();
            theDestinationAddress = source.getDestinationAddress();
            theRequestType = source.getRequestType();
            // A source of request type 13 becomes type 2 in the copy; every other type is kept.
            if (theRequestType == 13)
                theRequestType = 2;
            theConsoleRequestID = source.getConsoleRequestID();
            // A null request list in the source stays null here.
            if (source.getRequestList() != null)
                theRequests = (Vector) source.getRequestList().clone();
            theIsSecuredFlag = source.isSecured();
            theSecurityString = source.getSecurityString();
            theSecurityID = source.getSecurityID();
        }
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    /**
     * The list is created before parsing, so a line with no oid fields still yields an empty list
     * rather than null. Throws InvalidValueException when the line has neither one nor three '|'
     * parts.
     */
    public ConsoleTransport(String in) throws InvalidValueException
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theRequests = new Vector();
        parseRequest(in);
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    /**
     * Leaves every field at its default, including a null request list, until the setters or
     * addRequest fill it.
     */
    public ConsoleTransport()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
    }

    public InetAddress getSourceAddress()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theSourceAddress;
    }

    public void setSourceAddress(InetAddress in)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theSourceAddress = in;
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public int getSourcePort()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theSourcePort;
    }

    public void setSourcePort(int in)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theSourcePort = in;
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public InetAddress getDestinationAddress()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theDestinationAddress;
    }

    public void setDestinationAddress(InetAddress in)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theDestinationAddress = in;
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public int getRequestType()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theRequestType;
    }

    public void setRequestType(int in)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theRequestType = in;
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public String getConsoleRequestID()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theConsoleRequestID;
    }

    public void setConsoleRequestID(String in)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theConsoleRequestID = in;
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public Vector getRequestList()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theRequests;
    }

    public void setRequestList(Vector in)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theRequests = in;
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    /**
     * Creates the list on first use, so requests can be added to a transport built by the
     * no-argument constructor.
     */
    public void addRequest(AgentRequest r)
    {
        if (theRequests == null)
        {
            theRequests = new Vector();
        }

        theRequests.add(r);
    }

    public boolean isSecured()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theIsSecuredFlag;
    }

    public void setSecured(boolean in)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theIsSecuredFlag = in;
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public String getSecurityString()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theSecurityString;
    }

    public void setSecurityString(String sec)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theSecurityString = sec;
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public long getSecurityID()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theSecurityID;
    }

    /**
     * Set the security ID for this request.
     * @param id the security ID for this request.
     */
    public void setSecurityID(long id)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        theSecurityID = id;
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    /**
     * Returns the data string plus, when secured, the security part: for security ID 42 and string
     * "sig", "...&error=0" becomes "...&error=0|42|sig", which parseRequest splits back into three
     * parts.
     */
    public String getProtocolString()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        StringBuffer out = new StringBuffer(getDataString());
    
        if (theIsSecuredFlag)
        {
            out.append(kSecurityDelimiter + theSecurityID);
            out.append(kSecurityDelimiter + theSecurityString);
        }
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
        
        return out.toString();
    }

    /**
     * Null unless the transport was built from a received line.
     */
    public String getConsoleDataString()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
        
        return theConsoleDataString;
    }

    public String getDataString()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        StringBuffer out = new StringBuffer("server=");
    
        // A null destination still writes "server=" with nothing after it; parseRequest then sees
        // a one-part field and leaves the address null.
        if (theDestinationAddress != null)
        {
            out.append(theDestinationAddress.getHostAddress());
        }
    
        out.append(kDataDelimiter + "type=" + theRequestType);
    
        if (theConsoleRequestID != null)
        {
            out.append(kDataDelimiter + "id=" + theConsoleRequestID);
        }
        else
        {
            // An empty id is written as "id=", which parseRequest reads back as a null id.
            out.append(kDataDelimiter + "id=");
        }
    
        if (theRequests != null)
        {
            out.append(kDataDelimiter + "count=" + theRequests.size());
    
            for (Enumeration i = theRequests.elements(); i.hasMoreElements();)
            {
                AgentRequest nextReq = (AgentRequest) i.nextElement();
                out.append(kDataDelimiter + "oid=" + nextReq.getObjectId());

                out.append(kDataDelimiter + "value=");

                // A null value writes an empty "value=" field, which parseRequest leaves unset on
                // the request.
                if (nextReq.getValue() != null)
                {
                    try
                    {
                        // type 13 values are sent as they are, others Base64 encoded
                        if (nextReq.getRequestType() == 13)
                        {
                            // A value that is not a String throws ClassCastException here, and the
                            // catch below records it on the request.
                            out.append((String) nextReq.getValue());
                        }
                        else
                        {
                            out.append(new String(Base64.encode(nextReq
                                    .getValue().toString().getBytes())));
                        }
                    }
                    catch (Exception e)
                    {
                        // Recording the failure on the request makes the error field written just
                        // below carry its code instead of 0, while the value field stays empty.
                        nextReq.setException(e);
                    }
                }

                // formatException gives 0 when the request has no exception, so every request ends
                // with an error field.
                out.append(kDataDelimiter + "error=");
                out.append(formatException(nextReq.getException()));
            }
        }
        else
        {
            // A null list is written as zero requests rather than skipped, so the count field is
            // always present.
            out.append(kDataDelimiter + "count=0");
        }
    
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
        
        return out.toString();
    }

    public String toString()
    {
        // Human-readable dump for logs; unlike getDataString it prints null addresses as "[null
        // value]" and lists only the object IDs of the requests.
        StringBuffer output = new StringBuffer("Source Address = ");
        if (theSourceAddress != null)
        {
            output.append(theSourceAddress);
        }
        else
        {
            output.append("[null value]");
        }

        output.append("\nSource Port = " + theSourcePort);
        output.append("\nDestination Address = ");

        if (theDestinationAddress != null)
        {
            output.append(theDestinationAddress);
        }
        else
        {
            output.append("[null value]");
        }

        output.append("\nConsole Request ID =" + theConsoleRequestID);

        // A null request list, as from the no-argument constructor with no request added, is
        // shown as zero requests.
        output.append("\nThere are " + (theRequests != null ? theRequests.size() : 0) + " requests");
        output.append("\nRequest OIDs:");
        for (Enumeration i = (theRequests != null ? theRequests : new Vector()).elements(); i.hasMoreElements(); )
        {
            Object o = i.nextElement();
            // Elements that are not AgentRequest are skipped rather than cast.
            if (o instanceof AgentRequest)
            {
              AgentRequest nextReq = (AgentRequest) o;
              output.append(" " + nextReq.getObjectId());
            }
        }

        if (theIsSecuredFlag)
        {
            output.append("\nThis is a secured request");
            output.append("\nSecurity ID: " + theSecurityID);
            output.append("\nSecurity String: " + theSecurityString);
        }
        else
        {
            output.append("\nThis is not a secured request");
        }

        return output.toString();
    }

    /**
     * Works in two passes: first it splits the line on '|' into the data string and the optional
     * security fields, then it splits the data string on '&' and each field on '='. Fields are
     * applied in order, so server and type must come before the oid fields that copy them into
     * each request. Fields with other names, such as count, are read but ignored; the request list
     * grows by one for each oid field.
     */
    private void parseRequest(String data) throws InvalidValueException
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        StringTokenizer st = new StringTokenizer(data.toString(),
                kSecurityDelimiter);
        String token = null;
        String name = null;
        String value = null;
        String value2 = null;
        int count = 0;

        // An empty line gives zero parts, and a line with two parts is also refused; both reach
        // the throw below.
        if (st.countTokens() == 1)
        {
            theConsoleDataString = st.nextToken();
        }
        else if (st.countTokens() == 3)// secure
        {
            theConsoleDataString = st.nextToken();
            String securityIDStr = st.nextToken();
            String securitySignStr = st.nextToken();
            theIsSecuredFlag = true;

            if (securityIDStr != null && securitySignStr != null)
            {
                // A security ID that is not a decimal long throws NumberFormatException, which
                // leaves the constructor unchecked.
                theSecurityID = new Long(securityIDStr).longValue();
                theSecurityString = securitySignStr;
            }
        }
        else
        {
            throw new InvalidValueException();
        }

        st = new StringTokenizer(theConsoleDataString, kDataDelimiter);
        count = st.countTokens();
        while (st.hasMoreTokens())
        {
            token = st.nextToken();

            // StringTokenizer drops empty pieces, so "id=" gives one token and falls to the
            // one-token branch, leaving that field unset; a field whose value holds another '='
            // gives three or more tokens and matches neither branch.
            StringTokenizer tempTok = new StringTokenizer(token, "=");
            name = null;
            value = null;
            value2 = null;

            if (tempTok.countTokens() == 2) // name-value pair
            {
                name = tempTok.nextToken();
                value = tempTok.nextToken();

                if (name.equals("server"))
                {
                    try
                    {
                        if (value != null)
                        {
                            // An unresolvable host leaves the destination as it was, null for a
                            // newly built transport.
                            theDestinationAddress = InetAddress.getByName(value);
                        }
                    }
                    catch (UnknownHostException e)
                    {
                        // Do nothing
                    }
                }
                else if (name.equals("type"))
                {
                    // A non-numeric type throws NumberFormatException out of the constructor.
                    theRequestType = new Integer(value).intValue();
                }
                else if (name.equals("id")) // console requestid
                {
                    theConsoleRequestID = value;
                }
                else if (name.equals("oid")) // oid, followed by value and error tokens
                {
                    // Each oid field consumes the next two fields as this request's value and
                    // error, so both must follow it; if the line ends early, nextToken throws
                    // NoSuchElementException.
                    AgentRequest req = new AgentRequest();
                    req.setRequestType(theRequestType);

                    req.setObjectId(new ObjectId(value));
                    req.setDestinationAddress(theDestinationAddress);

                    // get next token
                    token = st.nextToken();

                    // The value is split at the first '=' with indexOf rather than a tokenizer, so
                    // an empty value gives "" and a value containing '=' stays whole. A field with
                    // no '=' gives index -1, and substring then throws.
                    int index = token.indexOf('=');
                    name = token.substring(0, index);
                    value2 = token.substring(index + 1, token.length());

                    if (name.equals("value")) // get the value
                    {
                        // An empty value leaves the request's value unset.
                        if (value2 != null && !value2.equals(""))
                        {
                            try
                            {
                                // type 13 values arrive as they are, others Base64 encoded
                                if (req.getRequestType() == 13)
                                    req.setValue(value2);
                                else
                                    req.setValue(new String(Base64.decode(value2
                                        .toCharArray())));
                            }
                            catch (Exception e)
                            {
                                // A decode failure stays on the request unless the error field
                                // below carries a nonzero code.
                                req.setException(e);
                            }
                        }
                    }

                    // get next token
                    token = st.nextToken();
                    tempTok = new StringTokenizer(token, "=");

                    // A nonzero error code replaces any exception set while decoding the value;
                    // code 0 keeps it.
                    if (tempTok.countTokens() == 2) // err code
                    {
                        name = tempTok.nextToken();
                        // A non-numeric error code throws NumberFormatException out of the
                        // constructor.
                        Integer errorCode = new Integer(tempTok.nextToken());
                        if (name.equals("error") && errorCode.intValue() != 0)
                            req.setException(formatError(errorCode));
                    }

                    // The request is added even when its value or error marks it as failed.
                    addRequest(req);
                }
            }
            else if (tempTok.countTokens() == 1)
            {
                // The name is read and nothing is stored, so such a field has no effect.
                name = tempTok.nextToken();
            }
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    /**
     * format the exception from the error code if its there.
     * 
     * @param e
     *            errorcode the int error code
     * @return Exception the error
     */
    private Exception formatError(Integer e)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        // Inverse of formatException: code 0 returns null, codes 1 to 4 give the matching
        // exception types, and any other code, such as 5, gives a plain Exception, which
        // formatException maps back to 5.
        Exception exception = null;
        if (e.intValue() != 0)
        {
            if (e.intValue() == 1)
            {
                exception = new InvalidObjectIdException();
            }
            else if (e.intValue() == 2)
            {
                exception = new InvalidValueException();
            }
            else if (e.intValue() == 2)
            {
                exception = new InvalidValueException();
            }
            else if (e.intValue() == 4)
            {
                exception = new GeneralSecurityException();
            }
            else if (e.intValue() == 3)
            {
                exception = new RequestTimeoutException();
            }
            else
            // no specific type
            {
                exception = new Exception();
            }
        }
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
        
        return exception;
    }

    /**
     * format the exception to an error code.
     * 
     * @param e
     *            errorcode the exception thrown
     * @return int the error
     */
    private int formatException(Exception e)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        // Codes: 0 for no exception, 1 InvalidObjectIdException, 2 InvalidValueException, 3
        // RequestTimeoutException, 4 GeneralSecurityException, 5 anything else. The checks run in
        // this order, so an exception that is an instance of more than one of these types takes
        // the first matching code.
        int out = 0;
        if (e != null)
        {
            if (e instanceof InvalidObjectIdException)
            {
                out = 1;
            }
            else if (e instanceof InvalidValueException)
            {
                out = 2;
            }
            else if (e instanceof GeneralSecurityException)
            {
                out = 4;
            }
            else if (e instanceof RequestTimeoutException)
            {
                out = 3;
            }
            else
            {
                // no specific type
                out = 5;
            }
        }
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
        return out;
    }
}
