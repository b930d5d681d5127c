package com.meldevo.pcns.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * This class encapsulates a look up table for ip address resolving. 
 * It caches lookup results so that DNS will not be hit every time.
 *
 */
public class HostNameLookUpTable
{
	
	private static final Logger logger = LogManager.getLogger(HostNameLookUpTable.class);

	// Standard singleton pattern
	private static HostNameLookUpTable theInstance = null;
	
	// Provide thread safe on the look up table (we can use HashTable 
	// or HashMap plus an object associated with it to synchronize on)
	private Hashtable<String, String> lookUpTable = new Hashtable<String, String>();
	
	protected HostNameLookUpTable()
	{
	}
	
	public static synchronized HostNameLookUpTable getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new HostNameLookUpTable();
		}
		return theInstance;
	}
	
	/**
	 * Look up the given inet address in the look up table and return the 
	 * host name associated with it.
	 * 
	 * @param ina
	 * @return host name
	 */
	public String lookUp(InetAddress ina)
	{
		// Returns null only for a null address; otherwise a resolved name, or the IP text itself
		// when resolution fails.
		String result = null;
		if (ina != null)
		{
			String ip = ina.getHostAddress();
			result = lookUpTable.get(ip);
			if (result == null)
			{
				// getHostName also stores the entry, so this put repeats it with the same value.
				result = getHostName(ina, ip);
				lookUpTable.put(ip, result);
			}
		}
		return result;
	}
	
	/**
	 * 
	 * Look up the given ip address in the look up table and return the 
	 * host name associated with it.
	 * 
	 * @param ip_address
	 * @return host name
	 */
	public String lookUp(String ip_address)
	{
		String result = null;
		if (ip_address != null)
		{
			// A miss is not written to the table here directly; getHostName stores it. When
			// resolution throws, null is returned and nothing is cached.
			result = lookUpTable.get(ip_address);
			if (result == null)
			{
				try
				{
					InetAddress ina = InetAddress.getByName(ip_address);
					String ip = ina.getHostAddress();
					result = getHostName(ina, ip);
				}
				catch (UnknownHostException e)
				{
					logger.warn("Unable to resolve hostname, using IP: " + ip_address);
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces the table rather than clearing it; lookups already running keep writing to the old
	 * table.
	 */
	public synchronized void cleanLookUpTable()
	{
		lookUpTable = new Hashtable<String, String>();
	}
	
	/**
	 * Returns the IP text when reverse lookup fails, since getHostName then yields the literal
	 * address. A short name is replaced by the canonical name only when that differs from both the
	 * short name and the IP.
	 */
	private String getHostName(InetAddress ina, String ip)
	{
		String result = null;
		
		result = ina.getHostName();
		
		if (!ip.equalsIgnoreCase(result))
		{
			// this means InetAddress was able to resolve the hostname
			// Now check if this is a fully qualified domain name...
			//
			// if not, attempt to make it fully qualified name.
			int domainPos = result.indexOf(".");
			if (domainPos < 0)
			{
				// looks like we only got the host name
				// try to lookup full qualified name with canonical
				String fqdn = ina.getCanonicalHostName();
				
				if (!result.equalsIgnoreCase(fqdn) && 
						!ip.equalsIgnoreCase(fqdn))
				{
					result = fqdn;
				}
			}
		}
		
		lookUpTable.put(ip, result);
		
		return result;
	}
	
}
