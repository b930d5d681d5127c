/*
 * Stateless helpers that read X509Certificate objects: the earliest expiry and date validity of a
 * chain, parsing a distinguished name into RDN strings, key size, common name, SHA-1 thumbprint,
 * RFC 2253 subject and issuer names, an alias made from subject and serial, parsing a certificate
 * from a string, and self-signed and CA checks. Several helpers build on others, with thumbprints
 * as the fallback when a name is blank. Most failures are logged and turned into a default result,
 * such as an empty string, null, false or an empty list. generateCert is the exception: it
 * rethrows.
 */
package com.meldevo.pcns.trustmanagement;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import lombok.NonNull;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class CertificateUtils
{

   /**
    * Attribute names put in place of the email OIDs when subject and issuer names are formatted.
    */
   private static final String VERISIGN_EMAIL_ADDRESS = "E";
   private static final String PKCS_9_EMAIL_ADDRESS = "emailAddress";
   public static final Logger logger = LogManager.getLogger(CertificateUtils.class);

   /**
    * An empty list yields null. Otherwise a leaf that expires before its CA makes the leaf's
    * notAfter date the result.
    */
   public Date findExpiryDate(@NonNull List<X509Certificate> certList)
   {
      // The earliest expiry date in the chain
      return certList.stream().map(X509Certificate::getNotAfter).min(Comparator.naturalOrder()).orElse(null);
   }

   /**
    * Checks each certificate against the current time and stops at the first one that is expired
    * or not yet valid; an empty list counts as valid.
    */
   public boolean verifyCertificateDate(@NonNull List<X509Certificate> certList)
   {
      boolean isValid = true;
      try
      {
         for (X509Certificate cert : certList)
         {
            cert.checkValidity();
         }
      }
      catch (CertificateExpiredException | CertificateNotYetValidException e)
      {
         isValid = false;
      }
      return isValid;
   }

   /**
    * Gives the same result as verifyCertificateDate.
    */
   public boolean findValidity(@NonNull List<X509Certificate> certList)
   {
      return verifyCertificateDate(certList);
   }

   /**
    * A malformed name is logged and gives an empty list instead of an exception. LdapName indexes
    * RDNs from the right, so "CN=a,O=b" becomes ["O=b", "CN=a"].
    */
   public List<String> parseRdn(@NonNull String distinguishedName)
   {
      List<String> rdnList = new ArrayList<>();
      try
      {
         LdapName parsedDn = new LdapName(distinguishedName);
         List<Rdn> rawRdns = parsedDn.getRdns();
         rdnList.addAll(rawRdns.stream().map(Rdn::toString).collect(Collectors.toList()));
      }
      catch (InvalidNameException e)
      {
         logger.debug("parseRdn() - Failed to parse distinguished name: {}", distinguishedName, e);
      }
      logger.debug("parseRdn() - Returning: {}", rdnList);
      return rdnList;
   }

   /**
    * For RSA the result is the modulus length, for example 2048 for a 2048-bit key.
    */
   public int getKeySize(@NonNull PublicKey key)
   {

      if (key instanceof RSAPublicKey)
      {
         return ((RSAPublicKey) key).getModulus().bitLength();
      }
      // For other key types this measures the whole encoded key structure, so it is larger than
      // the nominal key size.
      BigInteger bi = new BigInteger(key.getEncoded());
      return bi.bitLength();
   }

   /**
    * Returns only the value of the first CN attribute, and an empty string when there is no CN or
    * encoding fails.
    */
   public String getCommonName(@NonNull X509Certificate certificate)
   {
      String commonName = "";
      try
      {
         X509CertificateHolder x509CertHolder = new JcaX509CertificateHolder(certificate);
         X500Name x500Name = x509CertHolder.getSubject();

         RDN[] rdn = x500Name.getRDNs(BCStyle.CN);

         if ((rdn.length > 0) && (rdn[0] != null))
         {
            ASN1Encodable commonNameObj = rdn[0].getFirst().getValue();
            commonName = IETFUtils.valueToString(commonNameObj);
         }
         logger.debug("getCommonName() - Common Name Found {}", commonName);
      }
      catch (CertificateEncodingException exception)
      {
         logger.debug("getCommonName() - Could not find Common Name");
      }
      return commonName;
   }

   /**
    * Lowercase hex SHA-1 of the DER encoding, 40 characters long, or null if encoding fails.
    */
   public String getThumbprint(@NonNull X509Certificate certificate)
   {
      String sha1 = null;
      try
      {
         sha1 = DigestUtils.sha1Hex(certificate.getEncoded());
      }
      catch (CertificateEncodingException e)
      {
         logger.debug("getThumbprint() - Exception creating certificate thumbprint", e);
      }
      return sha1;
   }

   public String getCommonNameOrThumbprint(@NonNull X509Certificate certificate)
   {
      String result = getCommonName(certificate);

      // isBlank also treats whitespace-only names as missing; the fallback thumbprint can itself
      // be null.
      if (StringUtils.isBlank(result))
      {
         result = getThumbprint(certificate);
      }
      logger.debug("getCommonNameOrThumbprint() - result: {}", result);
      return result;
   }

   public String getDistinguishedNameOrThumbprint(@NonNull X509Certificate cert)
   {
      String result = getSubjectName(cert);

      if (StringUtils.isBlank(result))
      {
         result = getThumbprint(cert);
      }
      logger.debug("getDistinguishedNameOrThumbprint() - result: {}", result);
      return result;
   }

   /**
    * For example, subject "CN=host" with serial 255 gives "CN=host-ff"; both arguments are
    * strings, so MessageFormat applies no number formatting.
    */
   public String getCertificateAlias(@NonNull X509Certificate cert)
   {
      String subjectName = getSubjectName(cert);
      String sn = getSerialNumberAsHex(cert);
      return MessageFormat.format("{0}-{1}", subjectName, sn);
   }

   public String getSerialNumberAsHex(@NonNull X509Certificate cert)
   {
      // BigInteger.toString(16) gives lowercase hex with no leading zeros.
      String serialNumber = cert.getSerialNumber().toString(16);
      return StringUtils.trim(serialNumber);
   }

   /**
    * Parses the string's bytes with CertificateFactory. A null string throws NullPointerException,
    * and a parse failure is logged and then rethrown to the caller.
    */
   public X509Certificate generateCert(String certificateString) throws CertificateException
   {
      logger.debug("generateCert() - start");
      InputStream certStream;
      X509Certificate certificate = null;
      try
      {
         certStream = new ByteArrayInputStream(certificateString.getBytes());
         CertificateFactory certFactory = CertificateFactory.getInstance("X509");

         certificate = (X509Certificate) certFactory.generateCertificate(certStream);
      }
      catch (CertificateException e)
      {
         logger.error("generateCert() - CertificateException: {}", e);
         throw e;
      }
      logger.debug("generateCert() - end");
      return certificate;
   }

   /**
    * Determines if the given certificate is self-signed.
    *
    * @param cert
    *           the certificate to check
    * @return true if the certificate is self-signed, false otherwise
    */
   public boolean isSelfSigned(@NonNull X509Certificate cert)
   {
      boolean selfSigned = false;
      try
      {
         // Try to verify certificate signature with its own public key
         PublicKey key = cert.getPublicKey();
         // Only a certificate whose issuer equals its subject is tested; a failed verify throws
         // and is caught, so the method returns false.
         if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()))
         {
            cert.verify(key);
            selfSigned = true;
         }
      }
      catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException
            | SignatureException e)
      {
         logger.debug("isSelfSigned() - Failed to verify that certificate was self signed: ", e);
      }
      logger.debug("isSelfSigned() - Certificate {} is self signed: {}", cert.getSubjectX500Principal().getName(),
            selfSigned);
      return selfSigned;
   }

   public boolean isCertificateAuthority(@NonNull X509Certificate cert)
   {
      boolean isCa = false;
      // getKeyUsage returns null when the certificate has no key usage extension, and then the
      // result is false.
      boolean[] keyUsage = cert.getKeyUsage();
      if (keyUsage != null)
      {
         try
         {
            // The array index comes from the KeyUsage constant; a shorter array throws, which is
            // caught and treated as not a CA.
            isCa = keyUsage[KeyUsage.KEY_CERT_SIGN.getValue()];
         }
         catch (ArrayIndexOutOfBoundsException e)
         {
            logger.debug("isCertificateAuthority() - Failed to determine if the cert is a certificate authority. Assuming it is not.");
         }
      }

      logger.debug("isCertificateAuthority() - Certificate {} has signing key usage enabled: {}",
            cert.getSubjectX500Principal().getName(), isCa);
      return isCa;
   }

   public String getSubjectName(@NonNull X509Certificate cert)
   {
      // RFC 2253 format, with the OID map so that email attributes print as names instead of
      // dotted OIDs.
      return cert.getSubjectX500Principal().getName(X500Principal.RFC2253, getExtensionOidMap());
   }

   public String getIssuerName(@NonNull X509Certificate cert)
   {
      return cert.getIssuerX500Principal().getName(X500Principal.RFC2253, getExtensionOidMap());
   }

   /**
    * Map the email address OIDs to the names used when formatting distinguished names.
    *
    * @return a map of OIDs to names, the names being used for email extensions
    */
   private Map<String, String> getExtensionOidMap()
   {
      // A new map is built on every call.
      Map<String, String> extensionOidMap = new HashMap<>();

      extensionOidMap.put(BCStyle.EmailAddress.getId(), PKCS_9_EMAIL_ADDRESS);
      extensionOidMap.put(BCStyle.E.getId(), VERISIGN_EMAIL_ADDRESS);

      return extensionOidMap;
   }
}
