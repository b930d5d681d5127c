/*
 * Manages a JKS keystore file that holds the web server's key and certificate. The constructor
 * points it at the path from the web server settings and prepares a certificate generator seeded
 * with the server name. createKeystore loads the file, or writes an empty one if it is absent.
 * getServerCertificate then returns the certificate under the alias, generating and saving a
 * self-signed one when it is missing. updateKeystore re-reads the file and re-protects the key
 * under a new passphrase. Every load and store reads the passphrase field, so setDefaultPassPhrase
 * must be called first, and createKeystore must run before getServerCertificate or no certificate
 * can be added.
 */
package com.meldevo.m11.components.http.security;

import com.meldevo.m11.components.http.WebServerSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityCertificateManager
{
	private static final Logger logger = LogManager.getLogger(SecurityCertificateManager.class);

	private static final String kKeystoreDefault = "keystore";
	/**
	 * JKS keystores are requested from the SUN provider by name, for both loading an existing file
	 * and creating a new one.
	 */
	private static final String kKeyStoreType = "JKS";

	private static final String kSecurityProvider = "SUN";

	private static final String kOrganisation = "PowerChute Serial Shutdown";

	/**
	 * addSelfSignedCertToKeystore reads from this generator the key pair left by its most recent
	 * getSelfSignedCertificate call.
	 */
	private SelfSignedCertGenerator selfSignedCertGenerator;

	private File keystoreFile = null;

	/**
	 * In-memory copy of the file. It is null until createKeystore or updateKeystore loads it, and
	 * each of those calls replaces it with a fresh load result.
	 */
	private KeyStore keystore = null;
	private String keystorePath;

	private String keystoreAlias; // Used when retrieving certificate entry
	/**
	 * One passphrase protects both the keystore file and the key entry, and every load, store and
	 * entry lookup uses it.
	 */
	private String defaultPassPhrase; // Sets default passphrase

	public SecurityCertificateManager(WebServerSettings settings)
	{
		logger.traceEntry();
		// A new instance has no keystorePath yet, so the file first points at the default name;
		// setKeystorePath below then replaces both the path and the file with the configured ones.
		if(null == keystorePath)
		{
			keystorePath = kKeystoreDefault;
		}

		keystoreFile = new File(keystorePath);
		setKeystorePath(settings.getKeystorePath());
		setKeystoreAlias("securekey");
		logger.debug("Set path to keystore as {}, setting up certGenerator", keystorePath);

		// Set up CertificateGenerator for later
		SelfSignedCertGenerator certGenerator = new SelfSignedCertGenerator("BC");
		// If "BC" is not registered, the generator registers a Bouncy Castle provider. The server
		// name becomes the certificate common name, which also decides whether DNS names are added
		// to the certificate.
		certGenerator.setDefaultCommonName(settings.getServerName());
		// These empty strings are passed on unchanged to generateCert as the country, locality,
		// state and email name attributes.
		certGenerator.setCountry("");
		certGenerator.setLocality("");
		certGenerator.setOrganisation(kOrganisation);
		certGenerator.setOrganisationUnit(kOrganisation);
		certGenerator.setState("");
		certGenerator.setEmailAddress("");

		setSelfSignedCertGenerator(certGenerator);
		logger.debug("Using Keystore file: " + keystoreFile.getAbsolutePath()); // Real filepath
	}

	public void createKeystore()
	{
		logger.traceEntry();
		// Replaces any in-memory keystore with what is on disk, and creates an empty file under
		// the passphrase when none exists. If loading fails with an IOException, the field becomes
		// null.
		keystore = loadKeystore(); // create a keystore
	}

	/**
	 * Synchronized on this instance, so concurrent passphrase changes run one at a time, from the
	 * load through the store.
	 */
	public synchronized boolean updateKeystore(String newPassPhrase)
	{
		logger.traceEntry();
		boolean saveSuccess = false;
		keystore = loadKeystore(); // create a keystore
		if(keystore != null)
		{
			logger.debug("Keystore in memory, changing cred");
			try
			{
				// The entry is read with the current passphrase; a wrong one raises
				// UnrecoverableEntryException, which is only logged, and nothing is saved.
				KeyStore.Entry entry = keystore.getEntry(keystoreAlias, new KeyStore.PasswordProtection(defaultPassPhrase.toCharArray()));
				if(entry != null)
				{
					logger.debug("Found cred, changing to new");
					keystore.setEntry(keystoreAlias, entry, new KeyStore.PasswordProtection(newPassPhrase.toCharArray()));
				}
				// The field must change before saving, because saveKeystore writes the file under
				// defaultPassPhrase; in the other order the file would keep the old passphrase
				// while the key used the new one. The file is saved even when no entry exists
				// under the alias.
				setDefaultPassPhrase(newPassPhrase);
				saveKeystore(); // save the keystore
				saveSuccess = true;
			}
			catch(KeyStoreException e)
			{
				logger.error(e);
			}
			catch(NoSuchAlgorithmException e)
			{
				logger.error(e);
			}
			catch(CertificateException e)
			{
				logger.error(e);
			}
			catch(IOException e)
			{
				logger.error(e);
			}
			catch(UnrecoverableEntryException e)
			{
				logger.error(e);
			}
		}

		// Returns false when the load gave null or any step threw; such exceptions are only
		// logged.
		return saveSuccess;
	}

	public void setSelfSignedCertGenerator(SelfSignedCertGenerator selfSignedCertGenerator)
	{
		this.selfSignedCertGenerator = selfSignedCertGenerator;
	}

	// This is to check we get a self-signed cert added successfully.
	public X509Certificate getServerCertificate()
	{
		X509Certificate serverCert = null;
		serverCert = checkCertificateInKeystore(keystoreAlias);

		// If cert doesn't exist in keystore. Add it and try again.
		if(null == serverCert)
		{
			// Adding succeeds only once the certificate can be read back from the keystore, so the
			// recursive call normally finds it on its first check. If adding fails, including when
			// keystore is null because createKeystore was not called, null is returned.
			if(addSelfSignedCertToKeystore(keystoreAlias))
			{
				serverCert = getServerCertificate(); // recursive
			}
			else
			{
				logger.error("Failed to add Self Signed Certificate to keystore."); // fail
			}
		}
		return serverCert;
	}

	public void setKeystorePath(String keystorePath)
	{
		this.keystorePath = keystorePath;
		// The File is rebuilt from the path, so later loads and saves use the new location.
		keystoreFile = new File(keystorePath);
	}

	public void setKeystoreAlias(String keystoreAlias)
	{
		this.keystoreAlias = keystoreAlias;
	}

	public void setDefaultPassPhrase(String defaultPassPhrase)
	{
		this.defaultPassPhrase = defaultPassPhrase;
	}

	// This uses the self signed cert generator to add a self signed cert to keystore
	private boolean addSelfSignedCertToKeystore(String alias)
	{
		boolean success = false;

		if(null == alias)
		{
			return success;
		}

		try
		{
			// Each call generates a new key pair, and getCertKeyPair below returns that same pair.
			// The stored private key therefore matches this certificate only because both reads
			// happen here, in this order.
			X509Certificate certificate = selfSignedCertGenerator.getSelfSignedCertificate();

			if(null != keystore)
			{
				// Replaces any entry under the alias with the private key, protected by the
				// passphrase, and a chain of one certificate.
				keystore.setKeyEntry(alias, selfSignedCertGenerator.getCertKeyPair().getPrivate(), defaultPassPhrase.toCharArray(), new X509Certificate[] { certificate });
				logger.debug("Saving Self Signed Certificate to keystore with Alias: " + alias);
				saveKeystore();
				// Reading the certificate back confirms the entry before success is reported; any
				// exception during generation, storing or saving leaves success false.
				if(null != checkCertificateInKeystore(alias))
				{
					logger.info("Successfully Saved Self Signed Cert to keystore.");
					success = true;
				}
			}

		}
		catch(Exception e)
		{
			logger.error("SecurityCertificateManager.addCertToKeystore");
		}

		return success;
	}

	private X509Certificate checkCertificateInKeystore(String aliasName)
	{
		X509Certificate returnCertificate = null;
		if(aliasName != null)
		{
			try
			{
				// A missing keystore or alias gives null rather than an error, and exceptions,
				// including a failed cast, are logged and also give null.
				if(keystore != null && keystore.containsAlias(aliasName))
				{
					logger.debug("Alias found in keystore");
					returnCertificate = (X509Certificate) keystore.getCertificate(aliasName);
				}
			}
			catch(Exception ex)
			{
				logger.error("Exception occurred while checking if Certificate in Keystore.");
			}
		}
		return returnCertificate;
	}

	private KeyStore loadKeystore()
	{
		logger.traceEntry();
		KeyStore keystore = null;
		// An existing file must open with the current passphrase. A JKS file opened with the wrong
		// passphrase fails with an IOException whose cause is UnrecoverableKeyException, which is
		// handled below.
		if(keystoreFile.exists())
		{
			logger.debug("Keystore already exists, loading into memory");
			InputStream in = null;
			try
			{
				in = new FileInputStream(keystoreFile);
				keystore = KeyStore.getInstance(kKeyStoreType, kSecurityProvider);
				keystore.load(in, defaultPassPhrase.toCharArray());
			}
			catch(CertificateException ce)
			{
				logger.error("Keystore exception 'CertificateException' occured while loading Keystore.");
			}
			catch(NoSuchAlgorithmException nse)
			{
				logger.error("Keystore exception 'NoSuchAlgorithmException' occured while loading Keystore.");
			}
			catch(KeyStoreException kse)
			{
				logger.error("Keystore exception 'KeyStoreException' occured while loading Keystore.");
			}
			catch(NoSuchProviderException nspe)
			{
				logger.error("Keystore exception 'NoSuchProviderException' occured while loading Keystore.");
			}
			catch(java.io.IOException ie)
			{
				keystore = null;
				if(ie.getCause() instanceof UnrecoverableKeyException)
				{
					logger.error("Password Error occured while loading Keystore.");
				}
				else
				{
					logger.error("Keystore exception 'IOException' occured while loading Keystore.");
				}
			}
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					}
					catch(IOException ioe)
					{
						logger.warn("Tried to close keystore, but failed.");
					}
				}
			}
		}
		else
		{
			logger.debug("Keystore doesn't exist, creating new file");
			FileOutputStream fos = null;
			try
			{
				keystore = KeyStore.getInstance(kKeyStoreType, kSecurityProvider);
				// Without this step, the keystore isn't created
				keystore.load(null, null);

				// Writing the empty keystore under the passphrase means the next load finds a file
				// that opens with that same passphrase.
				fos = new FileOutputStream(keystoreFile);
				keystore.store(fos, defaultPassPhrase.toCharArray());
				fos.flush();
			}
			catch(Exception ex)
			{
				logger.error("Tried to fix keystore error.");
			}
			finally
			{
				if(fos != null)
				{
					try
					{
						fos.close();
					}
					catch(IOException ioe)
					{
						logger.warn("Tried to close keystore, but failed.");
					}
				}
			}
		}

		return keystore;
	}// end method load

	/**
	 * Overwrites the whole file with the in-memory keystore. Store, write and flush errors reach
	 * the caller, while a failure to close is ignored. keystore must be non-null; both callers
	 * check this before calling.
	 */
	private synchronized void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		logger.traceEntry();
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(keystoreFile);
			keystore.store(fos, defaultPassPhrase.toCharArray());
			fos.flush();
		}
		finally
		{
			try
			{
				if(fos != null)
				{
					fos.close();
				}
			}
			catch(IOException ioe)
			{
			}
		}
	}// end method save

}
