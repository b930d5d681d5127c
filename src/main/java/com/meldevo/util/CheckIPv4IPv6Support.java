package com.meldevo.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Class checks whether the Host system using <code>IPv4</code> or <code>IPv6</code>
 * protocols.
 * 
 *
 */
public class CheckIPv4IPv6Support
{
	static private Logger logger = Logger.getLogger(CheckIPv4IPv6Support.class);
	
	private static InetAddress[] ipAddresses = null;
	
	private static boolean ipv6 = false;
	private static boolean ipv4 = false;

	/**
	 * Returns true if this host supports IPv6.
	 * @return
	 */
	public static boolean isIPv6Supported()
	{
		checkHostIpAddresses();
		
		return ipv6;
	}
	
	/**
	 * Returns true if this host supports IPv4.
	 * @return
	 */
	public static boolean isIPv4Supported()
	{
		checkHostIpAddresses();
		
		return ipv4;
	}
	
	/**
	 * Checks the IP addresses available on this host.  If it finds InetAddress4's,
	 * we support IPv4.  If it finds InetAddress6's, we support IPv6.  Both flags
	 * will be true if both types of address are detected.  The addresses are only
	 * looked up once.
	 */
	private static void checkHostIpAddresses()
	{
		// The lookup runs only while ipAddresses is null. A failed lookup leaves it null, so the
		// next call tries again. The flags are only ever set to true, never reset.
		if (ipAddresses == null)
		{

			try
			{
				// Only addresses that the local host name resolves to are checked. A family
				// missing from that name's resolution reads as unsupported.
				ipAddresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

				System.out.println();

				for (int i = 0; i < ipAddresses.length; i++)
				{
					
					logger.debug("IP Address = " + ipAddresses[i].toString());
					
					if (ipAddresses[i] instanceof Inet6Address)
					{
						ipv6 = true;
					}
					
					if (ipAddresses[i] instanceof Inet4Address)
					{
						ipv4 = true;
					} 
					

				}

			} catch (UnknownHostException e)
			{
				// On failure both flags keep their last values, false on the first attempt.
				e.printStackTrace();
			}

		}	
		
	}
}
