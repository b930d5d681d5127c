package com.meldevo.m11.components.http;

import com.meldevo.m11.application.IPUtils;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.ee8.nested.Request;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.ee8.nested.AbstractHandler;

/**
 * Class to provide handler for jetty server to handle host name verification.
 */
public class ValidationHandler extends AbstractHandler
{
  /** Logger from Log4j Facility. */
  private static Logger logger = LogManager.getLogger(ValidationHandler.class);
 
  private String hostFQDN = null;
  private Vector<InetAddress> hostAddresses = null;
  
  /**
   * Constructor.
   */
  public ValidationHandler()
  {
    // start populating host name and IP address
    getLocalHostAddresses();
    getHostFQDN();
  }
  
  /**
   * Handler to validate host name. Requests with an invalid host name are answered with 400.
   * 
   * @param target the target of the request
   * @param baseRequest org.eclipse.jetty.server.Request
   * @param request the request either as the inbound org.eclipse.jetty.server.Request or a wrapped request
   * @param response the response as the HttpServletResponse or a wrapped response
   * @throws IOException IO exception
   * @throws ServletException servlet exception
   */
  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    // get channel where request comes
    HttpURI httpURI = baseRequest.getHttpURI();  
    logger.debug("handle() - hostURI=" + httpURI);
    String host = httpURI.getHost();  
    if (host.startsWith("[") && host.endsWith("]") && host.length() > 2)
    {
      // strip the brackets around an IPv6 literal
      host = host.substring(1, host.length()-1);
    }
    // reject if not local host
    if (!isLocalHost(host))
    {
      logger.error("handle() - Request host header contains invalid host: " + host);

      // point the request URI at the server host FQDN and return 400
      // get configured port
      ServerConnector connector = (ServerConnector) this.getServer().getConnectors()[0];
      // modify the request URI
      HttpURI uri = HttpURI.from("https://" + hostFQDN + ":" + connector.getPort());
      baseRequest.setHttpURI(uri);
      // set error status and reason 
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Host does not match SNI");
      baseRequest.setHandled(true);
    }
  }
  
  /**
   * Validate host name matches server host or host address.
   * 
   * @param host host requested
   * @return true host name valid, false host name invalid.
   */
  private boolean isLocalHost(String host)
  {
    boolean isLocalHost = false;
    
    logger.debug("isLocalHost() - validation host " + host);

    if (host.isBlank())
    {
      return isLocalHost;
    }
    else if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equalsIgnoreCase(host) ||
             "::1".equalsIgnoreCase(host) || "0:0:0:0:0:0:0:1".equalsIgnoreCase(host))
    {
      logger.debug("isLocalHost() - host name matches localhost or loopback address");
      return true;
    }
    else if (hostFQDN != null &&
             (host.equalsIgnoreCase(hostFQDN) || host.equalsIgnoreCase(hostFQDN.split("\\.")[0])))
    {
      logger.debug("isLocalHost() - host name matches server host FQDN or host name");
      return true;
    }
    else if (!host.contains(":") && !host.matches("[0-9.]+"))
    {
      // only IP address literals are compared against the server addresses
      return isLocalHost;
    }
    else try
    {
      // get host IP address
      InetAddress hostInetAddress = InetAddress.getByName(host);
      String hostIP = hostInetAddress.getHostAddress();  
      // return true if host IP is a loopback address
      if ("127.0.0.1".equalsIgnoreCase(hostIP) || "::1".equalsIgnoreCase(hostIP) ||
          "0:0:0:0:0:0:0:1".equalsIgnoreCase(hostIP))
      {
        logger.debug("isLocalHost() - getHostAddress returns localhost or loopback address IP");
        return true;
      }
      else
      {
        // check host IP against server IP address
        isLocalHost = hostAddresses.stream().anyMatch((theAddress) ->
        {
          String ipAddress = theAddress.getHostAddress();
          if (theAddress instanceof Inet6Address)
          {
              // drop the scope id part, if any
              final int idx = ipAddress.indexOf("%");
              if (idx > 0)
              {
                  ipAddress = ipAddress.substring(0, idx);
              }
          }
          logger.debug("isLocalHost() - comparing local host address {} with request IP {}",
                       ipAddress, hostIP);
          return ipAddress.equalsIgnoreCase(hostIP);
        });
      }
    }
    catch (UnknownHostException e)
    {
      logger.error("isLocalHost() - error received matching host addresses: {}", e);
    }
    return isLocalHost;
  }
  
  /**
   * Get the host addresses in current host for verification of host name.
   * 
   * @return host addresses.
   */
  private Vector<InetAddress> getLocalHostAddresses()
  {
    if (hostAddresses == null)
    {
      logger.debug("getLocalHostAddresses() - retrieving hostAddresses");
      hostAddresses = IPUtils.getLocalhostAddresses(true);
      logger.debug("getLocalHostAddresses() - returns " + hostAddresses);
    }
    return hostAddresses;
  }
  
  /**
   * Get the host FQDN in current host.
   * 
   * @return host FQDN
   */
  private String getHostFQDN()
  {
    if (hostFQDN == null)
    {
      hostFQDN = IPUtils.getHostFQDN();
      logger.debug("getHostFQDN() - hostFQDN=" + hostFQDN);
    }
    return hostFQDN;
  }
}
