/*
 * Decides whether a TLS peer matches the host being contacted by comparing the canonical name of
 * the requested host with the DNS and IP subject alternative names of every X.509 certificate the
 * peer presents. Matching runs in two passes over the same certificates: first the raw alternative
 * names are compared case-insensitively, then each one is resolved through DNS and its canonical
 * name is compared. The first match returns true, while null arguments, no match, or a
 * peer-verification, lookup or certificate-parsing exception return false. No state is kept
 * between calls.
 */
package com.meldevo.m11.components.stdpowersource;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResolvingHostnameVerifier implements javax.net.ssl.HostnameVerifier {
    private static final Logger logger = LogManager.getLogger(ResolvingHostnameVerifier.class);

    @Override
    public boolean verify(String hostname,
                          javax.net.ssl.SSLSession sslSession) {
        logger.trace("verify() - start {} {} ",hostname,sslSession);
        // Either argument null rejects the peer without any lookup.
        if (hostname == null || sslSession == null) {
            logger.warn("verify() - invalid arguments");
            return false;
        } else {
            try {
                String requestedHostName =  InetAddress.getByName(hostname).getCanonicalHostName();

                logger.trace( "verify() - requested:{}  which resolves as {}",hostname ,requestedHostName);

                // Throws SSLPeerUnverifiedException when the peer was not authenticated, which
                // lands in the catch below and yields false; every certificate in the chain is
                // checked, not only the first.
                java.security.cert.Certificate[] certs = sslSession.getPeerCertificates();

                for (java.security.cert.Certificate cert : certs) {
                    if (cert instanceof java.security.cert.X509Certificate) {
                        java.security.cert.X509Certificate x509Cert = (java.security.cert.X509Certificate) cert;

                        //altNames an array or subject Alternative names
                        // pairs of <Integer(type), String(name)>

                        // IP addresses are of type 7
                        // Hostnames(DNS names) are of type 2
                        java.util.Collection<java.util.List<?>> altNames = x509Cert.getSubjectAlternativeNames();
                        // Null means the certificate carries no subject alternative name
                        // extension, so it cannot match.
                        if (altNames != null) {
                            for (java.util.List<?> altNameItem : altNames) {
                                // Each entry is a list of the name type followed by its value; for
                                // types 2 and 7 the value is a String, so the cast below holds
                                // only for those types.
                                Integer alternativeNameType = (Integer) altNameItem.get(0);
                                if (alternativeNameType == 2 || alternativeNameType == 7) { //hostname(DNS) or IP
                                    String alternativeName = (String) altNameItem.get(1);

                                    // Case-insensitive, so a requested name resolving to UPS1.LAN
                                    // matches a certificate entry ups1.lan.
                                    if (requestedHostName.equalsIgnoreCase(alternativeName)) {
                                        logger.trace("verify() - end Found a matching hostname {}",alternativeName);
                                        return true;
                                    }
                                    else {
                                        logger.trace("non matching hostname {}",alternativeName);
                                    }
                                } else {
                                    logger.trace("ignoring name of type {}", alternativeNameType);
                                }
                            }
                        } else {
                            logger.trace("No alternative names");
                        }
                    } else {
                        logger.trace("non X509 Certificate");

                    }
                }

                // resolve all subject alternative names, in order to compare against the requested hostname
                logger.trace( "verify() - Check if the certificates have IP addresses");
                // Reached only when no raw name matched; this pass lets an entry that resolves to
                // the same canonical name match, such as an IP address entry whose reverse lookup
                // gives the requested host name.
                for (java.security.cert.Certificate cert : certs) {
                    if (cert instanceof java.security.cert.X509Certificate) {
                        java.security.cert.X509Certificate x509Cert = (java.security.cert.X509Certificate) cert;

                        //altNames an array or subject Alternative names
                        // pairs of <Integer(type), String(name)>

                        // IP addresses are of type 7
                        // Hostnames(DNS names) are of type 2
                        java.util.Collection<java.util.List<?>> altNames = x509Cert.getSubjectAlternativeNames();
                        if (altNames != null) {
                            for (java.util.List<?> altNameItem : altNames) {
                                Integer alternativeNameType = (Integer) altNameItem.get(0);
                                if (alternativeNameType == 2 || alternativeNameType == 7) { //hostname(DNS) or IP
                                    String alternativeName = (String) altNameItem.get(1);

                                    // One DNS lookup per DNS or IP entry; an UnknownHostException
                                    // here leaves both loops at once and returns false without
                                    // trying the remaining names.
                                    String resolvedAlternativeName =  InetAddress.getByName(alternativeName).getCanonicalHostName();
                                    if(requestedHostName.equalsIgnoreCase(resolvedAlternativeName) ){
                                        logger.trace("verify() - end Found a matching resolved hostname {}" ,resolvedAlternativeName);
                                        return true;
                                    }
                                    else {
                                        logger.trace("non matching hostname {}",alternativeName);
                                    }
                                } else {
                                    logger.trace("ignoring name of type {}", alternativeNameType);
                                }
                            }
                        } else {
                            logger.trace("No alternative names");
                        }
                    } else {
                        logger.trace("non X509 Certificate");

                    }
                }
            } catch (javax.net.ssl.SSLPeerUnverifiedException ex) {
                // All three exceptions are logged and fall through to the false result below.
                logger.error("verify()",ex);
            } catch (java.net.UnknownHostException ex) {
                logger.error("verify()",ex);
            } catch (java.security.cert.CertificateParsingException ex) {
                logger.error("verify()",ex);
            }
            logger.debug("HostnameVerifier() end  - not found");
            return false;
        }

    }
}
