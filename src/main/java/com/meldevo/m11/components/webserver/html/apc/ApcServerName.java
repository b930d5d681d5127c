package com.meldevo.m11.components.webserver.html.apc;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Class implements server name.

public class ApcServerName 
{
	/// ..........................................................................................................................................................
	/// Implementation variables
	/// ..........................................................................................................................................................
	private static final Logger logger = LogManager.getLogger(ApcServerName.class);
	
    /** Singleton instance. **/
    private static ApcServerName theInstance = null;
    
    /** Server Name. */
    private String serverName = null;

    /// ..........................................................................................................................................................
	/// Implementation methods
    /// ..........................................................................................................................................................      
    protected ApcServerName() 
    {
    	// The name is resolved once here, so a later change of host name or interfaces is not
    	// picked up.
    	initialize();
    }

    /**
     * Retrieves and returns the only instance of this class creating one if necessary.
     *
     * @return the single instance of this class.
     */
    public static synchronized ApcServerName getInstance() 
    {
        // Synchronized, so concurrent first calls still build a single instance.
        if (theInstance == null) 
        {
            theInstance = new ApcServerName();
        }

        return theInstance;
    }

    /**
    * Determines the server name from the local host, or from the network interfaces if the local host is unknown.
    */
    private synchronized void initialize() 
    {
    	// Fallback value kept when neither the local host nor any interface address can be found.
    	serverName = "*";
    	
    	InetAddress localHost = null;
    	
    	try 
    	{
    		localHost = InetAddress.getLocalHost();
    	} 
    	catch (UnknownHostException e) 
    	{
    		logger.trace("UnknownHostException", e);
    		// Look for something else
    		try 
    		{
    			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    			
    			while (interfaces.hasMoreElements())
    			{
    				// Each interface may overwrite the choice, so the last non-loopback address
    				// seen across all interfaces wins.
    				NetworkInterface iface = interfaces.nextElement();
    				Enumeration<InetAddress> addresses = iface.getInetAddresses();
    				InetAddress address = null;
    				
    				while (addresses.hasMoreElements())
    				{
    					address = addresses.nextElement();
    					if (!address.isLoopbackAddress())
    					{
    						localHost = address;
    					}
    				}
    				
    				// Use the loopback if there is one.
    				if (localHost == null)
    				{
    					// Only reached while nothing non-loopback has been found; address is the
    					// last one of this interface and may still be null if it had none.
    					logger.trace("Use the loopback if there is one" + address);
    					localHost = address;
    				}
    				
    			}
    		} 
    		catch (SocketException e1)
    		{
    			logger.trace("getName SocketException:", e1);
    		} 
    	}

    	// Got some address
    	if (localHost != null) 
    	{
    		logger.trace("Using localhost");
    		String ipAddress = localHost.getHostAddress();
    		serverName = localHost.getHostName();
    		
    		// When the host name could not be resolved it equals the address text, and an IPv4
    		// address must not be cut at its first dot.
    		if (!ipAddress.equalsIgnoreCase(serverName))
    		{
    			int dotAt = serverName.indexOf(".");
    			// A name starting with a dot keeps its full text because dotAt is zero.
    			if (dotAt > 0)
    			{
    				// Strip off domain.
    				serverName = serverName.substring(0,dotAt);
    			}		
    		}	
    		logger.trace("Using localhost done " + serverName);
    	}
    }

    public String getName()
    {
    	return serverName;
    }
}
