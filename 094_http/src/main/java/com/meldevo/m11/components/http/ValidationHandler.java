package com.meldevo.m11.components.http;

import com.meldevo.m11.application.IPUtils;
import com.meldevo.util.threadpool.ThreadService;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.HostPort;

/**
 * Rejects, with a 400 response, any request whose Host header is not this host's own name or a local
 * address of this host.
 */
public class ValidationHandler extends AbstractHandler 
{
	private static Logger logger = LogManager.getLogger(ValidationHandler.class);
	
	// Try to detect all local addresses for the host and cache them.
	private Vector<InetAddress> hostAddresses = null;

	public ValidationHandler() 
	{
		//prefetch host IP addresses
		cacheHostDetails();
    }
	
	@Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		logger.debug("handle()- Start");
		
		HttpURI hostURI = baseRequest.getHttpURI();
		logger.debug("handle() - hostURI={}", hostURI);
		String hostname = hostURI.getHost();
		logger.debug("handle() - Request header host name = {}", hostname);
		logger.debug("handle() - localName={} localAddress={}", baseRequest.getLocalName(), baseRequest.getLocalAddr());
		
		//Unwrap IPv6 addresses (if wrapped) for validation against SNI 
		if (hostname.startsWith("[") && hostname.endsWith("]") && hostname.length() > 2)
			hostname = hostname.substring(1, hostname.length() - 1);
		
		//Security - SNI
		if(!isLocalHost(hostname, baseRequest))
		{
			logger.error("handle() - Request host header contains invalid host: {}", hostname);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Host does not match SNI");
			// Only rejected requests are marked handled. Accepted requests pass on to the next
			// handler.
			baseRequest.setHandled(true);
		}		 
	 }

	 /*
	  * Note: 
	  * We want to know if the host HTTP request header matches one of the
	  * host's addresses. We do not want to know if the actual URI matches this IP. 
	  * The HTTP host request header where we get the hostname
	  * from could contain a host name, not an IP address, even if the URI specifies an IP address.
	  */
	private boolean isLocalHost(String host, Request baseRequest) {
		logger.debug("isLocalHost() - validation host {}", host);
		// A blank Host header is rejected before any name lookup is attempted.
		if(host.isBlank())
			return false;
		
		//check if a host name
		String normalizedHost = HostPort.normalizeHost(host);
		if(normalizedHost.equalsIgnoreCase(stripZoneIndex(baseRequest.getLocalName()))) {
			logger.debug("isLocalHost() - host name matches address on which request was received");
			return true;
		}
		else if(!("localhost".equalsIgnoreCase(host) || "127.0.0.1".equalsIgnoreCase(host) || "::1".equalsIgnoreCase(host) || "0:0:0:0:0:0:0:1".equalsIgnoreCase(host))) { //if not a localhost name or address
			// only IP address literals are compared against the server addresses; a name must be this host's own
			if(!host.contains(":") && !host.matches("[0-9.]+"))
				return host.equalsIgnoreCase(IPUtils.getHostFQDN()) || host.equalsIgnoreCase(IPUtils.getHostName());
			try {
				// An IP address literal needs no DNS lookup.
				String ipAddress = stripZoneIndex(InetAddress.getByName(host).getHostAddress());
				logger.debug("isLocalHost() - resolved {} to IP address {}", host, ipAddress);
				// get ip of the request host and check if it matches the address/ip of the server where
				// the request was received
				normalizedHost = HostPort.normalizeHost(ipAddress);
				if(normalizedHost.equalsIgnoreCase(stripZoneIndex(baseRequest.getLocalAddr()))) {
					logger.debug("isLocalHost() - host address matches address on which request was received");
					return true;
				}
				else if("127.0.0.1".equalsIgnoreCase(ipAddress) || "::1".equalsIgnoreCase(ipAddress) || "0:0:0:0:0:0:0:1".equalsIgnoreCase(ipAddress)){ //if a localhost or loopback address
					logger.debug("isLocalHost() - getHostAddress returns localhost or loopback address IP");
					return true;
				}
				else {
					String fIpAddress=ipAddress;
					// The last fallback compares the request IP with every cached local address.
					// Only IPv6 addresses have their zone index stripped before comparing.
					return getLocalHostAddresses().stream()
							.anyMatch(x-> {String a = x.getHostAddress();
										if ( x instanceof Inet6Address)  a = stripZoneIndex(a);
										logger.debug("isLocalHost() - comparing local host address {} with request IP {}", a,fIpAddress);
										return a.equalsIgnoreCase(fIpAddress);});
				}
			} catch (UnknownHostException e) {
				logger.error("isLocalHost() - error received matching host addresses: {}", e.getMessage());
				return false;
			}
		}
		logger.debug("isLocalHost() - host name matches localhost or loopback address");
		return true;
	}
	
	/*
	 * Strip zone info: 
	 * An IPv6 address may have a zone index e.g. [1fff:0:a88:85a3::ac1f%1] or
	 * [1fff:0:a88:85a3::ac1f%256]. A closing bracket is kept if the address was enclosed.
	 */
	private String stripZoneIndex(String ipAddress)
	{
		// The check uses > 0 rather than >= 0, so a string starting with '%' is returned
		// unchanged. Example: "fe80::1%2" becomes "fe80::1", and "[fe80::1%2]" becomes
		// "[fe80::1]".
		int percentIndex = ipAddress.indexOf("%");
		if(percentIndex > 0) {
			boolean bracketsIncluded = (ipAddress.startsWith("[") && ipAddress.endsWith("]"));
			ipAddress = ipAddress.substring(0, percentIndex);
			if(bracketsIncluded)
				ipAddress = ipAddress.concat("]");
		}
		
		return ipAddress;
	}
	

	/**
	 * Called from the constructor and from the retry task. An empty result schedules another
	 * attempt each minute until an address is found.
	 */
	synchronized private void cacheHostDetails() {
        logger.debug("cacheHostDetails() - Start");
        getLocalHostAddresses();
        if(hostAddresses.isEmpty())
        {
        	logger.info("cacheHostDetails() - no host IP addresses found; retrying in 1 minute");
    		ThreadService.schedule(new CacheHostDetailsThread(), 1, TimeUnit.MINUTES);
        }
	}

	synchronized private Vector<InetAddress> getLocalHostAddresses()
	{
        if(hostAddresses == null) {
			hostAddresses = IPUtils.getLocalhostAddresses(true);
			logger.info("getLocalHostAddresses() - returns {}", hostAddresses);
    	}
        return hostAddresses;
	}
	
	private class CacheHostDetailsThread implements Runnable
	{
		@Override
		public void run() {
			// Clearing the cache first makes getLocalHostAddresses query again instead of
			// returning the cached empty list. This write happens outside the object's lock, so it
			// is not synchronized with readers.
			hostAddresses = null;
			cacheHostDetails();
		}
	}
}
