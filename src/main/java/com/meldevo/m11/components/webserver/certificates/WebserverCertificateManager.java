/*
 * Keeps the web server's private key and certificate in a keystore file, creating the file and a
 * self-signed certificate when none exists. The file lives under jetty.home/etc when that system
 * property is set, and otherwise at the relative path "keystore". setPassPhrase must supply the
 * password before any keystore call, and setSelfSignedCertGenerator must supply the generator used
 * when the entry is missing. createKeystore or updateKeystore load the file through loadKeystore,
 * which also records the provider and keystore type in WebServerSettings; getServerCertificate
 * then reads the securekey entry, generating and saving one if it is absent.
 */
package com.meldevo.m11.components.webserver.certificates;

import com.meldevo.m11.components.webserver.WebServerSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class WebserverCertificateManager {

	private static final transient Logger logger = LogManager.getLogger(WebserverCertificateManager.class);

	private static final String kKeystoreDefault = "keystore";
	private static final String kKeystoreDirectory = "/etc/";
	private static final String kJettyHome = "jetty.home";

	private SelfSignedCertGenerator selfSignedCertGenerator;

	private File keystoreFile = null;

	private KeyStore keystore = null;

	private String keystorePath;

	private String keystoreAlias = "securekey";

	/**
	 * Protects both the keystore file and the private key entry under keystoreAlias; null until
	 * setPassPhrase is called.
	 */
	private String passPhrase;

	/**
	 * This manager has logic to load a keystore a certificate or create one if not
	 * already present on the target system and load that in the keystore
	 */
	public WebserverCertificateManager() {
		this.keystorePath = kKeystoreDefault;

		// check if jetty.home is set to build out path to keystore file
		String jettyHome = System.getProperty(kJettyHome);

		if (jettyHome != null) {
			// jettyHome is joined without a separator of its own, so with jetty.home set to
			// /opt/jetty the file is /opt/jetty/etc/keystore.
			this.keystoreFile = new File(jettyHome + kKeystoreDirectory + this.keystorePath);
		} else {
			keystoreFile = new File(this.keystorePath);
		}

		logger.debug("WebserverCertificateManager() - Using Keystore file: {}", this.keystoreFile.getAbsolutePath());

	}

	public void createKeystore(@NonNull WebServerSettings webServerSettings) {

		this.keystore = loadKeystore(webServerSettings);

	}

	public synchronized boolean updateKeystore(String newPassPhrase, @NonNull WebServerSettings webServerSettings) {

		boolean success = false;

		// The reload opens the file with the current passPhrase, so at this point it must still be
		// the old password; the new one is adopted only after the entry is re-protected.
		this.keystore = loadKeystore(webServerSettings);

		if (keystore != null) {
			try {
				// The entry is read with the old password and written back under the same alias
				// with the new one; if the alias is absent, only the file password changes when it
				// is saved.
				KeyStore.Entry cert = this.keystore.getEntry(this.keystoreAlias,
						new KeyStore.PasswordProtection(this.passPhrase.toCharArray()));

				if (cert != null) {
					this.keystore.setEntry(this.keystoreAlias, cert,
							new KeyStore.PasswordProtection(newPassPhrase.toCharArray()));
				}

				// reset to new password
				this.setPassPhrase(newPassPhrase);

				// flush
				this.saveKeystore();
				success = true;
			} catch (UnrecoverableEntryException | KeyStoreException | IOException | CertificateException
					| NoSuchAlgorithmException ex) {
				logger.error(ex);
			}
		}

		return success;
	}

	public void setSelfSignedCertGenerator(SelfSignedCertGenerator certGenerator) {
		this.selfSignedCertGenerator = certGenerator;
	}

	/**
	 * A missing certificate triggers one generate-and-store attempt. The recursive call stops
	 * after one level, because addSelfSignedCertToKeystore reports success only when the alias can
	 * already be read back.
	 */
	public X509Certificate getServerCertificate() {

		X509Certificate cert = null;

		// check and add if not present
		cert = checkCertificateInKeystore(this.keystoreAlias);
		if (cert == null) {
			if (addSelfSignedCertToKeystore(this.keystoreAlias)) {
				// if successful, check again
				cert = getServerCertificate();
			} else {
				logger.debug("SecurityCertificateManager - Failed to add self signed certificate to keystore");
			}
		}

		return cert;
	}

	/**
	 * Stores the generated key and certificate as a private key entry protected by passPhrase,
	 * saves the file and then reads the alias back; returns true only if that read finds a
	 * certificate. A missing generator or any other exception gives false.
	 */
	private boolean addSelfSignedCertToKeystore(String keyStoreAlias) {

		boolean added = false;

		// get cert
		try {
			X509Certificate cert = this.selfSignedCertGenerator.getSelfSignedCertificate();

			// add cert to new keystore
			if (this.keystore != null) {

				// Read after getSelfSignedCertificate, which replaces the pair, so the private key
				// matches the certificate just made.
				KeyPair certKeyPair = this.selfSignedCertGenerator.getCertKeyPair();
				if (certKeyPair != null) {

					keystore.setKeyEntry(keyStoreAlias, certKeyPair.getPrivate(), this.passPhrase.toCharArray(),
							new X509Certificate[] { cert });

				}

				logger.debug("addSelfSignedCertToKeystore()  - Attempted to add cert for:" + keyStoreAlias);
				this.saveKeystore();

				// quick verification
				cert = checkCertificateInKeystore(keyStoreAlias);

				if (cert != null) {
					logger.debug("addSelfSignedCertToKeystore() - verified cert added for: {}", keyStoreAlias);
					added = true;
				}
			}
		} catch (Exception ex) {
			logger.debug("addCertToKeystore - Exception:", ex);
		}

		return added;
	}

	private X509Certificate checkCertificateInKeystore(String serviceName) {

		X509Certificate certificate = null;

		if (serviceName != null) {
			try {
				if (keystore != null && keystore.containsAlias(serviceName)) {
					logger.debug("checkCertificateInKeystore - alias found in keystore:" + serviceName);
					certificate = (X509Certificate) keystore.getCertificate(serviceName);
				}
			} catch (Exception ex) {
				logger.debug("checkCertificateInKeystore - Exception: ", ex);
			}
		}

		return certificate;
	}

	/**
	 * Works in three stages. First it tries to open the existing file with type detection and
	 * deletes the file if that fails. If nothing loaded, it creates an empty keystore of the
	 * default type and provider from WebServerSettings. Finally it either loads the file into that
	 * keystore or, when no file exists, initialises the keystore empty and writes it out under
	 * passPhrase.
	 */
	private KeyStore loadKeystore(@NonNull WebServerSettings webServerSettings) {

		KeyStore keyStore = null;

		InputStream keystoreFileInputStream = null;
		FileOutputStream fileOutput = null;

		// Runs on every call; Security.addProvider adds nothing and returns -1 when a provider
		// with that name is already installed.
		Security.addProvider(new BouncyCastleProvider());

		// if the keystore store exists then load it
		if (this.keystoreFile.exists()) {

			try {
				// This overload detects the type from the file contents and returns an already
				// loaded keystore, so a wrong password or an unreadable file lands in the catch
				// below.
				keyStore = KeyStore.getInstance(this.keystoreFile, this.passPhrase.toCharArray());
				String provider = keyStore.getProvider().getName();
				webServerSettings.setSecurityProvider(provider);
				String keyStoreType = keyStore.getType();
				webServerSettings.setKeyStoreType(keyStoreType);
				logger.debug("loadKeystore() - provider: {} type: {}", provider, keyStoreType);
			} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException
					| IOException keyStoreException) {
				logger.error("loadKeystore() - Problem loading keystore, deleting existing keystore, error: {}",
						keyStoreException);
				// keystore failed to load, so delete it
				try {
					// Once the file is deleted, the later exists() check is false, so the final
					// stage writes a fresh empty file.
					this.keystoreFile.delete();
				} catch (Exception delException) {
					logger.error("loadKeystore() - Problem deleting keystore, error: {}", delException);
				}
			}
		}

		// create keystore if we had a problem loading existing keystore
		if (keyStore == null) {

			String provider = webServerSettings.getDefaultSecurityProvider();
			String keyStoreFormat = webServerSettings.getDefaultKeyStoreType();

			logger.debug(
					"loadKeystore() - No keystore set, using default provider {} with default keystore type {}.",
					provider, keyStoreFormat);

			try {
				keyStore = KeyStore.getInstance(keyStoreFormat, provider);
				webServerSettings.setKeyStoreType(keyStoreFormat);
				webServerSettings.setSecurityProvider(provider);
			} catch (SecurityException | KeyStoreException | NoSuchProviderException newKeystoreException) {
				logger.error("loadKeystore() - Failed creating keystore: ", newKeystoreException);
			}
		}

		// Load the existing keystore file, or initialise an empty keystore and save it
		if (keyStore != null) {
			// When the first stage succeeded, this loads the same file a second time into the same
			// instance; failures here are only logged and the keystore is still returned.
			if (this.keystoreFile.exists()) {

				try {
					keystoreFileInputStream = new FileInputStream(keystoreFile);
					keyStore.load(keystoreFileInputStream, this.passPhrase.toCharArray());

				} catch (CertificateException certificateException) {
					logger.debug(certificateException);
				} catch (NoSuchAlgorithmException noSuchAlgorithmException) {
					logger.debug("loadKeystore() - NoSuchAlgorithm:", noSuchAlgorithmException);
				} catch (IOException ioException) {
					// check for password error
					if (ioException.getCause() instanceof UnrecoverableKeyException) {
						// A keystore reports a wrong password on load as an IOException whose
						// cause is UnrecoverableKeyException.
						logger.debug("loadKeystore() - Password Error:", ioException);
					} else {
						logger.debug(ioException);
					}
				} finally {
					if (keystoreFileInputStream != null) {
						try {
							keystoreFileInputStream.close();
						} catch (IOException ioException) {
							logger.debug("Tried to close, but failed");
						}
					}
				}

			} else {

				try {
					// load(null, null) initialises an empty keystore, which is required before
					// store can be called.
					keyStore.load(null, null);
					fileOutput = new FileOutputStream(keystoreFile);
					keyStore.store(fileOutput, this.passPhrase.toCharArray());
					fileOutput.flush();
				} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException initError) {
					logger.error(initError);
				} finally {
					if (fileOutput != null) {
						try {
							fileOutput.close();
						} catch (IOException ioException) {
							logger.debug("Tried to close, but failed");
						}
					}
				}
			}
		}

		return keyStore;

	}

	/**
	 * Overwrites the whole file with the in-memory keystore under the current passPhrase, holding
	 * the same instance lock as updateKeystore.
	 */
	private synchronized void saveKeystore()
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		OutputStream fos = new FileOutputStream(this.keystoreFile);
		this.keystore.store(fos, this.passPhrase.toCharArray());

		fos.flush();
		fos.close();
	}

	public void setPassPhrase(String passphrase) {
		this.passPhrase = passphrase;
	}

}
