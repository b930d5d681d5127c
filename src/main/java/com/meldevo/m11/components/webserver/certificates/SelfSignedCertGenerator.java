/*
 * Builds a self-signed X.509 certificate from a newly generated 4096-bit RSA key pair, signed with
 * SHA256withRSA and valid for one year from creation. getSelfSignedCertificate drives the flow:
 * generateKeyPair creates the pair and keeps it in certKeyPair, then generateCert builds the
 * issuer and subject names from the fields, signs the certificate and checks it against its own
 * public key. A caller that needs the private key must read getCertKeyPair after
 * getSelfSignedCertificate, because each call replaces the stored pair. Failures are logged and
 * show up as a null certificate rather than an exception.
 */
package com.meldevo.m11.components.webserver.certificates;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SelfSignedCertGenerator {

	private static final Logger LOGGER = LogManager.getLogger(SelfSignedCertGenerator.class);

	/**
	 * Validity length in calendar years, added to the start time in generateCert; with 1, the
	 * certificate expires one year after the instant it was built.
	 */
	private static int MAX_CERTIFICATE_VALIDITY_PERIOD = 1;

	// RSA key size in bits
	private static final int kCertificateEncryptionSize = 4096;

	private static final String kRSA = "RSA";

	/**
	 * Pair behind the most recent certificate; null before the first call or when key generation
	 * failed.
	 */
	private KeyPair certKeyPair;

	private static final String kAlgorithmToUse = "SHA256withRSA";

	private String organisation = "";
	private String organisationUnit = "";
	private String country = "JP";
	private String state = "Tokyo";
	private String locality = "Tokyo";
	/**
	 * Fallback returned by getServerFQDN when the local host cannot be resolved; null unless
	 * setDefaultFQDN is called.
	 */
	private String defaultFQDN = null;

	private String subjectCommonName = "APC Software Application";
	private String issuerCommonName = "APC Software";

	public SelfSignedCertGenerator(String subjectCommonName, String issuerCommonName, String organisation,
			String organisationUnit) {

		this();
		setSubjectCommonName(subjectCommonName);
		this.issuerCommonName = issuerCommonName;
		setOrganisation(organisation);
		setOrganisationUnit(organisationUnit);

	}

	public SelfSignedCertGenerator() {
	}

	public X509Certificate getSelfSignedCertificate() {

		X509Certificate cert = null;

		// A fresh pair is made on every call, so each certificate gets its own key and any earlier
		// pair held here is discarded.
		certKeyPair = generateKeyPair(kRSA, kCertificateEncryptionSize);

		if (certKeyPair != null) {

			String fqdn = getServerFQDN();
			LOGGER.debug("SelfSignedCertGenerator.getSelfSignedCert() - Generating cert for common name: {}", fqdn);

			try {
				// The FQDN is looked up again here. The subject is built from subjectCommonName, so
				// the FQDN does not appear in the certificate.
				cert = generateCert(subjectCommonName, getServerFQDN(), issuerCommonName, organisation,
						organisationUnit, locality, state, country, certKeyPair);
			} catch (Exception ex) {
				// Signing and verification errors that generateCert throws end up here and are
				// only logged, so the method returns null.
				LOGGER.debug("SelfSignedCertGenerator.getSelfSignedCert() error:", ex);
			}
		}

		return cert;
	}

	private KeyPair generateKeyPair(String algo, int keySize) {

		KeyPair keyPair = null;

		// ----- CREATE KEY PAIR
		try {
			KeyPairGenerator kpg;
			kpg = KeyPairGenerator.getInstance(algo);
			// DRBG is the standard SecureRandom algorithm name for a deterministic random bit
			// generator; if the platform lacks it, getInstance throws and keyPair stays null.
			kpg.initialize(keySize, SecureRandom.getInstance("DRBG"));
			keyPair = kpg.generateKeyPair();
		} catch (Exception ex) {
			LOGGER.debug("SelfSignedCertGenerator.generatekeyPair() KeyPairGenerator exception=", ex);
		}

		return keyPair;
	}

	private String getServerFQDN() {

		String serverFQDN = this.defaultFQDN;

		try {
			InetAddress addr = InetAddress.getLocalHost();
			// getCanonicalHostName returns the textual IP address when the reverse lookup fails,
			// so the result is not always a host name.
			serverFQDN = addr.getCanonicalHostName();
		} catch (UnknownHostException e) {
			LOGGER.debug("Got and UnknownHostException when trying to retrieve the Local Host.", e);
		}
		return serverFQDN;
	}

	/**
	 * Issuer and subject share the same OU, O, L, ST and C values and differ only in CN, and the
	 * certificate is signed with the private key that matches its own public key, which is what
	 * makes it self-signed.
	 */
	private X509Certificate generateCert(String subjectCommonName, String serverFQDN, String issuerCommonName,
			String organisation, String organisationUnit, String locality, String state, String country, KeyPair pair)
			throws InvalidKeyException, SecurityException, SignatureException {

		X509Certificate cert = null;

		// ----- create start and expiry dates
		Calendar expiry = Calendar.getInstance();
		long startMilliseconds = expiry.getTimeInMillis();
		// Both dates come from the same Calendar, so validity starts now and ends
		// MAX_CERTIFICATE_VALIDITY_PERIOD calendar years later.
		expiry.add(Calendar.YEAR, MAX_CERTIFICATE_VALIDITY_PERIOD);
		long endMilliseconds = expiry.getTimeInMillis();
		Date startValidDate = new Date(startMilliseconds);
		Date endValidDate = new Date(endMilliseconds);

		// serial number
		BigInteger serialNumber = BigInteger.valueOf(System.currentTimeMillis());

		// ----- CREATE ISSUER
		X500NameBuilder issuerBuilder = new X500NameBuilder(BCStyle.INSTANCE);
		issuerBuilder.addRDN(BCStyle.CN, issuerCommonName);
		issuerBuilder.addRDN(BCStyle.OU, organisationUnit);
		issuerBuilder.addRDN(BCStyle.O, organisation);
		issuerBuilder.addRDN(BCStyle.L, locality);
		issuerBuilder.addRDN(BCStyle.ST, state);
		issuerBuilder.addRDN(BCStyle.C, country);

		// ----- create subject
		X500NameBuilder subjectBuilder = new X500NameBuilder(BCStyle.INSTANCE);
		subjectBuilder.addRDN(BCStyle.CN, subjectCommonName);
		subjectBuilder.addRDN(BCStyle.OU, organisationUnit);
		subjectBuilder.addRDN(BCStyle.O, organisation);
		subjectBuilder.addRDN(BCStyle.L, locality);
		subjectBuilder.addRDN(BCStyle.ST, state);
		subjectBuilder.addRDN(BCStyle.C, country);

		try {
			ContentSigner sigGen = new JcaContentSignerBuilder(kAlgorithmToUse).build(pair.getPrivate());
			// The serial number is the current time in milliseconds, so two certificates built in
			// the same millisecond get the same serial.
			X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(issuerBuilder.build(), serialNumber,
					startValidDate, endValidDate, subjectBuilder.build(), pair.getPublic());
			X509CertificateHolder certHolder = v3CertGen.build(sigGen);
			cert = new JcaX509CertificateConverter().getCertificate(certHolder);
			// verify before returning
			LOGGER.debug("SelfSignedCertGenerator.generateCert() - Verifying Cert.");
			// Verifying with the certificate's own public key confirms that the two halves of the
			// pair match; a mismatch throws SignatureException or InvalidKeyException, which this
			// method passes on to its caller.
			cert.verify(cert.getPublicKey());
			LOGGER.debug("SelfSignedCertGenerator.generateCert() - Cert is valid.");
		} catch (OperatorCreationException | CertificateException | NoSuchAlgorithmException
				| NoSuchProviderException ex) {
			LOGGER.error("Error ereating self signed cert:", ex);
		}

		return cert;
	}

	/**
	 * Returns the pair used for the last certificate; read it after getSelfSignedCertificate and
	 * before any further call so the key matches that certificate.
	 */
	public KeyPair getCertKeyPair() {
		return certKeyPair;
	}

	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}

	public void setOrganisationUnit(String organisationUnit) {
		this.organisationUnit = organisationUnit;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public void setDefaultFQDN(String hostName) {
		this.defaultFQDN = hostName;
	}

	public String getSubjectCommonName() {
		return subjectCommonName;
	}

	public void setSubjectCommonName(String subjectCommonName) {
		this.subjectCommonName = subjectCommonName;
	}
}
