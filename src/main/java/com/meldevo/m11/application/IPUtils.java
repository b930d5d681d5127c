package com.meldevo.m11.application;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * The agent's view of this machine's addresses and names. Its callers are the web
 * server, its certificate generator, the SNMP trap generator and the mailer; the address search is
 * the main version's (com.meldevo.pcns.util.IPUtils).
 */
public class IPUtils
{
	/**
	 * @return the first non-loopback IPv4 address of this machine, else the loopback address
	 */
	public static InetAddress getLocalhostAddress()
	{
		return com.meldevo.pcns.util.IPUtils.getLocalhostAddress();
	}

	/**
	 * @return the non-loopback IPv4 addresses of this machine
	 */
	public static Vector<InetAddress> getLocalhostAddresses()
	{
		return getLocalhostAddresses(false);
	}

	/**
	 * @param includeIPv6 true to add the IPv6 addresses
	 * @return the non-loopback addresses of this machine
	 */
	public static Vector<InetAddress> getLocalhostAddresses(boolean includeIPv6)
	{
		Vector<InetAddress> addresses = new Vector<InetAddress>(com.meldevo.pcns.util.IPUtils.getLocalhostAddresses());
		if (includeIPv6)
		{
			addresses.addAll(com.meldevo.pcns.util.IPUtils.getLocalhostIPv6Addresses());
		}
		return addresses;
	}

	/**
	 * @return the fully qualified name of this machine, or null if it cannot be found
	 */
	public static String getHostFQDN()
	{
		try
		{
			return InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}

	/**
	 * @return the name of this machine, or null if it cannot be found
	 */
	public static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
}
