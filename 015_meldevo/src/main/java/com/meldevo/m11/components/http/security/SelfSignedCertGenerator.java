package com.meldevo.m11.components.http.security;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The Class SelfSignedCertGenerator.
 */
public class SelfSignedCertGenerator {
	
	/**  validity period in years. */
	private static int k10Years = 10;
	
	/** The Constant kCertificateEncryptionSize. */
	private static final int kCertificateEncryptionSize = 2048;
	
	/** The Constant kRSA. */
	private static final String kRSA = "RSA";
	
	/** The Constant kAlgorithmToUse. */
	private static final String kAlgorithmToUse = "SHA256withRSA";
	
	/** The cert key pair. */
	private KeyPair certKeyPair;
	
	/** The provider name. */
	private String providerName;
	
	/** The organisation. */
	private String organisation;
	
	/** The organisation unit. */
	private String organisationUnit;
	
	/** The country. */
	private String country;
	
	/** The state. */
	private String state;
	
	/** The email address. */
	private String emailAddress;
	
	/** The locality. */
	private String locality;
	
	/** The default commonName. */
	private String defaultCommonName;

	/**
	 * Instantiates a new self signed certificate generator.
	 *
	 * @param providerName the provider name
	 */
	public SelfSignedCertGenerator(String providerName) {
		this.providerName = providerName;
		// If the requested provider is not registered, BouncyCastle is registered and its name
		// replaces the requested one.
		if (Security.getProvider(providerName) == null) {
			BouncyCastleProvider p = new org.bouncycastle.jce.provider.BouncyCastleProvider();
			this.providerName = p.getName();
			Security.addProvider(p);
		}
	}
	
	/**
	 * Gets the self signed certificate.
	 *
	 * @return the self signed certificate
	 */
	public X509Certificate getSelfSignedCertificate() {
		X509Certificate cert = null;
		// Each call makes a new 2048-bit RSA pair and replaces the previous one, so getCertKeyPair
		// always matches the latest certificate.
		this.certKeyPair = generateKeyPair(kRSA, kCertificateEncryptionSize);
		try {
			cert = generateCert(getCommonName(), organisation, organisationUnit, locality, state, country, emailAddress, certKeyPair);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cert;
	}
	
	/**
	 * Generates a key pair given parameters "Algorithm" and "key size".
	 *
	 * @param algorithm the algorithm
	 * @param keysize the keysize
	 * @return the key pair
	 */
	private KeyPair generateKeyPair(String algorithm, int keysize) { 
		
		KeyPair key = null;
		
		String myprovidername = this.providerName;

		try {
			 KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, myprovidername);
			 generator.initialize(keysize, new SecureRandom());
			 key = generator.generateKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return key;
	}

	/**
	 * The cn= attribute of the certificate, taken from the default common name.
	 *
	 * @return the common name
	 */
	private String getCommonName() {
		
		// A null common name leaves the CN attribute out of the certificate.
		return defaultCommonName;		
	}

	/**
	 * Generate a cert using the keypair supplied and the following parameters listed.
	 *
	 * @param cn the cn
	 * @param org the org
	 * @param ou the ou
	 * @param locality the locality
	 * @param province the province
	 * @param country the country
	 * @param ema the ema
	 * @param keyPair the key pair
	 * @return the x509 certificate
	 * @throws InvalidKeyException the invalid key exception
	 * @throws SecurityException the security exception
	 * @throws SignatureException the signature exception
	 */
	private X509Certificate generateCert(String cn, String org, String ou,
			String locality, String province, String country, String ema, KeyPair keyPair)  
			throws InvalidKeyException,
			SecurityException, SignatureException {
		
		X509Certificate cert = null;

		Hashtable<DERObjectIdentifier, String> attrs = new Hashtable<DERObjectIdentifier, String>();
        Vector<DERObjectIdentifier> order = new Vector<DERObjectIdentifier>();
        
        // Attributes with null values are skipped.
        setAttribute(attrs, order, X509Principal.CN, cn);
        setAttribute(attrs, order, X509Principal.OU, ou);
        setAttribute(attrs, order, X509Principal.O, org);
        setAttribute(attrs, order, X509Principal.L, locality);
        setAttribute(attrs, order, X509Principal.ST, province);
        setAttribute(attrs, order, X509Principal.C, country);
        setAttribute(attrs, order, X509Principal.E, ema);
        
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		X509Principal issuer = new X509Principal(order, attrs);
        
        gen.reset();
		gen.setIssuerDN(issuer);

		
		Calendar earliestValidity = Calendar.getInstance();
		long earliestMillis = earliestValidity.getTimeInMillis();
		// notBefore is the current time and notAfter is ten calendar years later.
		earliestValidity.add(Calendar.YEAR, k10Years); 
		long latestMillis = earliestValidity.getTimeInMillis();
		gen.setNotBefore(new Date(earliestMillis));
		gen.setNotAfter(new Date(latestMillis));
		// Subject and issuer are the same name, which makes the certificate self-signed.
		gen.setSubjectDN(new X509Principal(order, attrs));
		gen.setPublicKey(keyPair.getPublic());
		gen.setSignatureAlgorithm(kAlgorithmToUse);
        // The serial is the current time in whole seconds, e.g. 1234567890 ms gives 1234567.
        // Certificates generated within the same second share a serial.
        gen.setSerialNumber(new BigInteger(Long.toString(System.currentTimeMillis() / 1000)));

        // Finally, ensure it's valid and signed properly:
		
		try {
			// cert is assigned before the checks run, so null is returned only when generate
			// itself fails.
			cert = gen.generate(keyPair.getPrivate(), this.providerName);
			cert.checkValidity(new Date());
			cert.verify(cert.getPublicKey());
		} catch (Exception e) {
		}
		
		return cert;
	}
	
    /**
     * Sets the attribute.
     *
     * @param attrs the attrs
     * @param order the order
     * @param oid the oid
     * @param value the value
     */
    private void setAttribute(Hashtable<DERObjectIdentifier, String> attrs, 
    		Vector<DERObjectIdentifier> order, 
    		DERObjectIdentifier oid, String value)
    {
        if (value != null)
        {
            attrs.put(oid, value);
            // Inserting at index 0 reverses the call order, so the final order is E, C, ST, L, O,
            // OU, CN.
            order.add(0, oid);
        }
    }
    
    public KeyPair getCertKeyPair() {
    	return this.certKeyPair;
    }
    
    
	/**
	 * Sets the provider name.
	 *
	 * @param providerName the new provider name
	 */
	public void setProviderName(String providerName) {
		// Unlike the constructor, this setter does not check or register the provider.
		this.providerName = providerName;
	}

	/**
	 * Sets the organisation.
	 *
	 * @param organisation the organisation
	 */
	public void setOrganisation(String organisation) {
		this.organisation = organisation;
	}

	/**
	 * Sets the organisation unit.
	 *
	 * @param organisationUnit the organisation unit
	 */
	public void setOrganisationUnit(String organisationUnit) {
		this.organisationUnit = organisationUnit;
	}

	/**
	 * Sets the country.
	 *
	 * @param country the country
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Sets the state.
	 *
	 * @param state the state
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Sets the email address.
	 *
	 * @param emailAddress the email address
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * Sets the locality.
	 *
	 * @param locality the locality
	 */
	public void setLocality(String locality) {
		this.locality = locality;
	}
	
	/**
	 * Sets the default commonName.
	 *
	 * @param defaultCommonName the new default commonName
	 */
	public void setDefaultCommonName(String defaultCommonName) {
		this.defaultCommonName = defaultCommonName;
	}
			
}
