package com.meldevo.m11.components.webserver.certificates;

import com.meldevo.m11.debug.M11Debug;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Class used for manipulating the webservers certificates. Currently a very
 * simple manager
 */
public class SecurityCertificateManager {
	private static final transient Logger logger = LogManager
			.getLogger(SecurityCertificateManager.class);
	private static final String kKeystoreDefault = "keystore";
	private static final String kKeystoreDirectory = "/etc/";
	private static final String kJettyHome = "jetty.home";
	private static final String X_509 = "X.509";

	private SelfSignedCertGenerator selfSignedCertGenerator;
	private File keystoreFile = null;
	private KeyStore keystore = null;
	private Map untrustedCertificatesStore;//Contains certificates until trusted
	
	private String keystorePath = kKeystoreDefault;
	private String keystoreAlias = "securekey";
	private String defaultPassPhrase;
	private String securityProvider = "SUN";
	private String keyStoreType = "JKS";

	/**
	 * Class constructor
	 * 
	 * @param passPhrase
	 *            - default pass phrase for the manager
	 */
	public SecurityCertificateManager(String passPhrase) {
		defaultPassPhrase = passPhrase;
	    untrustedCertificatesStore = new Hashtable();
		// With jetty.home set, the file is <jetty.home>/etc/keystore, for example
		// "/opt/jetty/etc/keystore" for jetty.home "/opt/jetty"; otherwise "keystore" is resolved
		// against the working directory. The keystore itself stays null until createKeystore() is
		// called.
		String jettyHome = System.getProperty(kJettyHome);
		if (jettyHome != null) {
			this.keystoreFile = new File(jettyHome + kKeystoreDirectory
					+ keystorePath); // Use the jetty home etc directory
		} else {
			this.keystoreFile = new File(keystorePath); // use relative path
		}
		M11Debug.log("SecurityCertificateManager.getKeystoreFile - Using Keystore file: "
				+ this.keystoreFile.getAbsolutePath());
	}

	/**
	 * Get the keystore used by the manager
	 * 
	 * @return the keystore
	 */
	public KeyStore getKeystore() {
		return this.keystore;
	}

	/**
	 * Initialize the manager (create/reload the keystore)
	 */
	public void createKeystore() {
		this.keystore = loadKeystore();
	}

	/**
	 * Delete the current keystore
	 * 
	 * @return True if successful, else False.
	 */
	public boolean deleteKeystore() {
		// Deleting the file and then calling loadKeystore() creates a fresh empty keystore file;
		// if the delete fails, the in-memory store is left as it was.
		boolean result = false;
		if (this.keystoreFile.exists()) {
			try {
				result = this.keystoreFile.delete();
			} catch (SecurityException e) {
				logger.error("Failed to delete keystore file", e);
				result = false;
			}
		}
		// Rebuild the key store only if the file was deleted.
		if (result) {
			this.keystore = this.loadKeystore();
		}
		return result;
	}

	/**
	 * Change keystore pass phrase. The keystore is reloaded from its file
	 * before the pass phrase is changed.
	 * 
	 * @param newPassword
	 *            - the new password to set for the keystore
	 * @return True if successful, else False.
	 */
	public synchronized boolean updateKeystore(String newPassword) {
		boolean result = false;
		// The store is reloaded from disk first, so unsaved in-memory changes are discarded and
		// the entry is read under the pass phrase the file currently uses.
		this.keystore = this.loadKeystore();
		if (this.keystore != null) {
			try {
				KeyStore.Entry keyEntry = this.keystore.getEntry(
						keystoreAlias,
						new KeyStore.PasswordProtection(defaultPassPhrase
								.toCharArray()));
				// When no entry exists under the alias nothing is rewritten and the pass phrase is
				// left as it was, yet the method still reports success.
				if (keyEntry != null) {
					this.keystore.setEntry(keystoreAlias, keyEntry,
							new KeyStore.PasswordProtection(newPassword
									.toCharArray()));
					// The new pass phrase must become the default before saving, because
					// saveKeystore() protects the file with the default pass phrase; reversing
					// these two lines would write the file under the old one.
					setDefaultPassPhrase(newPassword);
					saveKeystore();
				}
				result = true;
			} catch (KeyStoreException e) {
				logger.error(e);
			} catch (NoSuchAlgorithmException e) {
				logger.error(e);
			} catch (CertificateException e) {
				logger.error(e);
			} catch (IOException e) {
				logger.error(e);
			} catch (UnrecoverableEntryException e) {
				logger.error(e);
			}
		}
		return result;
	}
	
    /**
     * Add an unverified certificate to the server.
     *
     * @param alias - the alias to hold the certificate under
     * @param cert - the x509 certificate to save 
     */
    public void setUnverifiedCert(String alias, X509Certificate cert) {
    	this.untrustedCertificatesStore.put(alias, cert);
    }

    /**
     * Get unverified certificates to the server.
     * @return Map of alias, X509Certificate - the unverified certificates currently held
     */
    public Map getUnverifiedCerts() {
    	// The live map is returned, so callers that modify it change the pending set directly.
    	return this.untrustedCertificatesStore;
    }

    /**
     * Get unverified certificate from the server. 
     * @return X509Certificate - the unverified certificate pointed to by key
     */
    public X509Certificate getUnverifiedCert(String key) {
    	return (X509Certificate)untrustedCertificatesStore.get(key);
    }
	/**
	 * Deletes an unverified certificate from the server. 
	 *
	 * @param id - the id of the certificate to delete
	 * @return True if a certificate has been deleted, False if no certificate found
	 */
	public boolean removeUnverifiedCert(String id) {
		M11Debug.log("Received request to deleted Untrusted Agent Certificate with alias '"+id+"'.");
		boolean result = false;
		// The Hashtable rejects null keys, so a null id throws here rather than returning false.
		result = this.untrustedCertificatesStore.containsKey(id);
		if (result) {
		  this.untrustedCertificatesStore.remove(id);
		  M11Debug.log("Successfully deleted Untrusted Agent Certificate with alias '"+id+"'.");
		}
		return result;
	}

	/**
	 * Verify an un-verified certificate to the server and copy to the
	 * keystore.
	 *
	 * @param hostname - the alias of the cert (as alias for later removal)
	 * @return True if the certificate has been added, False if not
	 */
	public boolean verifyCertificate(String hostname) {
		boolean result = false;
		try {
		    X509Certificate cert = getUnverifiedCert(hostname);
		    // If the alias has no pending certificate, false is returned and the keystore is left
		    // untouched; any exception, including a null keystore, is logged and false is returned,
		    // leaving the pending entry in place.
		    if (cert == null) {
		        return result;
		    }
		    this.keystore.setCertificateEntry(hostname, cert);
		    this.saveKeystore();
		    // The pending entry is removed only after the keystore has been saved, so a failed
		    // save keeps the certificate awaiting verification.
		    untrustedCertificatesStore.remove(hostname);  // remove from the list
			result = true;
		} catch (Exception e){
			M11Debug.log("verifyCertificate(String)"+e);
		}
		
		return result;

	}


	/**
	 * Get the self signed certificate generator
	 * 
	 * @return the selfSignedCertGenerator
	 */
	public SelfSignedCertGenerator getSelfSignedCertGenerator() {
		return selfSignedCertGenerator;
	}

	/**
	 * Set the self signed certificate generator
	 * 
	 * @param selfSignedCertGenerator
	 *            the selfSignedCertGenerator to set
	 */
	public void setSelfSignedCertGenerator(
			SelfSignedCertGenerator selfSignedCertGenerator) {
		this.selfSignedCertGenerator = selfSignedCertGenerator;
	}

	/**
	 * Gets the server certificate
	 * 
	 * @return the X509Certificate that contains the servers certificate
	 */
	public X509Certificate getServerCertificate() {
		X509Certificate retVal = null;
		// If the alias is missing, a self-signed certificate is stored and the method calls itself
		// again. Success is reported only when the alias can be read back, so the recursion ends
		// after one extra call.
		retVal = checkCertificateInKeystore(keystoreAlias);
		if (retVal == null) {
			if (addSelfSignedCertToKeystore(keystoreAlias)) {
				retVal = getServerCertificate();
			} else {
				M11Debug.log("SecurityCertificateManager - Failed to add self signed certificate to keystore");
			}
		}
		return retVal;
	}

	/**
	 * Checks to see if the systems self-signed certificate has been replaced
	 * with a new certificate. This can be determined by finding the certificate
	 * Issuer (CA) same as the one for the certificate generated here.
	 * 
	 * @return True - if the certificate Issuer is the same as the systems
	 *         self-signed certificate False - if the certificate Issuer is not
	 *         the same
	 */
	public boolean isUsingDefaultCertificate() {
		boolean retVal = false;
		X509Certificate holder = getServerCertificate();
		if (holder != null) {
			X509Certificate selfSigned = this.selfSignedCertGenerator
					.getSelfSignedCertificate();
			if (selfSigned != null) {
				// Only the issuer names are compared, so any certificate issued under the same
				// issuer name as the generated one counts as the default.
				if (holder.getIssuerX500Principal().equals(
						selfSigned.getIssuerX500Principal())) {
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * @return A list of known aliases in the keystore
	 */
	public Vector getKnownAliases() {
		Vector retVal = new Vector();
		try {
			if (keystore != null) {
				Enumeration aliases = this.keystore.aliases();
				while (aliases.hasMoreElements()) {
					retVal.add(aliases.nextElement());
				}
			}
		} catch (Exception e) {
			M11Debug.log("SecurityCertificateManager.getKnownAliases - Exception:"
					+ e.toString());
		}

		return retVal;
	}

	/**
	 * Gets a newly generated self signed certificate if it is currently valid
	 * 
	 * @return the self signed certificate, or null if it is missing or not valid
	 */
	public X509Certificate getNewSelfSignedCertificate() {
		X509Certificate retVal = null;
		X509Certificate selfSigned = this.selfSignedCertGenerator
				.getSelfSignedCertificate();
		if (selfSigned != null) {
			try {
				// Validity is checked against the current time; expired or not-yet-valid
				// certificates are logged and null is returned.
				selfSigned.checkValidity();
				retVal = selfSigned;
			} catch (java.security.cert.CertificateExpiredException expiredE) {
				M11Debug.log("SecurityCertificateManager.getNewSelfSignedCertificate() - Generated certificate has expired:"
						+ expiredE.toString());
			} catch (java.security.cert.CertificateNotYetValidException notyetvalidE) {
				M11Debug.log("Generated certificate is not yet valid"
						+ notyetvalidE.toString());
			}
		} else {
			M11Debug.log("SecurityCertificateManager.getNewSelfSignedCertificate() - Generated certificate is null");
		}
		return retVal;
	}

	/**
	 * Changes the stored certificate to the one given
	 * 
	 * @param cert
	 *            - the X509Certificate to store
	 * @param privateKey
	 * 			the key that is to be associated with cert
	 * @return True if the certificate change was successful
	 * @throws CertificateExpiredException
	 *             - the updated certificate is already out of date (expired)
	 * @throws CertificateNotYetValidException
	 *             - the updated certificate is not valid by a future date
	 */
	public boolean changeStoredCertificate(X509Certificate cert, Key privateKey)
			throws CertificateExpiredException, CertificateNotYetValidException {
		boolean retVal = false;
		if (cert != null) {
			try {
				// The validity check runs before storing, so an expired or future-dated
				// certificate leaves the keystore unchanged and the exception reaches the caller.
				// A null cert just returns false.
				cert.checkValidity();
				retVal = addCertToKeystore(keystoreAlias, cert, privateKey);
			} catch (java.security.cert.CertificateExpiredException expiredE) {
				M11Debug.log("SecurityCertificateManager.changeStoredCertificate - New certifcate has expired: "
						+ expiredE);
				throw expiredE;
			} catch (java.security.cert.CertificateNotYetValidException notyetvalidE) {
				M11Debug.log("SecurityCertificateManager.changeStoredCertificate - New certifcate is not yet valid: "
						+ notyetvalidE);
				throw notyetvalidE;
			}
		}

		return retVal;
	}


	/**
	 * Save a Certificate in the keystore after convertting the byte[] to an X509Certificate object.
	 * @param certificateAsBytes the encoded X.509 certificate
	 * @returns True - if the Certificate has been saved to the keystore. False - if the Certificate has not been saved to the keystore.
	 */
	public boolean addCertificateToKeystore(byte[] certificateAsBytes) {
		// The CN value found in the certificate subject by a regex pattern
		// is used as the alias.
		boolean result = false;
		String certificateCN = "";

		// Create a certificate factory to turn the byte array into a certificate
		try {
			CertificateFactory factory = CertificateFactory.getInstance(X_509);

			ByteArrayInputStream input = new ByteArrayInputStream(
					certificateAsBytes);
			X509Certificate certificate = (X509Certificate) factory
					.generateCertificate(input);
			// Set up the regex and the certificate search.
			Pattern pattern = Pattern.compile("CN=([^,]+)");
			String subjectInfo = certificate.getSubjectDN().toString();
			Matcher matcher = pattern.matcher(subjectInfo);

			if (matcher.find()) {
				// Entry found.
				certificateCN = matcher.group(1);

				// Save to keystore
				try {
					// An existing entry with the same CN alias is replaced.
					this.keystore.setCertificateEntry(certificateCN,
							certificate);
					this.saveKeystore();
					M11Debug.log("Saved Certificate to keystore with alias '"+certificateCN+"'.");
					result = true;
				} catch (KeyStoreException e) {
					M11Debug.log("KeyStoreException occured while trying to proces certificate (Subject Info): "
							+ subjectInfo + e);
				} catch (IOException e) {
					M11Debug.log("IOException occured while trying to process certificate (Subject Info): "
							+ subjectInfo + e );
				} catch (CertificateException e) {
					M11Debug.log("CertificateException occured while trying to process certificate (Subject Info): "
							 + subjectInfo + e);
				} catch (NoSuchAlgorithmException e) {
					M11Debug.log("NoSuchAlgorithmException occured while trying to process certificate (Subject Info): "
							+ subjectInfo + e);
				}
			} else {
				M11Debug.log("Could not use Certificate Subject CN as alias to store certificate (Subject Info): "
						+ subjectInfo);
			}
		} catch (CertificateException e) {
			M11Debug.log("CertificateException occurred: " +e);
		}

		return result;
	}

	/**
	 * Builds Hashtable of alias and Certificates in the keystore.
	 * @returns Hashtable of certificates in keystore.
	 */
	public Map getKeystoreCertificates() {
		String alias = "";
		Map keystoreCertificates = new Hashtable();
		X509Certificate certificate;

		// Search for certificates within the keystore.
		try {
			Enumeration certificateAliases = keystore.aliases();
			while (certificateAliases.hasMoreElements()) {
				// Each entry is cast to X509Certificate. A key entry without a certificate yields
				// null, which the Hashtable rejects with an exception that is not caught here.
				alias = (String) certificateAliases.nextElement();
				certificate = (X509Certificate) keystore
						.getCertificate(alias);

				// Store the alias and certificate
				keystoreCertificates.put(alias, certificate);
			}
		} catch (KeyStoreException e) {
			M11Debug.log("Keystore exception occured when getting list of aliases from keystore."
							+ e);
		}
		return keystoreCertificates;
	}

	/**
	 * Deletes a keystore certificate
	 * 
	 * @param id - the alias of the certificate to delete
	 * @return True if a certificate has been deleted, False if no certificate found
	 */
	public boolean deleteKeystoreCertificates(String id) {
		M11Debug.log("Received request to deleted Certificate from keystore with alias '"
				+ id + "'.");
		boolean result = false;

		try {
			result = this.keystore.containsAlias(id);
			if (result) {
				this.keystore.deleteEntry(id);
				this.saveKeystore();
				M11Debug.log("Successfully deleted Certificate from keystore with alias '"
						+ id + "'.");
			}
		} catch (KeyStoreException e) {
			M11Debug.log("Keystore exception occured while accessing keystore to check alias or delete the certificate related to the alias."
							+ e);
		} catch (NoSuchAlgorithmException e) {
			M11Debug.log("Keystore exception occured while saving keystore."
							+ e);
		} catch (CertificateException e) {
			M11Debug.log("Keystore exception occured while saving keystore."
							+ e);
		} catch (IOException e) {
			M11Debug.log("Keystore exception occured while saving keystore."
							+ e);
		}

		return result;
	}

	/**
	 * Simple method that adds a certificate to the keystore using an alias
	 * Convienience method
	 * 
	 * @param alias
	 *            - the alias to associate with the certificate
	 * @param cert
	 *            - the X509Certificate to add
	 * @param privateKey the key to be associated with cert
	 * @return True if successful
	 */
	private boolean addCertToKeystore(String alias, X509Certificate cert,
			Key privateKey) {
		boolean retVal = false;
		if (alias == null || cert == null || privateKey == null) {
			return retVal;
		}
		try {
			if (keystore != null) {
				// The old entry is removed before the new key entry is set, so the alias holds
				// only the new key and chain. Any failure, including during save, is caught and
				// reported as false.
				this.keystore.deleteEntry(alias);
				this.keystore.setKeyEntry(alias, 
						privateKey, 
						defaultPassPhrase .toCharArray(), 
						new Certificate[] {cert});
				M11Debug.log("SecurityCertificateManager.AddCertificateTokeystore  - Attempted to add cert for:"
						+ alias);
				this.saveKeystore();
				if (checkCertificateInKeystore(alias) != null) {
					M11Debug.log("SecurityCertificateManager.AddCertificateTokeystore - verified cert added for:"
							+ alias);
					retVal = true;
				}
			}

		} catch (Exception e) {
			M11Debug.log("SecurityCertificateManager.addCertToKeystore - Exception:"
					+ e.toString());
		}
		return retVal;
	}

	/**
	 * Simple method that adds a self signed certificate to the keystore using an alias
	 * Convienience method
	 * 
	 * @param alias
	 *            - the alias to associate with the certificate
	 * @return True if successful
	 */
	private boolean addSelfSignedCertToKeystore(String alias) {
		boolean retVal = false;
		
		try {
			X509Certificate selfSigned = this.selfSignedCertGenerator.getSelfSignedCertificate();
			if (keystore != null) {
				KeyPair pair = this.selfSignedCertGenerator.getCertKeyPair();
				// Without a key pair nothing is stored, but the keystore is still saved and the
				// read-back check then decides the result.
				if (pair != null) {
					// The private key is protected with the default pass phrase, the same one
					// later used by updateKeystore() to read the entry.
					this.keystore.setKeyEntry(alias, 
							pair.getPrivate(), 
							defaultPassPhrase.toCharArray(), 
							new X509Certificate[] {selfSigned});
				}
				M11Debug.log("SecurityCertificateManager.AddCertificateTokeystore  - Attempted to add cert for:"
						+ alias);
				this.saveKeystore();
				if (checkCertificateInKeystore(alias) != null) {
					M11Debug.log("SecurityCertificateManager.AddCertificateTokeystore - verified cert added for:"
							+ alias);
					retVal = true;
				}
			}

		} catch (Exception e) {
			M11Debug.log("SecurityCertificateManager.addCertToKeystore - Exception:"
					+ e.toString());
		}
		return retVal;
	}

	/**
	 * Checks to see if a certificate exists in the keystore
	 * 
	 * @param alias
	 *            - the alias to check for in the keystore
	 * @return the X509Certificate found if so, otherwise, null.
	 */
	private X509Certificate checkCertificateInKeystore(String alias) {
		X509Certificate retVal = null;
		if (alias == null) {
			return retVal;
		}
		try {
			if (keystore != null) {
				if (keystore.containsAlias(alias)) {
					M11Debug.log("SecurityCertificateManager.checkCertificateInkeystore - alias found in keystore:"
							+ alias);
					retVal = (X509Certificate) keystore.getCertificate(alias);

				}
			}
		} catch (Exception e) {
			M11Debug.log("SecurityCertificateManager.checkCertificateInKeystore - Exception:"
					+ e.toString());
		}
		return retVal;
	}

	/**
	 * Loads the keystore file
	 * 
	 * @return the KeyStore data structure
	 */
	private KeyStore loadKeystore() {
		// The provider and keystore type are fields, so once the Bouncy Castle fallback runs,
		// every later reload asks for BC/BKS directly and never retries the default SUN/JKS pair.
		KeyStore ks = null;
		String OSName = System.getProperty("os.name").toLowerCase(Locale.US);
		// The os.name value is lowercased first, so this matches only a name that is exactly "aix"
		// in any case; on a match the IBMJCE provider replaces SUN for this and every later load.
		if (OSName.equalsIgnoreCase("aix")) securityProvider="IBMJCE";
		
		logger.debug("provider: "+securityProvider+" type: "+ keyStoreType);
		
		try {
			ks = KeyStore.getInstance(keyStoreType, securityProvider);
		} catch (KeyStoreException | NoSuchProviderException e1) {
			logger.debug(e1);
			logger.debug("Problem loading/creating keystore. Using Bouncy Castle provider BC instead with BKS keystore type.");
			// If the requested provider or type is unavailable, the Bouncy Castle provider is
			// registered and a BKS store is used instead; if that also fails, ks stays null and
			// the method returns null.
			BouncyCastleProvider provider= new BouncyCastleProvider();
			securityProvider = provider.getName();
			keyStoreType="BKS";
			try {
				Security.addProvider(provider);
				ks = KeyStore.getInstance(keyStoreType,securityProvider);
			} catch (SecurityException | KeyStoreException
					| NoSuchProviderException se) {
				logger.error("Failed loading/creating keystore: "+se);
			}
		}
		 
		if (ks != null) {
			// Check to see if a file already exists
			if (keystoreFile.exists()) {
				InputStream in = null;
				try {
					in = new FileInputStream(keystoreFile);
					ks.load(in, this.defaultPassPhrase.toCharArray());
				} catch (CertificateException certExcp) {
					M11Debug.log( certExcp.toString());
				} catch (NoSuchAlgorithmException noSuchAlgExcp) {
					M11Debug.log( "NoSuchAlgorith:" + noSuchAlgExcp.toString());
				} catch (IOException ioExcp) {
					if (ioExcp.getCause() instanceof UnrecoverableKeyException) {
						M11Debug.log("SecurityCertificateManager.checkCertificateInKeystore - Password Error:"
								+ ioExcp.toString());
					}
					else 
						M11Debug.log( ioExcp );
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							M11Debug.log("Tried to close, but failed");
						}
					}
				}
			} else {
				// Need to create a new keystore
				FileOutputStream out = null;
				try {
					// Initialise store and then save
					ks.load(null, null);
					out = new FileOutputStream(keystoreFile);
					ks.store(out, this.defaultPassPhrase.toCharArray());
					out.flush();
				} catch (KeyStoreException|NoSuchAlgorithmException|CertificateException|IOException e) {
					logger.error(e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							M11Debug.log("Tried to close, but failed");
						}
					}
				}
			}
		}
		return ks;
	}

	private synchronized void saveKeystore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// The whole keystore file is rewritten with the current default pass phrase, so the pass
		// phrase in use when saving decides what later loads must use. The stream is not closed if
		// store() throws.
		OutputStream out = new FileOutputStream(keystoreFile);
		keystore.store(out, this.defaultPassPhrase.toCharArray());
		out.flush();
		out.close();
	}

	/**
	 * Changes the keystore path
	 * 
	 * @param keystorePath
	 *            - the path of the keystore
	 */
	public void setKeystorePath(String keystorePath) {
		// A changed path is used as given, not under jetty.home, and the store is reloaded at
		// once, which creates an empty file there if none exists.
		if (!this.keystorePath.equals(keystorePath)) {
			this.keystorePath = keystorePath;
			this.keystoreFile = new File(this.keystorePath);
			this.keystore = this.loadKeystore();
		}
	}

	/**
	 * Sets the keystore alias to use
	 * 
	 * @param keystoreAlias
	 *            - the keystoreAlias to set
	 */
	public void setKeystoreAlias(String keystoreAlias) {
		this.keystoreAlias = keystoreAlias;
	}

	/**
	 * Sets the default pass phrase for the manager
	 * 
	 * @param defaultPassPhrase
	 *            - the defaultPassPhrase to set
	 */
	public void setDefaultPassPhrase(String defaultPassPhrase) {
		this.defaultPassPhrase = defaultPassPhrase;
	}

}
