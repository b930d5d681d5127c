/*
 * Discovers this machine's network addresses through java.net.NetworkInterface and answers
 * questions about them. Most methods walk every interface afresh on each call, with no caching. On
 * SocketException they log it and return whatever they had found, often null or an empty set. IPv4
 * helpers skip loopback, virtual and down interfaces. The IPv6 helpers do the same, but they also
 * strip any % scope suffix and rewrite each address into compressed form with
 * getCompressedAddress, so comparisons and validators built on them work with text such as
 * fe80::1:2:3:4.
 */
package com.meldevo.pcns.util;

import com.meldevo.pcns.configservice.validation.StringSetValidator;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IPUtils {

	private static final Logger logger = LogManager.getLogger(IPUtils.class);

	/**
	 * Keeps the last IPv4 loopback address found on a loopback interface, since the loop
	 * overwrites on each match. Returns null when there is none or enumeration throws.
	 */
	public static InetAddress getLoopbackAddress() {
		InetAddress loopbackAddress = null;

		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			while (allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();

				if (netInterface.isLoopback()) {
					Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();
						if (address.isLoopbackAddress() && (address instanceof Inet4Address)) {
							loopbackAddress = address;
						}
					}
				}
			}
		}
		catch (SocketException e) {
			logger.error(e);
		}

		logger.debug("getLoopbackAddress() - returning " + ((loopbackAddress != null) ? loopbackAddress.getHostAddress() : loopbackAddress));
		return loopbackAddress;
	}

	/**
	 * Same walk as getLoopbackAddress, but it keeps the last Inet6Address loopback, such as ::1.
	 * Returns null when the host has no IPv6 loopback.
	 */
	public static InetAddress getIPv6LoopbackAddress() {
		InetAddress ipv6loopbackAddress = null;

		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			while (allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();

				if (netInterface.isLoopback()) {
					Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();
						if (address.isLoopbackAddress() && (address instanceof Inet6Address)) {
							ipv6loopbackAddress = address;
						}
					}
				}
			}
		}
		catch (SocketException e) {
			logger.error(e);
		}

		return ipv6loopbackAddress;
	}

	public static boolean isValidAddress(String ipAddr) {
		logger.debug("Checking if " + ipAddr + " is a valid localhost address.");
		boolean isValid = false;

		if ((ipAddr != null) && !ipAddr.trim().isEmpty()) {
			// remove leading and trailing spaces.
			ipAddr = ipAddr.trim();

			Set<InetAddress> localhostAddresses = IPUtils.getLocalhostAddresses();
			for (InetAddress address : localhostAddresses) {
				String localAddress = address.getHostAddress();
				if (localAddress.equalsIgnoreCase(ipAddr)) {
					isValid = true;
					logger.debug(ipAddr + " matches " + localAddress);
					break;
				}
				else {
					logger.debug(ipAddr + " does not match " + localAddress);
				}
			}
		}

		if (isValid) {
			logger.debug(ipAddr + " is a valid localhost address.");
		}
		else {
			logger.debug(ipAddr + " is not a valid localhost address.");
		}

		return isValid;
	}

	/**
	 * The input is only trimmed, while each local address is compressed before comparing, so
	 * "fe80::1:2:3:4" can match but "fe80:0:0:0:1:2:3:4" cannot.
	 */
	public static boolean isValidIpv6Address(String ipAddr) {
		logger.debug("Checking if " + ipAddr + " is a valid localhost address.");
		boolean isValid = false;

		if ((ipAddr != null) && !ipAddr.trim().isEmpty()) {
			// remove leading and trailing spaces.
			ipAddr = ipAddr.trim();

			Set<InetAddress> localhostAddresses = IPUtils.getLocalhostIPv6Addresses();
			for (InetAddress address : localhostAddresses) {
				String localAddress = address.getHostAddress();
				try {
					localAddress = getCompressedAddress(localAddress);
				} catch (UnknownHostException e) {
					logger.error(e);
				}
				// If compression threw, localAddress still holds the uncompressed getHostAddress
				// text, and that form is compared.
				if (localAddress.equalsIgnoreCase(ipAddr)) {
					isValid = true;
					logger.debug(ipAddr + " matches " + localAddress);
					break;
				}
				else {
					logger.debug(ipAddr + " does not match " + localAddress);
				}
			}
		}

		if (isValid) {
			logger.debug(ipAddr + " is a valid localhost address.");
		}
		else {
			logger.debug(ipAddr + " is not a valid localhost address.");
		}

		return isValid;
	}

	/**
	 * Falls back to the IPv4 loopback address only when no non-loopback IPv4 address exists.
	 */
	public static InetAddress getLocalhostAddress() {
		Set<InetAddress> localhostAddresses = getLocalhostAddresses();

		InetAddress hostAddress = null;
		// The "first" element follows HashSet iteration order, not interface order, so with
		// several addresses the pick is not tied to a particular interface.
		if (localhostAddresses.isEmpty()) {
			hostAddress = getLoopbackAddress();
		}
		else {
			// get the first element
			hostAddress = localhostAddresses.toArray(new InetAddress[0])[0];
		}

		String returnAddress = "null";
		if (hostAddress != null) {
			returnAddress = hostAddress.getHostAddress();
		}

		logger.debug("getLocalhostAddress() - returning {}", returnAddress);
		return hostAddress;
	}

	/**
	 * Returns a compressed, scope-free address from getLocalhostIPv6Addresses, or the IPv6
	 * loopback when that set is empty; the result may still be null.
	 */
	public static InetAddress getLocalIPv6hostAddress() {
		Set<InetAddress> localhostIPv6Addresses = getLocalhostIPv6Addresses();

		InetAddress ipv6HostAddress = null;

		if (localhostIPv6Addresses.isEmpty()) {
			ipv6HostAddress = getIPv6LoopbackAddress();
		}
		else {
			ipv6HostAddress = localhostIPv6Addresses.toArray(new InetAddress[0])[0];
		}
		return ipv6HostAddress;
	}


	/**
	 * Returns the broadcast address of the interface address equal to the argument. getBroadcast
	 * yields null for IPv6, and null is also returned when no interface carries the address.
	 */
	public static InetAddress getBroadcastAddress(InetAddress address) {
		InetAddress returnAddress = null;
		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			while (allNetInterfaces.hasMoreElements()){
				NetworkInterface netInterface = allNetInterfaces.nextElement();

				List<InterfaceAddress> interfaceAddresses = netInterface.getInterfaceAddresses();
				for (InterfaceAddress interfaceAddress : interfaceAddresses) {
					if( interfaceAddress.getAddress().equals(address)){
						InetAddress broadcastAddress = interfaceAddress.getBroadcast();
						returnAddress = broadcastAddress;
						// The break leaves only the inner loop; scanning continues over the
						// remaining interfaces.
						break;
					}
				}
			}
		} catch (SocketException e) {
			logger.error(e);
		}
		return returnAddress;
	}



	/**
	 * Excludes wildcard and loopback addresses. The HashSet drops duplicates, and on
	 * SocketException the addresses gathered so far are returned.
	 */
	public static Set<InetAddress> getLocalhostAddresses() {
		Set<InetAddress>ipSet = new HashSet<>();

		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			while (allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();

				// isVirtual is true for subinterfaces, so their addresses are left out even when
				// the subinterface is up.
				if (netInterface.isLoopback() || netInterface.isVirtual() || !netInterface.isUp()) {
					continue;
				}

				Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();


					if (!address.isAnyLocalAddress() && !address.isLoopbackAddress() && (address instanceof Inet4Address)) {
						logger.debug("Adding " + address.getHostAddress() + " to ip set.");
						ipSet.add(address);
					}
				}
			}
		} 
		catch (SocketException e) {
			logger.error(e);
		}

		return ipSet;
	}

	/**
	 * Each member is rebuilt from text with InetAddress.getByName, so it carries no scope id.
	 */
	public static Set<InetAddress> getLocalhostIPv6Addresses() {
		Set<InetAddress>ipv6Set = new HashSet<>();

		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			while (allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();

				if (netInterface.isLoopback() || netInterface.isVirtual() || !netInterface.isUp()) {
					continue;
				}

				Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();

					if (!address.isLoopbackAddress() && (address instanceof Inet6Address)) {
						logger.debug("Adding " + address.getHostAddress() + " to ip set.");
						String host = address.getHostAddress();
						// Scope suffix removal: "fe80:0:0:0:1:2:3:4%eth0" becomes
						// "fe80:0:0:0:1:2:3:4", is compressed to "fe80::1:2:3:4" and reparsed. An
						// address that fails to parse is logged and skipped.
						if(host.contains("%")) {
							StringTokenizer token = new StringTokenizer(host, "%");
							host = token.nextToken();
						}
						try {
							ipv6Set.add(InetAddress.getByName(getCompressedAddress(host)));
						} catch (UnknownHostException e) {
							logger.error(e);
						}
					}
				}
			}
		} 
		catch (SocketException e) {
			logger.error(e);
		}

		return ipv6Set;
	}

	/**
	 * Each call walks all interfaces again, so the count can differ from a set fetched earlier.
	 */
	public static int getLocalhostAddressCount() {
		int count = getLocalhostAddresses().size();
		logger.debug("getLocalhostAddressCount() - returning " + count);
		return count;
	}

	public static int getLocalhostIPv6AddressCount() {
		int count = getLocalhostIPv6Addresses().size();
		logger.debug("getLocalhostAddressCount() - returning " + count);
		return count;
	}

	public static StringSetValidator getLocalhostValidator() {
		StringSetValidator ipValidator = new StringSetValidator();

		Set<InetAddress> localhostAddresses = getLocalhostAddresses();
		for (InetAddress address : localhostAddresses) {
			ipValidator.add(address.getHostAddress());
		}

		return ipValidator;
	}

	/**
	 * Entries are stored in compressed form, such as fe80::1:2:3:4, the same form
	 * isValidIpv6Address compares against.
	 */
	public static StringSetValidator getLocalhostIPv6Validator() {
		StringSetValidator ipv6Validator = new StringSetValidator();

		Set<InetAddress> localhostIPv6Addresses = getLocalhostIPv6Addresses();
		for(InetAddress address : localhostIPv6Addresses) {
			String host = address.getHostAddress();
			if(host.contains("%")) {
				StringTokenizer token = new StringTokenizer(host, "%");
				host = token.nextToken();
			}
			try {
				ipv6Validator.add(getCompressedAddress(host));
			} catch (UnknownHostException e) {
				logger.error(e);
			}
		}

		return ipv6Validator;
	}

	/**
	 * Parses the text with InetAddress.getByName, then replaces the first run of two or more
	 * all-zero groups with "::". For example, "0:0:0:0:0:0:0:1" becomes "::1" and
	 * "fe80:0:0:0:1:2:3:4" becomes "fe80::1:2:3:4". A host name instead of a literal is resolved,
	 * and a failed lookup throws UnknownHostException.
	 */
	public static String getCompressedAddress(String ipv6AddrStr) throws UnknownHostException {
		return InetAddress.getByName(ipv6AddrStr).getHostAddress().replaceFirst("(^|:)(0+(:|$)){2,8}", "::");
	}

	public static boolean isValidIPAddress(String addr) {
		boolean isIPAddress = false;
		// Each octet alternative accepts 0 through 255, leading zeros such as 010 included. "256"
		// fails all three alternatives.
		String ipv4 = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

		if(addr != null) {
			if(addr.matches(ipv4)) {
				isIPAddress = true;
			}
			else if (addr.contains(":") && !addr.contains(".")) {
				isIPAddress = true;
			}
		}
		return isIPAddress;
	}

	/**
	 * Returns the first non-loopback address of the requested family on the first up,
	 * non-loopback, non-virtual interface that has one. isIPv6 is unboxed, so it must not be null.
	 * IPv6 results are neither compressed nor stripped of a % scope.
	 */
	public static String getCurrentAddress(Boolean isIPv6) {
		String address = null;
		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			while (allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();
				if (netInterface.isUp() && !netInterface.isLoopback() && !netInterface.isVirtual()) {
					Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress inetAddress = addresses.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							if ((!isIPv6 && (inetAddress instanceof Inet4Address))
									|| (isIPv6 && (inetAddress instanceof Inet6Address))) {
								address = inetAddress.getHostAddress();
								break;
							}
						}
					}
					// Ends the outer loop once a match is found, so a later interface cannot
					// replace it.
					if (address != null) {
						break;
					}
				}
			}
		} catch (SocketException e) {
			logger.error(e);
		}
		return address;
	}

	public static boolean isLocalhostAddress(@NonNull InetAddress addr) {
		// Check if the address is a valid special local or loop back
		if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
			return true;

		// Check if the address is defined on any interface
		try {
			return NetworkInterface.getByInetAddress(addr) != null;
		} catch (SocketException e) {
			// A failed interface lookup is treated as not local.
			logger.debug("isLocalhostAddress() - Socket Exception {}", e);
			return false;
		}
	}

}
