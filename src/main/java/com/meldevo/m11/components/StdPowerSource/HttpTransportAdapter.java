package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.debug.DEBUG;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Parses power source pages into name-to-value tables, reusing one fixed 8192-char buffer per page
 * type across calls.
 */
public class HttpTransportAdapter implements ITransportAdapter
{
    /**
     * The address and port of the machine we're connecting to
     */
    private InetAddress theHost;

    private int theHttpPort;

    private static final String kHttpProtocolId = "http";

    /**
     * Pages are read into at most this many chars; anything past it is not parsed.
     */
    private static final int kMaxBufferSize = 8192;

    /**
     * Buffers are never cleared, so chars left from a longer earlier page remain after a shorter
     * read.
     */
    private char[] theRawHttpStatusBuffer = new char[kMaxBufferSize];

    private char[] theRawHttpConfigBuffer = new char[kMaxBufferSize];

    private char[] theRawHttpControlBuffer = new char[kMaxBufferSize];
    /**
     * Method getHttpStatusPage
     *
     */
    protected char[] getHttpStatusPage()
    {
        return theRawHttpStatusBuffer;
    }
    /**
     * Method getHttpConfigPage
     *
     */
    protected char[] getHttpConfigPage()
    {
        return theRawHttpConfigBuffer;
    }
    /**
     * Method getHttpControlPage
     *
     */
    protected char[] getHttpControlPage()
    {
        return theRawHttpControlBuffer;
    }
    /**
     * Constructor
     *
     * @param host
     * @param port
     */
    public HttpTransportAdapter(InetAddress host, Integer port)
    {
        theHost = host;
        // Throws if port is null.
        theHttpPort = port.intValue();
    }
    /**
     * Method setHostAddress
     * @param anAddress set the host address
     */
    public void setHostAddress(InetAddress anAddress)
    {
        theHost = anAddress;
    }
    /**
     * @return host address
     */
    public InetAddress getHostAddress()
    {
        return theHost;
    }
    /**
     * @param port set the port
     */
    public void setHostPort(Integer port)
    {
        theHttpPort = port.intValue();
    }
    /**
     * Method getHostPort
     *
     */
    public int getHostPort()
    {
        return theHttpPort;
    }
    /**
     * @return hashtable of data object Ids -> value (as strings)
     * @exception TransportCommException if there is communication error
     */
    public Hashtable getDataSet(byte[] aHtml) throws TransportCommException
    {
        Hashtable retValue = null;
        if (theHost != null)
		{
            try
            {
                ByteArrayInputStream byis = new ByteArrayInputStream(aHtml);
                BufferedReader br = new BufferedReader(new InputStreamReader(byis) );
                // A read of zero or fewer chars, including an empty array, counts as a
                // communication failure.
                int charsRead = br.read (theRawHttpStatusBuffer, 0, kMaxBufferSize);
                if (charsRead <= 0)
                {
                    throw new TransportCommException("Could not read information from power source");
                }
                BufferedReader theBufferedReader = new BufferedReader(new CharArrayReader(theRawHttpStatusBuffer, 0, charsRead));
                retValue = NameValueHtmlPageParser.parse(theBufferedReader);
                // Stores the raw buffer itself, not a copy, so the next call overwrites the stored
                // value.
                retValue.put("mastatus",theRawHttpStatusBuffer);
            }
            catch (MalformedURLException e)
            {
                DEBUG.Log("StdPowerSource", "Malformed URL: "
                               + e);
            }
            catch (IOException ioe)
            {
                DEBUG.Trace("IO Exception " + ioe.toString());
                DEBUG.Log("StdPowerSource", "IOException: " + ioe);
            }
            // An IOException leaves retValue null, so this check then throws NullPointerException.
            // A "PT" key in the status page is treated as a failure.
            if (retValue.containsKey("PT"))
                throw new TransportCommException();
        }
        else
            throw new TransportCommException();
        return retValue;
    }
    /**
     * @return hashtable of data object Ids -> value (as strings)
     * @exception TransportCommException if there is communication error
     */
    public Hashtable getControlSet() throws TransportCommException
    {
        Hashtable retValue = null;
        DEBUG.Trace("Entering HttpTransportAdapter.getControlSet()");
        if (theHost != null)
        {
            try {
                // Fetches the control page over the network, unlike the other getters, which parse
                // bytes supplied by the caller.
                URL poll = new URL(kHttpProtocolId, theHost.getHostAddress(), theHttpPort, "/macontrol.htm");
                DEBUG.Trace("HttpTransportAdapter.getControlSet() polling at <" + poll.toString() + ">");
                InputStream is = poll.openStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is) );
                int charsIn = 0;
                int n;
                while (charsIn < kMaxBufferSize
                       && (n = br.read (theRawHttpControlBuffer, charsIn, kMaxBufferSize - charsIn)) > 0)
                    charsIn += n;
                is.close();
                DEBUG.Trace("HttpTransportAdapter.getControlSet() read http page");
                if (charsIn <= 0)
                    throw new TransportCommException("Could not read information from power source");
                BufferedReader theBufferedReader = new BufferedReader(new CharArrayReader(theRawHttpControlBuffer, 0, charsIn));
                DEBUG.Trace("HttpTransportAdapter.getControlSet() about to parse page");
                retValue = NameValueHtmlPageParser.parse(theBufferedReader);
            }
            catch (MalformedURLException e)
            {
                DEBUG.Log("StdPowerSource", "Malformed URL: "
                               + e);
            }
            catch (IOException ioe)
            {
                DEBUG.Trace("IO Exception " + ioe.toString());
                DEBUG.Log("StdPowerSource", "IOException: " + ioe);
                throw new TransportCommException("Could not read information from power source");
            }
            DEBUG.Trace("Leaving HttpTransportAdapter.getControlSet()");
        }
        else
        {
            DEBUG.Trace("HttpTransportAdapter.getControlSet() host is null");
            throw new TransportCommException();
        }
        // Returns null when the URL was malformed, not an exception.
        return retValue;
    }
    /**
     * @return hashtable of config Ids -> value (as strings)
     * @exception TransportCommException if there is communication error
     */
    public Hashtable getConfigurationSet(byte[] aHtml) throws TransportCommException
    {
        Hashtable retValue = null;
        if (theHost != null)
        {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(aHtml);
                BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                int charsRead = br.read (theRawHttpConfigBuffer, 0, kMaxBufferSize);
                if (charsRead <= 0)
                    throw new TransportCommException("Could not read information from power source");
                BufferedReader theBufferedReader = new BufferedReader(new CharArrayReader(theRawHttpConfigBuffer, 0, charsRead));
                retValue = ConfigHtmlPageParser.parse(theBufferedReader);
            }
            catch (MalformedURLException e)
            {
                DEBUG.Log("StdPowerSource", "Malformed URL: "
                               + e);
            }
            catch (IOException ioe)
            {
                DEBUG.Trace("IO Exception " + ioe.toString());
                DEBUG.Log("StdPowerSource", "IOException: " + ioe);
            }
            // Opposite sense to getDataSet: the config page must contain a "PT" key or the read is
            // treated as failed.
            if (!retValue.containsKey("PT"))
                throw new TransportCommException();
        }
        else
            throw new TransportCommException();
        return retValue;
    }
    /**
     * @param dataSet hashtable of data object Ids -> value (as strings) to write out
     * @exception TransportCommException if there is communication error
     */
    public void setDataSet(Hashtable dataSet) throws TransportCommException
    {
        // This is a read-only adapter.  Can never really write data to the power source.
    }
    /**
     * @param name the things to change. Must exactly match
     *  href's in the modification page
     * @param value an object to be converted to a string and set.
     * @exception TransportCommException if there is a communication error.
     */
    public void setControlData(String name, Object value)
        throws TransportCommException, SecurityException
    {
    }
}
