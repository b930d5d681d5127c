/*
 * Builds a self-signed X.509 v3 certificate with a new 2048-bit RSA key pair, using a JCA provider
 * fixed at construction. Each getSelfSignedCertificate call makes a fresh key pair, keeps it in
 * certKeyPair, and signs a certificate whose issuer and subject are the same name, built from the
 * setter-supplied fields. Subject alternative names come from the common name, the host name and
 * each local address. Exceptions are caught inside, so callers see a null certificate rather than
 * an error.
 */
package com.meldevo.m11.components.http.security;

import com.meldevo.m11.application.IPUtils;
import com.meldevo.m11.components.http.WebServerUtils;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class SelfSignedCertGenerator
{
   private static Logger logger = Logger.getLogger(SelfSignedCertGenerator.class);
   private static final String kAlgorithmToUse = "SHA256withRSA";
   private static final String kRSA = "RSA";
   /**
    * Key length in bits, passed to KeyPairGenerator.initialize.
    */
   private static final int kCertificateEncryptionSize = 2048;

   //In Years
   private static int k10Years = 10;

   /**
    * Used for both key generation and signing; replaced by Bouncy Castle's own name when the
    * requested provider is not registered.
    */
   private String providerName;

   private String defaultCommonName;

   private String organisation;

   private String organisationUnit;

   private String country;

   private String state;

   private String emailAddress;

   private String locality;

   /**
    * Null until the first getSelfSignedCertificate call, then overwritten by every later call.
    */
   private KeyPair certKeyPair;

   public SelfSignedCertGenerator(String providerName)
   {
      this.providerName = providerName;
      // Security.getProvider returns null for an unregistered name; Bouncy Castle is then
      // registered for the whole JVM and its name is used from then on.
      Provider p = Security.getProvider(providerName);
      if (p == null)
      {
         p = new BouncyCastleProvider();
         this.providerName = p.getName();
         Security.addProvider(p);
      }

   }

   //==============================================
   // METHODS FOR RETRIEVING THE CERTIFICATE
   //==============================================

   public X509Certificate getSelfSignedCertificate()
   {
      //Generate a key pair
      X509Certificate defaultX509Certificate = null;
      // A new pair on every call means two calls yield certificates with different keys, and only
      // the latest pair is kept.
      certKeyPair = generateKeyPair(kRSA, kCertificateEncryptionSize);

      try
      {
         // Fields left null are simply left out of the name; any exception, including a missing
         // key pair, is printed and gives null.
         defaultX509Certificate = generateCert(getCommonName(), organisation, organisationUnit, locality, state, country, emailAddress, certKeyPair);

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return defaultX509Certificate;

   }

   /**
    * Returns null if the algorithm or provider is unavailable; generateCert then throws at
    * getPublic, which getSelfSignedCertificate catches.
    */
   private KeyPair generateKeyPair(String keyAlgorithm, int keyLength)
   {
      KeyPairGenerator kpGen = null;
      KeyPair keyPair = null;

      try
      {
         kpGen = KeyPairGenerator.getInstance(keyAlgorithm, providerName);
         kpGen.initialize(keyLength, new SecureRandom());
         keyPair = kpGen.generateKeyPair();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return keyPair;
   }

   private String getCommonName()
   {
      String ipAddress = defaultCommonName;

      return ipAddress;
   }

   // ======================================================================
   // GENERATION of the ACTUAL CERTIFICATE and other UTILITY METHODS
   // ======================================================================

   private X509Certificate generateCert(String commonName, String organization, String organizationalUnit, String city, String state, String country, String emailAddress, KeyPair keyPair) throws InvalidKeyException, SecurityException, SignatureException
   {
      X509Certificate result = null;
      // attrs holds each attribute's value; order holds the sequence in which X509Principal writes
      // them.
      Hashtable<DERObjectIdentifier, String> attrs = new Hashtable<DERObjectIdentifier, String>();
      Vector<DERObjectIdentifier> order = new Vector<DERObjectIdentifier>();

      // Because setAttribute inserts at index 0, order ends reversed: with every field set it
      // reads E, C, ST, L, O, OU, CN.
      setAttribute(attrs, order, X509Principal.CN, commonName);
      setAttribute(attrs, order, X509Principal.OU, organizationalUnit);
      setAttribute(attrs, order, X509Principal.O, organization);
      setAttribute(attrs, order, X509Principal.L, city);
      setAttribute(attrs, order, X509Principal.ST, state);
      setAttribute(attrs, order, X509Principal.C, country);
      setAttribute(attrs, order, X509Principal.E, emailAddress);

      X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
      certificateGenerator.reset();
      // Issuer and subject use the same name, which is what makes it self-signed;
      // SecurityCertificateManager.isUsingDefaultCertificate compares issuers, so they match only
      // while these fields stay unchanged.
      certificateGenerator.setIssuerDN(new X509Principal(order, attrs));

      //Setup the validity dates for the created cert
      Calendar calendar = Calendar.getInstance();
      // Calendar.add moves the end ten calendar years from now, so leap days are handled by the
      // calendar rather than by a fixed millisecond span.
      Long startDate = calendar.getTimeInMillis();
      calendar.add(Calendar.YEAR, k10Years);
      Long endDate = calendar.getTimeInMillis();
      certificateGenerator.setNotBefore(new Date(startDate));
      certificateGenerator.setNotAfter(new Date(endDate));

      certificateGenerator.setSubjectDN(new X509Principal(order, attrs));
      certificateGenerator.setPublicKey(keyPair.getPublic());
      // The serial set next is the current time in whole seconds, so two certificates made in the
      // same second share a serial.
      certificateGenerator.setSignatureAlgorithm(kAlgorithmToUse);

      //Create a serial no for the certificate
      certificateGenerator.setSerialNumber(new BigInteger(Long.toString(System.currentTimeMillis() / 1000L)));

      // Add Subject Alternative name extensions, based on the local ip addresses
      // (and common name and hostname as DNS names, unless commonName is an IP address)
      ASN1EncodableVector altNameVec = new ASN1EncodableVector();
      // A leading digit is taken as an IPv4 literal, so no DNS names are added for it or the host
      // name; a null or empty common name throws here and the caller gets null.
      if (!Character.isDigit(commonName.charAt(0)))
      {
         altNameVec.add(new GeneralName(GeneralName.dNSName, commonName));
         String hostname = WebServerUtils.getHostname();
         // Skipped when equal to the common name, to avoid a duplicate DNS entry.
         if (hostname != null && !hostname.equals(commonName))
         {
            altNameVec.add(new GeneralName(GeneralName.dNSName, hostname));
         }
      }

      Vector<InetAddress> localIPs = IPUtils.getLocalhostAddresses(false);

      // Every local address contributes two entries, one iPAddress and one dNSName.
      for (InetAddress localIP : localIPs)
      {
         String localIPString = localIP.getHostAddress();
         if (localIP instanceof Inet6Address)
         {
            logger.debug(localIPString + " isLinkLocal=" + localIP.isLinkLocalAddress() + " isSiteLocal=" + localIP.isSiteLocalAddress());
            // Strips an IPv6 scope suffix, e.g. "fe80::1%eth0" becomes "fe80::1"; an index of 0 or
            // -1 leaves the string unchanged.
            int percentIndex = localIPString.indexOf("%");
            if (percentIndex > 0)
            {
               localIPString = localIPString.substring(0, percentIndex);
            }

            // The bracketed DNS form of the same example is "[fe80::1]".
            altNameVec.add(new GeneralName(GeneralName.iPAddress, localIPString));
            // add as DNS name in bracketed form
            altNameVec.add(new GeneralName(GeneralName.dNSName, "[" + localIPString + "]"));
         }
         else
         {
            altNameVec.add(new GeneralName(GeneralName.iPAddress, localIPString));
            altNameVec.add(new GeneralName(GeneralName.dNSName, localIPString));
         }
      }
      // The extension is added only when at least one name was found, and is marked non-critical.
      if (altNameVec.size() > 0)
      {
         GeneralNames subjectAltName = new GeneralNames(new DERSequence(altNameVec));
         certificateGenerator.addExtension(X509Extensions.SubjectAlternativeName, false, subjectAltName);
      }
      try
      {
         // Exceptions from signing or the checks that follow are discarded; if generate itself
         // fails, result stays null.
         result = certificateGenerator.generate(keyPair.getPrivate(), providerName);
         // Ensure generated certificate is valid now
         result.checkValidity(new Date());
         // Verify generated certificate has been signed by its own private
         // key
         result.verify(result.getPublicKey());
      }
      catch (Exception e)
      {
      }

      return result;
   }

   /**
    * Null values are skipped, so they take no place in the name.
    */
   private void setAttribute(Hashtable<DERObjectIdentifier, String> attrs, Vector<DERObjectIdentifier> order, DERObjectIdentifier oid, String value)
   {
      if (value != null)
      {
         attrs.put(oid, value);
         order.add(0, oid);
      }
   }

   /**
    * @return the certKeyPair
    */
   public KeyPair getCertKeyPair()
   {
      // SecurityCertificateManager stores this pair's private key next to the certificate, so it
      // must be read after getSelfSignedCertificate to match it.
      return certKeyPair;
   }

   // ============================================
   // SETTER methods
   // ============================================

   public void setProviderName(String providerName)
   {
      // No registration happens here; a name the JCA does not know makes key generation fail and
      // the next certificate null.
      this.providerName = providerName;
   }

   public void setOrganisation(String organisation)
   {
      this.organisation = organisation;
   }

   public void setOrganisationUnit(String organisationUnit)
   {
      this.organisationUnit = organisationUnit;
   }

   public void setCountry(String country)
   {
      this.country = country;
   }

   public void setState(String state)
   {
      this.state = state;
   }

   public void setEmailAddress(String emailAddress)
   {
      this.emailAddress = emailAddress;
   }

   public void setLocality(String locality)
   {
      this.locality = locality;
   }

   public void setDefaultCommonName(String defaultCommonName)
   {
      this.defaultCommonName = defaultCommonName;
   }
}
