/*
 * Builds self-signed X.509 certificates with Bouncy Castle. Each getSelfSignedCertificate call
 * makes a new 2048-bit RSA key pair and keeps it for getCertKeyPair. It then signs a certificate
 * whose issuer and subject are the same name, built from the set name fields. The subject
 * alternative names come from addIPAddresses, which combines the common name, the host name and
 * the local addresses returned by IPUtils. The setters must be called before generating, because
 * the fields are read only then, and getCertKeyPair matches only the most recently generated
 * certificate.
 */
package com.meldevo.m11.components.http.security;

import com.meldevo.m11.application.IPUtils;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.util.Utils;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SelfSignedCertGenerator
{
	private static Logger logger = LogManager.getLogger(SelfSignedCertGenerator.class);
	/**
	 * Validity length in years, added to the start time in generateCert.
	 */
	private static int k10Years = 10;

	/**
	 * Overwritten by every getSelfSignedCertificate call; it is null before the first call or
	 * after key generation fails.
	 */
	private KeyPair certKeyPair;

	private static final int kCertificateEncryptionSize = 2048;
	private static final String kRSA = "RSA";
	/**
	 * The signature algorithm must suit the RSA key type above.
	 */
	private static final String kAlgorithmToUse = "SHA512withRSA";

	/**
	 * Provider used for key generation, signing and certificate conversion. It may differ from the
	 * name passed to the constructor.
	 */
	private String providerName;
	private String organisation;
	private String organisationUnit;
	private String country;
	private String state;
	private String emailAddress;
	private String locality;
	private String defaultCommonName;

	public SelfSignedCertGenerator(String selectedProviderName)
	{
		logger.traceEntry();

		providerName = selectedProviderName;

		// Initialise SecurityProvider
		if(Security.getProvider(providerName) == null)
		{
			BouncyCastleProvider bcProvider = new BouncyCastleProvider();
			providerName = bcProvider.getName();
			Security.addProvider(bcProvider);
		}
	}

	/**
	 * Generates a self signed certificate
	 */
	public X509Certificate getSelfSignedCertificate()
	{
		logger.traceEntry();
		X509Certificate cert = null;
		certKeyPair = generateKeyPair(kRSA, kCertificateEncryptionSize);

		// The assert runs only when assertions are enabled. Otherwise a null key pair makes
		// generateCert throw at getPublic; that exception is caught below, logged, and the result
		// is null.
		assert certKeyPair != null;
		try
		{
			String defaultCommonName = getCommonName();
			cert = generateCert(defaultCommonName, organisation, organisationUnit, locality, state, country, emailAddress, certKeyPair);
		}
		catch(Exception ce)
		{
			logger.error("Generate Cert Error occurred: " + ce);
		}
		return cert;
	}

	private KeyPair generateKeyPair(String pAlg, int pKeyLength)
	{
		logger.traceEntry();
		KeyPair keyPair = null;
		try
		{
			// Generate a key pair of the given algorithm and length
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(pAlg, providerName);
			// The length is the modulus size in bits, here 2048. An unknown algorithm or provider
			// is logged and null is returned.
			kpg.initialize(pKeyLength, Utils.getSecureRandom());
			keyPair = kpg.generateKeyPair();
		}
		catch(Exception e)
		{
			logger.error("KeyPairGenerator Error occurred: " + e);
		}

		return keyPair;
	}

	private String getCommonName()
	{
		return defaultCommonName;
	}

	/*
	 * Using RDN values (relative distinguished names e.g. a common name) generate a self signed certificate
	 */
	private X509Certificate generateCert(String cn, String o, String ou, String l, String st, String c, String eA, KeyPair keyPair) throws InvalidKeyException, SecurityException, SignatureException
	{
		logger.traceEntry();
		X509Certificate cert = null;

		// Issuer and subject get the same attributes in the same order, so the certificate names
		// itself as its own issuer.
		X500NameBuilder x500Builder = new X500NameBuilder(BCStyle.INSTANCE);
		x500Builder.addRDN(BCStyle.CN, cn);
		x500Builder.addRDN(BCStyle.OU, ou);
		x500Builder.addRDN(BCStyle.O, o);
		x500Builder.addRDN(BCStyle.L, l);
		x500Builder.addRDN(BCStyle.ST, st);
		x500Builder.addRDN(BCStyle.C, c);
		x500Builder.addRDN(BCStyle.E, eA);

		X500NameBuilder x500Subject = new X500NameBuilder(BCStyle.INSTANCE);
		x500Subject.addRDN(BCStyle.CN, cn);
		x500Subject.addRDN(BCStyle.OU, ou);
		x500Subject.addRDN(BCStyle.O, o);
		x500Subject.addRDN(BCStyle.L, l);
		x500Subject.addRDN(BCStyle.ST, st);
		x500Subject.addRDN(BCStyle.C, c);
		x500Subject.addRDN(BCStyle.E, eA);

		// Validity runs from now to ten years later. The same Calendar is advanced, so beforeNow
		// must be read before the add.
		Calendar startDate = Calendar.getInstance();
		Date beforeNow = startDate.getTime();
		startDate.add(Calendar.YEAR, k10Years);
		Date later = startDate.getTime();

		SecureRandom random = Utils.getSecureRandom();
		// The serial is the current time in milliseconds plus a random offset from 1000 to 10999.
		// With a time M and nextDouble 0.25, it is M + 2500 + 1000 = M + 3500.
		X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(x500Builder.build(), BigInteger.valueOf(System.currentTimeMillis() + (long) (random.nextDouble() * 10000) + 1000), beforeNow, later, x500Subject.build(), keyPair.getPublic());

		try
		{
			// An empty common name makes addIPAddresses throw at charAt(0); that exception is
			// caught below, and cert stays null.
			ArrayList<GeneralName> addresses = addIPAddresses(cn);

			GeneralName[] generalNames = addresses.toArray(new GeneralName[addresses.size()]);
			GeneralNames subjectAlternativeNames = new GeneralNames(generalNames);

			// The subject alternative name extension is marked non-critical.
			v3CertGen.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false, subjectAlternativeNames);

			// Generate the certificate
			ContentSigner ce = new JcaContentSignerBuilder(kAlgorithmToUse).setProvider(providerName).build(keyPair.getPrivate());
			X509CertificateHolder cHolder = v3CertGen.build(ce);

			cert = new JcaX509CertificateConverter().setProvider(providerName).getCertificate(cHolder);

			// Checks the certificate against the current time, then verifies its signature with
			// its own public key, confirming that the signing key matches the embedded public key.
			cert.checkValidity(new Date());

			cert.verify(cert.getPublicKey());
		}
		catch(Exception cause)
		{
			logger.error("Cert Generation Error occurred: " + cause);
		}

		return cert;
	}

	public KeyPair getCertKeyPair()
	{
		return certKeyPair;
	}

	public void setProviderName(String providerName)
	{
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

	/**
	 * A common name that starts with a non-digit is treated as a host name and added as a DNS
	 * name, together with the machine's host name when that differs. A common name starting with a
	 * digit, such as an IPv4 address, is listed only if it appears among the local addresses.
	 */
	public ArrayList<GeneralName> addIPAddresses(String commonName)
	{
		ArrayList<GeneralName> result = new ArrayList<GeneralName>();
		boolean hasIpv6 = false;
		boolean hasIpv4 = false;
		// is the common name an IP address?
		if(!Character.isDigit(commonName.charAt(0)))
		{
			result.add(new GeneralName(GeneralName.dNSName, commonName));
			String hostName = WebServerUtils.getHostname();
			if(hostName != null && !hostName.equals(commonName))
			{
				result.add(new GeneralName(GeneralName.dNSName, hostName));
			}
		}

		// Every returned local address becomes an iPAddress entry; IPv6 addresses also get a
		// bracketed DNS form.
		for(InetAddress addr : (Vector<InetAddress>) (Vector) IPUtils.getLocalhostAddresses(true))
		{
			String ip = addr.getHostAddress();
			if(addr instanceof Inet6Address)
			{
				hasIpv6 = true;

				logger.info(ip + " isLinkLocal=" + ((Inet6Address) addr).isLinkLocalAddress() + " isSiteLocal=" + ((Inet6Address) addr).isSiteLocalAddress());

				// Cuts off the zone suffix, so "fe80:0:0:0:0:0:0:1%eth0" becomes
				// "fe80:0:0:0:0:0:0:1". A '%' at index 0 is not treated as a suffix.
				int i = ip.indexOf("%");
				if(i > 0)
				{
					// Strip the postfix, that is just the ifc name, not actually part of the address.
					ip = ip.substring(0, i);
				}

				result.add(new GeneralName(GeneralName.iPAddress, ip)); // ipv6
				// Every address, IPv4 or IPv6, is stored as iPAddress; the bracketed dNSName
				// form matches how an IPv6 host appears in a URL.
				result.add(new GeneralName(GeneralName.dNSName, "[" + ip + "]"));
			}
			else
			{
				hasIpv4 = true;

				result.add(new GeneralName(GeneralName.iPAddress, ip));
			}
		}
		// Loopback entries are added once per address family, and only when at least one address
		// of that family was found.
		if(hasIpv6)
		{
			result.add(new GeneralName(GeneralName.iPAddress, "0:0:0:0:0:0:0:1"));
			result.add(new GeneralName(GeneralName.dNSName, "[::1]"));
		}
		if(hasIpv4)
		{
			result.add(new GeneralName(GeneralName.dNSName, "localhost"));
			result.add(new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
		}

		return result;
	}

}
