/*
 * Filter that checks the host named in each request against the names and addresses of this
 * machine. The constructor gathers, once, the local host name, its canonical name, the loopback
 * canonical name and every interface IP. isValid compares the request host with these and with the
 * configured local host address. For a host that matches none of them, doFilter builds an https
 * URI from the lower-cased canonical name, or from the configured address when that is blank, plus
 * the configured HTTPS port. It stores that URI as the request's forward request_uri attribute,
 * and the request always continues down the chain.
 */
package com.meldevo.m11.components.webserver.filters;

import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Response;

/**
 * The service manager comes in through the constructor because networking settings are read from
 * it on each request.
 */
public class HeaderFilter implements Filter {
	private static final Logger logger = LogManager.getLogger(HeaderFilter.class);
	private ServiceManager services;
	private String loopback;
	private String hostNameCanonical;
	private String hostName;
	private Set<String> localIPs;

	public HeaderFilter(ServiceManager services) {
		this.services = services;
		// Collect the names and addresses this host is known by, to check the requested host against them.
		InetAddress address;
		// If the local host cannot be resolved, both host name fields stay null, and only the
		// loopback, the configured address, "localhost" and the interface IPs can match.
		try {
			address = InetAddress.getLocalHost();
			hostName = address.getHostName();
			hostNameCanonical = address.getCanonicalHostName();
		} catch (UnknownHostException ex) {
			logger.error("Unable to resolve PCNS Host Name. Will rely on IP address instead", ex);
		}
		 loopback = InetAddress.getLoopbackAddress().getCanonicalHostName();
		 localIPs = getLocalIPAddresses();
		logger.info("Setting names: {},{},{},{}", hostName, hostNameCanonical, loopback, localIPs);

	}


	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		logger.debug("doFilter() - start");
		// Only Jetty responses are checked, since the request URI is reached through Jetty's
		// Response; other responses pass straight through.
		if (response instanceof Response) {
			Response p = (Response) response;
			HttpURI requestURI = p.getRequest().getHttpURI();
			logger.debug("doFilter() - checking the request URI to  {}", requestURI);
			// An unknown host gets the request URI pointed at this host's HTTPS address
			if (!isValid(requestURI.getHost())) {
				HttpURI newLocation;
				String destination;
				destination = StringUtils.lowerCase(hostNameCanonical);
				// A null or blank canonical name falls back to the configured local host address.
				if (StringUtils.isBlank(destination)) {
					destination = services.getConfigurationManager().getString("Networking", "localHostAddress");
				}
				newLocation = HttpURI.from("https://" + destination + ":" + services.getConfigurationManager().getString("Networking", "httpsPort"));
				logger.error("doFilter() - invalid host request {} detected. Setting the request URI to  {}", requestURI, newLocation);
				p.getRequest().setAttribute("javax.servlet.forward.request_uri", newLocation);
			}
		}
		chain.doFilter(request, response);
		logger.debug("doFilter() - end");
	}

	// The host is valid if it is one of this machine's names or one of its local IP addresses.
	private boolean isValid(String host) {
		boolean valid = false;
		// Read on each call, so a changed configuration applies without rebuilding the filter.
		String local = services.getConfigurationManager().getString("Networking", "localHostAddress");

		// Known host names
		if (StringUtils.equalsAnyIgnoreCase(host, new CharSequence[]{"localhost", hostNameCanonical, hostName, local, loopback})) {
			logger.debug("isValid() - Found hostname");
			valid = true;
		}

		// Any local IP address
		if (localIPs.contains(host)) {
			logger.debug("isValid() - Found host IP");
			valid = true;
		}

		return valid;
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	/**
	 * Collects the textual form of every address on every interface, loopback included; if listing
	 * the interfaces throws a SocketException, an empty set is returned.
	 */
	private Set<String> getLocalIPAddresses() {
		Set<String> ips = new HashSet<>();
		try {
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface iface = enumeration.nextElement();
				Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();
				while (inetAddrs.hasMoreElements()) {
					InetAddress inetAddr = inetAddrs.nextElement();
					logger.debug("Adding " + inetAddr.getHostAddress() + " to ip set.");
					ips.add(inetAddr.getHostAddress());
				}
			}
		} catch (SocketException err) {
			logger.error(err);
		}
		logger.debug("getLocalIPAddresses() - returns {}", ips);
		return ips;
	}
}
