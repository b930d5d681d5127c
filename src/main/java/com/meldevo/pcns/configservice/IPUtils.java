/*
 * Discovers this machine's IPv4 addresses through the platform's network interface list and
 * answers questions about them. getLocalhostAddresses does the core work: it collects the IPv4
 * addresses of interfaces that are up, non-loopback and non-virtual. isValidAddress,
 * getLocalhostAddress, getLocalhostAddressCount and getLocalhostValidator each rebuild that set on
 * every call instead of keeping it. getLoopbackAddress serves as the fallback when that set is
 * empty, and getBroadcastAddress maps one address back to its interface's broadcast address. A
 * SocketException from the interface lookup is logged and leaves the partial result.
 */
package com.meldevo.pcns.configservice;

import com.meldevo.pcns.configservice.validation.StringSetValidator;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class IPUtils {

	private static final Logger logger = Logger.getLogger(IPUtils.class);
	
	/**
	 * Returns the IPv4 loopback address found on the loopback interfaces
	 */
	public static InetAddress getLoopbackAddress() {
		
		InetAddress loopbackAddress = null;
		try {
			Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaceEnum.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
				if (networkInterface.isLoopback()) {
					Enumeration<InetAddress> inetAddressEnum = networkInterface.getInetAddresses();
					// The loop does not stop at the first match, so when several IPv4 loopback
					// addresses exist, the last one enumerated is returned.
					for (; inetAddressEnum.hasMoreElements(); ) {
						InetAddress tempAddress = inetAddressEnum.nextElement();
						if (tempAddress.isLoopbackAddress() && (tempAddress instanceof Inet4Address)) {
							loopbackAddress = tempAddress;
						}
					}
				}
			}
		} catch (SocketException e) {
			logger.error(e);
		}
		logger.debug("getLoopbackAddress() - returning " + loopbackAddress.getHostAddress());
		return loopbackAddress;
	}
	
	/**
	 * Detects if the IP Address corresponding to "address" String is valid or not.
	 * @param address The address to be checked
	 * @return true, if it is a localhost address. false otherwise. 
	 */
	public static boolean isValidAddress(String address) {
		boolean result = false;
		if (address != null) {
			address = address.trim();
		}
		logger.debug("Checking if " + address + " is a valid localhost address.");
		if (address != null && !address.isEmpty()) {
			Set<InetAddress> addresses = getLocalhostAddresses();
			for (Iterator<InetAddress> itr = addresses.iterator(); itr.hasNext(); ) {
				InetAddress ia = itr.next();
				// Matching is done on the dotted-decimal text from getHostAddress, so a host name
				// is never resolved and only the literal address form can match.
				String iaString = ia.getHostAddress();
				if (iaString.equalsIgnoreCase(address)) {
					result = true;
					logger.debug(address + " matches " + iaString);
					break;
				} else {
					logger.debug(address + " does not match " + iaString);
				}
			}
		}
		if (result) {
			logger.debug(address + " is a valid localhost address.");
		} else {
			logger.debug(address + " is not a valid localhost address.");
		}
		return result;
		
	}
	
	/**
	 * Returns a localhost address. If there are no localhost addresses, returns loopback address instead.
	 */
	public static InetAddress getLocalhostAddress() {
		Set<InetAddress> localhostAddresses = getLocalhostAddresses();
		InetAddress localhostAddress = null;
		if (localhostAddresses.isEmpty()) {
			localhostAddress = getLoopbackAddress();
		} else {
			// The set is a HashSet with no defined order, so with several local addresses the one
			// picked here is arbitrary, though it always comes from the filtered set.
			Object[] array = localhostAddresses.toArray();
			localhostAddress = (InetAddress)array[0];
		}
		logger.debug("getLocalhostAddress() - returning " + localhostAddress.getHostAddress());
		return localhostAddress;
	}
	
	public static InetAddress getBroadcastAddress(InetAddress address) {
		InetAddress broadcastAddress = null;
		try {
			Enumeration<NetworkInterface> netIfaces = NetworkInterface.getNetworkInterfaces();
			while (netIfaces.hasMoreElements()) {
				NetworkInterface netIface = netIfaces.nextElement();	
				// The break below leaves only this inner loop, so the scan of later interfaces
				// continues. getBroadcast yields null for an IPv6 address or an interface without
				// broadcast, and null is also returned when no interface holds the address.
				for (InterfaceAddress interfaceAddress : netIface.getInterfaceAddresses()) {
					InetAddress thisAddress = interfaceAddress.getAddress();
					if (thisAddress.equals(address)) {
						broadcastAddress = interfaceAddress.getBroadcast();
						break;
					}
				}
			}
		} catch (SocketException e) {
			logger.error(e);
		} 
		
		return broadcastAddress;
	}
	
	/**
	 * Returns all IPv4 localhost addresses
	 */
	public static Set<InetAddress> getLocalhostAddresses() {
		Set<InetAddress> result = new HashSet<InetAddress>();
		try {
			Enumeration<NetworkInterface> netIfaces = NetworkInterface.getNetworkInterfaces();
			while (netIfaces.hasMoreElements()) {
				NetworkInterface netIface = netIfaces.nextElement();			
				// Down interfaces and virtual sub-interfaces are skipped, so only addresses of
				// active physical interfaces are collected.
				if (!netIface.isLoopback() && !netIface.isVirtual() && netIface.isUp()) {
					Enumeration<InetAddress> addresses = netIface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();			
						// This drops the wildcard address, loopback addresses and every IPv6
						// address, leaving IPv4 only.
						if (!address.isAnyLocalAddress() && !address.isLoopbackAddress() && (address instanceof Inet4Address)) {
							logger.debug("Adding " + address.getHostAddress() + " to ip set.");
							result.add(address);
						}
					}
				}
			}
		} catch (SocketException e) {
			logger.error(e);
		}
		return result;		
	}
	
	public static int getLocalhostAddressCount() {
		Set<InetAddress> localhostAddresses = getLocalhostAddresses();
		int count = localhostAddresses.size();
		logger.debug("getLocalhostAddressCount() - returning " + count);
		return count;
	}
	
	/**
	 * Returns a new StringSetValidator which validates all
	 * the localhost IP Addresses in the system.
	 */
	public static StringSetValidator getLocalhostValidator() {
		StringSetValidator validator = new StringSetValidator();
		Set<InetAddress> localhostAddresses = getLocalhostAddresses();
		for (InetAddress address : localhostAddresses) {
			// The validator is filled with dotted-decimal strings, so values checked against it
			// must use the same textual form.
			validator.add(address.getHostAddress());
		}
		return validator;
	}
	
}
