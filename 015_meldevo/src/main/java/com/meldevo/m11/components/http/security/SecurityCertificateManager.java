package com.meldevo.m11.components.http.security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class for handling different security aspects of an application.
 */
public class SecurityCertificateManager {

	/** The default keystore file name. */
	private static final String kKeystoreDefault = "keystore";

	/** The key store type. */
	private static final String kKeyStoreType = "JKS";
	
	/** The security provider. */
	private static final String kSecurityProvider = "SUN";
	
	/** The Constant X_509. */
	private static final String X_509 = "X.509";
	
	/** The self signed certificate generator. */
	private SelfSignedCertGenerator selfSignedCertGenerator;
	
	/** The keystore file. */
	private File keystoreFile = null;
	
	/** The keystore. */
	private KeyStore keystore = null;
	
	/** The un-verified certificates store. */
	private Map<String, X509Certificate> untrustedCertificatesStore;
	
	/** The keystore path. */
	private String keystorePath;
	
	/** The keystore alias. */
	private String keystoreAlias;
	
	/** The default pass phrase. */
	private String defaultPassPhrase;
	

	/**
	 * Instantiates a new security certificate manager.
	 *
	 * @param defaultPassPhrase the default pass phrase
	 */
	public SecurityCertificateManager(String defaultPassPhrase) {
		
		this.defaultPassPhrase = defaultPassPhrase;
		untrustedCertificatesStore = new Hashtable<String, X509Certificate>();
		// keystorePath is always null at this point, so the constructor always opens "keystore"
		// relative to the working directory. Call setKeystorePath afterwards to switch files.
		if (keystorePath == null)
			keystorePath = kKeystoreDefault;
		keystoreFile = new File(keystorePath);
		keystore = loadKeystore();
	}

	/**
	 * Gets the keystore.
	 *
	 * @return the keystore
	 */
	public KeyStore getKeystore() {
		return keystore;

	}

	/**
	 * Sets the unverified certificate.
	 *
	 * @param alias the alias
	 * @param certificate the certificate
	 */
	public void setUnverifiedCert(String alias, X509Certificate certificate) {
		// A Hashtable rejects a null alias or certificate with a NullPointerException.
		untrustedCertificatesStore.put(alias, certificate);
	}

	/**
	 * Gets the unverified certificates. 
	 *
	 * @return the unverified certs
	 */
	public Map<String, X509Certificate> getUnverifiedCerts() {
		// Returns the live map, so changes made by the caller alter the pending set.
		return untrustedCertificatesStore;
	}

	/**
	 * Gets the unverified certificate.
	 *
	 * @param alias the alias
	 * @return the unverified cert
	 */
	public X509Certificate getUnverifiedCert(String alias) {
		return untrustedCertificatesStore.get(alias);
	}

	/**
	 * Removes the unverified certificate.
	 *
	 * @param alias the alias
	 * @return true, if successful
	 */
	public boolean removeUnverifiedCert(String alias) {
		boolean hasUnverified = false;
		hasUnverified = untrustedCertificatesStore.containsKey(alias);
		if (hasUnverified) {
			untrustedCertificatesStore.remove(alias);
		}
		return hasUnverified;
	}


	/**
	 * Verify certificate by adding to keystore.
	 *
	 * @param alias the alias
	 * @return true, if successful
	 */
	public boolean verifyCertificate(String alias) {
		
		boolean operationOK = false;

		try {
			
			X509Certificate certificate = getUnverifiedCert(alias);
			if (certificate == null) {
				return operationOK;
			}
			
			// Saved before it leaves the pending store. If the save fails, the certificate stays
			// pending and false is returned, but the in-memory keystore already holds the entry.
			keystore.setCertificateEntry(alias, certificate);
			saveKeystore();
			untrustedCertificatesStore.remove(alias);
			operationOK = true;
		} catch (Exception exp) {
		}
		
		return operationOK;
	}

	/**
	 * Gets the selfSignedCertGenerator.
	 *
	 * @return the selfSignedCertGenerator
	 */
	public SelfSignedCertGenerator getSelfSignedCertGenerator() {
		return selfSignedCertGenerator;
	}
	
	/**
	 * Sets the selfSignedCertGenerator.
	 *
	 * @param selfSignedCertGenerator the selfSignedCertGenerator to set
	 */
	public void setSelfSignedCertGenerator(SelfSignedCertGenerator selfSignedCertGenerator) {
		this.selfSignedCertGenerator = selfSignedCertGenerator;
	}
	
	/**
	 * Gets the server certificate.
	 *
	 * @return the server certificate
	 */
	public X509Certificate getServerCertificate() {
		
		X509Certificate ret = null;
		
		// keystoreAlias stays null until setKeystoreAlias is called, and until then this method
		// always returns null.
		ret = checkCertificateInKeystore(keystoreAlias);

		if (ret == null) {
			
			// Add self signed certificate
			
			if (addSelfSignedCertToKeystore(keystoreAlias)) {
				// The recursion ends because the add step returns true only after reading the
				// alias back.
				ret = getServerCertificate();
			}
		}
		return ret;
	}
	
	/**
	 * Checks if is using default certificate.
	 *
	 * @return true, if is using default certificate
	 */
	public boolean isUsingDefaultCertificate() {
		
		boolean ret = false;
		
		X509Certificate servercert = getServerCertificate();
		
		if (servercert != null) {
			
			// Each call generates a new key pair and certificate, replacing the generator's stored
			// pair. Only the issuer names are compared, so any certificate whose issuer matches
			// the configured attributes counts as the default.
			X509Certificate defaultcert = selfSignedCertGenerator.getSelfSignedCertificate();
			
			if (defaultcert != null) {
				
				if (servercert.getIssuerX500Principal().equals(defaultcert.getIssuerX500Principal())) {
					ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Gets the known aliases.
	 *
	 * @return the trusted aliases
	 */
	public Vector<String> getKnownAliases() {
		
		Vector<String> ret = new Vector<String>();
		
		try {
			if (keystore != null) {
				Enumeration<String> e = keystore.aliases();
				
				while  (e.hasMoreElements()) {
					ret.add(e.nextElement());
				}
			}
		} catch(Exception e) {
			
		}

		return ret;
	}
	
	/**
	 * Creates a new self signed certificate.
	 *
	 * @return the certificate
	 */
	public X509Certificate getNewSelfSignedCertificate() {
		
		X509Certificate ret = null;
		
		// Also replaces the generator's key pair; null is returned when the new certificate is not
		// currently valid.
		X509Certificate newCert = selfSignedCertGenerator.getSelfSignedCertificate();
		
		if (newCert != null) {
			try {
				newCert.checkValidity();
				ret = newCert;
			} catch (CertificateExpiredException e) {
			} catch (CertificateNotYetValidException e) {
			}
		}
		
		return ret;
	}
	
	/**
	 * Changes the stored certificate and key for this server,
	 * Throws exception if certificate supplied is expired
	 *
	 * @param cert the cert
	 * @param key the key
	 * @return true, if successful
	 * @throws CertificateExpiredException the certificate expired exception
	 * @throws CertificateNotYetValidException the certificate not yet valid exception
	 */
	public boolean changeStoredCertificate(X509Certificate cert, Key key) throws CertificateExpiredException, CertificateNotYetValidException {
		
		boolean ret = false;
		
		if (cert != null) {
			try {
				// Validity is checked before anything is stored, so an expired or not-yet-valid
				// certificate leaves the keystore untouched.
				cert.checkValidity();
				ret = addCertToKeystore(keystoreAlias, cert, key);
			} catch (CertificateExpiredException e) {
				throw e;
			} catch (CertificateNotYetValidException e) {
				throw e;
			}
		}
		
		return ret;
	}
	
	/**
	 * Adds the certificate to keystore.
	 *
	 * @param certData the cert data
	 * @return the true, if successful
	 */
	public boolean addCertificateToKeystore(byte[] certData) {
		
		boolean ret = false;
		String alias = "";
		
		try {
			
			CertificateFactory factory = CertificateFactory.getInstance(X_509);
			
			InputStream sstream  = new ByteArrayInputStream(certData);
			X509Certificate certificate = (X509Certificate) factory.generateCertificate(sstream);
			
			// The alias is the first CN value in the subject. A subject without a CN stores
			// nothing and returns false, and a repeated CN overwrites the earlier entry.
			Pattern p = Pattern.compile("CN=([^,]+)");
		    Matcher m = p.matcher(certificate.getSubjectDN().toString());
		    if(m.find()) {
		    	alias = m.group(1);
		    	
			    try {
					keystore.setCertificateEntry(alias, certificate);
					saveKeystore();
					ret = true;
				} catch (KeyStoreException e) {
				} catch (IOException e) {
				} catch (CertificateException e) {
				} catch (NoSuchAlgorithmException e) {
				}
		    } 
		} catch (CertificateException e) {
		}
		
		return ret;
	}
	
	/**
	 * Returns map of resident certificates in the keystore,
	 * keyed by the alias.
	 *
	 * @return the keystore certificates
	 */
	public Map<String, X509Certificate> getKeystoreCertificates() {

		String alias = "";
		Map<String, X509Certificate> ret = new Hashtable<String, X509Certificate>();
		
		try {
			Enumeration<String> aliases = keystore.aliases();
			
			while (aliases.hasMoreElements()) {
				alias = aliases.nextElement();
				// For a key entry, getCertificate returns the first certificate of its chain.
				ret.put(alias, (X509Certificate)keystore.getCertificate(alias));
			}
			
		} catch (KeyStoreException e) {
		}
		
		return ret;
	}
	
	/**
	 * Delete certificate in the keystore
	 * keyed by the alias.
	 *
	 * @param alias the alias
	 * @return true, if the alias was present in the keystore
	 */
	public boolean deleteKeystoreCertificates(String alias) {
		
		boolean ret = false;
		
		try {
			ret = keystore.containsAlias(alias);
			
			if (ret) {
				// The deletion is written to the file immediately.
				keystore.deleteEntry(alias);
				saveKeystore();
			}
		} catch (KeyStoreException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (CertificateException e) {
		} catch (IOException e) {
		}
		return ret;
	}
	
	/**
	 * Adds the certificate to the keystore as a key
	 * with the name of the parameter keystore alias
	 * for future retrieval when getServerCertificate
	 * is called.
	 *
	 * @param alias the alias
	 * @param certificate the certificate
	 * @param key the key
	 * @return the boolean
	 */
	private boolean addCertToKeystore(String alias, X509Certificate certificate, Key key) {
		
		boolean ret = false;

		if ((alias == null || certificate == null || key == null)) return ret;
		
		try {
			if (keystore == null) return ret;
			
			keystore.deleteEntry(alias);		
			// The key is protected with the same pass phrase as the store, so loading and key
			// recovery both depend on that one value.
			keystore.setKeyEntry(alias, key, defaultPassPhrase.toCharArray(), new X509Certificate[] {certificate});
			saveKeystore();

			// Success is confirmed by reading the entry back, not just by the absence of an
			// exception.
			if (checkCertificateInKeystore(alias) != null) {
				ret = true;
			}
			
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Generates a self signed certificate and adds to the keystore as a key
	 * with the name of the parameter keystore alias
	 * for future retrieval when getServerCertificate
	 * is called.
	 *
	 * @param alias the alias
	 * @return the boolean
	 */
	private boolean addSelfSignedCertToKeystore(String alias) {
		
		boolean ret = false;

		if (alias == null) return ret;
		
		try {
			// generate self signed certificate
			
			X509Certificate signed = selfSignedCertGenerator.getSelfSignedCertificate();
			if (keystore != null) {
					// getCertKeyPair must be read after getSelfSignedCertificate, since that call
					// sets the pair that matches signed. A null certificate makes setKeyEntry
					// throw, and false is returned.
					keystore.setKeyEntry(alias, selfSignedCertGenerator.getCertKeyPair().getPrivate(), defaultPassPhrase.toCharArray(), new X509Certificate[] {signed});
					saveKeystore();

				if (checkCertificateInKeystore(alias) != null) {
					ret = true;
				}
			}
			
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Checks if is the certificate with the supplied keystore alias has been
	 * previously stored in the jks file. Returns it if so, otherwise null.
	 * 
	 * @param alias the alias
	 * @return the stored certificate, or null
	 */
	private X509Certificate checkCertificateInKeystore(String alias) {
		
		X509Certificate keystorecert = null;
		
		if (alias == null) return keystorecert;
		
		try {
			if (keystore != null) {
				if (keystore.containsAlias(alias)) {
					keystorecert = (X509Certificate)keystore.getCertificate(alias);
				}
			}
		} catch (Exception e) {
		}
		
		return keystorecert;
	}
	
	/**
	 * Loads the keystore from the keystore file, creating the file if it does not exist.
	 *
	 * @return the keystore
	 */
	private KeyStore loadKeystore() {

		InputStream keyin = null;
		KeyStore jks = null;
		
		if (keystoreFile.exists()) {
			
			try {
				keyin = new FileInputStream(keystoreFile);
				jks = KeyStore.getInstance(kKeyStoreType, kSecurityProvider);
				// If loading fails (wrong pass phrase, corrupt file), the instance is returned
				// unloaded, and later keystore calls throw KeyStoreException.
				jks.load(keyin, this.defaultPassPhrase.toCharArray());
			} catch (CertificateException e) {
			} catch (NoSuchAlgorithmException e) {
			} catch (KeyStoreException e) {
			} catch(NoSuchProviderException e) {
			} catch(IOException e) {
				if (e.getCause() instanceof UnrecoverableKeyException) {
					// the keystore password may be wrong
				}
			}
			finally {
				if (keyin != null) {
					try {
						keyin.close();
					} catch (IOException e) {
					}
				}
			}
		}
		else {
			// Create new keystore
			
			FileOutputStream fos = null;
			try {
				
				jks = KeyStore.getInstance(kKeyStoreType, kSecurityProvider);
				// Loading from null initialises an empty keystore.
				jks.load(null, null);
				fos = new FileOutputStream(keystoreFile);
				// The empty store is written at once so later loads find a file protected by the
				// same pass phrase.
				jks.store(fos, this.defaultPassPhrase.toCharArray());
				fos.flush();
			}
		 	catch (Exception e) {
				// returns whatever keystore was created so far, possibly null
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch(IOException e) {
						// Ignore here
					}
				}
			}
		}

		return jks;
		
	}

	/**
	 * Save keystore.
	 *
	 * @throws KeyStoreException the key store exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws CertificateException the certificate exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private synchronized void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		
		// The whole file is rewritten from memory on every save.
		OutputStream fos = new FileOutputStream(keystoreFile);
		keystore.store(fos, this.defaultPassPhrase.toCharArray());
		fos.flush();
		fos.close();
		
	}

	/**
	 * Sets the keystore path
	 */
	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
		keystoreFile = new File(keystorePath);
		// The in-memory keystore for the previous path is discarded; pending unverified
		// certificates are kept.
		keystore = loadKeystore();
	}
	
	/**
	 * Sets the keystore alias
	 */
	public void setKeystoreAlias(String keystoreAlias) {
		this.keystoreAlias = keystoreAlias;
	}

	/**
	 * Sets the default pass phrase
	 */
	public void setDefaultPassPhrase(String defaultPassPhrase) {
		// Nothing is reloaded here; the next save protects the file with the new phrase, and later
		// loads need that same phrase.
		this.defaultPassPhrase = defaultPassPhrase;
	}
}
