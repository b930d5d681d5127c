/*
 * HostnameVerifier that accepts a TLS peer when the certificate CN resolves to the same address as
 * the requested host name. It also accepts the peer when the host's canonical name matches the CN
 * read as a wildcard pattern. If it is constructed with acceptAll set, every peer is accepted.
 * Each verify call stores its outcome in validHost, which isValidHost reports; both methods are
 * synchronized, so the flag read is the one from the last finished verify.
 */
package com.meldevo.m11.components.stdpowersource;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AgentCertificateHostnameVerifier implements HostnameVerifier {

  private static final Logger logger = LogManager.getLogger(AgentCertificateHostnameVerifier.class);
  private boolean acceptAll;
  private boolean validHost = false;

  public AgentCertificateHostnameVerifier(boolean acceptAll) {
    this.acceptAll = acceptAll;
    this.validHost = acceptAll;
  }

  /**
   * Splits the distinguished name on commas and returns the text after the first "CN=" or "cn="
   * part; "CN=ups1.lan,O=X" yields "ups1.lan". It returns "" when there is no CN part.
   */
  private String getCN(String name) {
    String[] secParts = name.split(",");
    for (String part : secParts) {
      if (part.startsWith("cn=") || part.startsWith("CN=")) {
        return new String(part.substring(3));
      }
    }
    return "";
  }

  /**
   * Each "*" becomes "[^.]*", so it matches within one label only, and literal text is quoted;
   * "*.lan" gives "[^.]*" followed by a quoted ".lan". The -1 limit keeps trailing empty parts, so
   * a trailing "*" still emits its pattern.
   */
  private static String wildcardToRegex(String pattern) {
    StringBuilder regex = new StringBuilder();
    String[] parts = pattern.split("\\*", -1);
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        regex.append("[^.]*");
      }
      if (!parts[i].isEmpty()) {
        regex.append(Pattern.quote(parts[i]));
      }
    }
    return regex.toString();
  }

  public synchronized boolean isValidHost() {
    logger.debug("isValidHost(): " + validHost);
    return validHost;
  }

  @Override
  public synchronized boolean verify(String hostname, SSLSession session) {

    // The flag is reset first, so an earlier success cannot carry over to this peer.
    validHost = acceptAll;

    if (acceptAll) {
      logger.info("Acepting all addresses");
    } else {

      logger.debug("Verifying SSL Cert.");
      try {
        String cn = getCN(((X500Principal) session.getPeerPrincipal()).getName());
        InetAddress deviceHost = InetAddress.getByName(hostname);
        try {
          // An empty or unresolvable CN lands in the inner catch and falls through to the wildcard
          // check.
          InetAddress cnHost = InetAddress.getByName(cn);
          if (cnHost.equals(deviceHost)) {
            this.validHost = true;
          }
        } catch (UnknownHostException uhe) {
          logger.info("Unknown Host Exception", uhe);
        }
        if (!validHost) {
          // Check if its a wild card case
          this.validHost = deviceHost.getCanonicalHostName().matches(wildcardToRegex(cn));
        }
      } catch (UnknownHostException uhe) {
        logger.info("Unknown Host Exception", uhe);
      } catch (SSLPeerUnverifiedException ue) {
        logger.info("SSLPeerUnverifiedException", ue);
      }
    }
    logger.debug("Hostname is verified as " + validHost);
    return this.validHost;
  }
}
