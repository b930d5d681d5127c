package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.util.Base64;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SecurityCertificateManager
{

	/** The Logger instance.*/
	private static final Logger logger = LogManager.getLogger(SecurityCertificateManager.class);

	/** Keystore file name. */
	public static final String kKeystoreDefault = "PowerChute-keystore";

	/**
	 * Security providers tried in order when loading or creating the keystore.
	 */
	private static final String kSecurityProvider = "SUN";
	private static final String kSecurityProviderALT = "IBMJCE";
	private static final String kBouncyCastleSecurityType = "BKS";

	/**
	 * Default type of a java keystore file.
	 */
	private static final String kKeyStoreType = "JKS";

	/**
	 * System property name for Jetty's home directory.
	 */
	private static final String kJettyHome = "jetty.home";

	/**
	 * Relative directory (from Jetty's home directory) to the Keystore file.
	 */
	private static final String kKeystoreDirectory = "/etc/";

	/**
	 * Post method.
	 */
	private static String kPostMethod = "POST";

	/**
	 * X509 cert type.
	 */
	private static final String X_509 = "X.509";

	private static SecurityCertificateManager instance = null;

	//Default passphrase for keystore file; replaced if a custom password is configured
	private String defaultPassPhrase = "password";

	//Java keystore
	private java.security.KeyStore keystore = null;

	private String keystoreAlias;

	private File keystoreFile = null;

	private String keystorePath = kKeystoreDefault;

	public static synchronized SecurityCertificateManager getInstance()
	{
		logger.debug("ConfigurationService.getInstance()");

		if (instance == null)
		{
			createInstance(null);
		}

		return instance;
	}

	public static synchronized void createInstance(IPermanentStorage aPermanentStorage)
	{
		if (instance == null)
		{
			if(aPermanentStorage == null)
			{
				logger.info("PermanentStorage not initialized! This should only happen during unit tests!");
			}
			instance = new SecurityCertificateManager(aPermanentStorage);
		}
	}


	//Lock to ensure that the keystore cannot be loaded and saved at the same time to avoid data corruption and race conditions.
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private IPermanentStorage thePermanentStorage = null;

	//The socket factory is responsible for performing the SSL/TLS handshake in the SSL/TLS protocol.
	// This socket factory is used to create SSL sockets.
	private SSLSocketFactory theSSLSocketFactory = null;

	//The Trust Manager indicates which X509 certificates should always be trusted when using SSL.
	private SavingTrustManager theTrustManager = null;

	private int timeoutMs = (int) TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

	private Map<String, X509Certificate> untrustedCertificatesStore = new Hashtable< String, X509Certificate>();

	private SecurityCertificateManager(IPermanentStorage aPermanentStorage)
	{
		thePermanentStorage = aPermanentStorage;
		String jettyHome = System.getProperty(kJettyHome);
		logger.debug("Jetty Home defined as: " + jettyHome);

		if (jettyHome != null )
		{
			keystoreFile = new File(jettyHome + kKeystoreDirectory + keystorePath);
		}
		else
		{
			keystoreFile = new File(keystorePath);
		}

		logger.info("SecurityCertificateManager.getKeystoreFile - Using Keystore file: " + keystoreFile.getAbsolutePath());

		initKeystore();

		theSSLSocketFactory = makeSSLSocketFactory();
	}

	/** Initializes the Keystore.
	 *	Uses a new password from the INI if one is given. If the new password is not set properly
	 *  then the previous password is used.
	 */
	private void initKeystore()
	{
		try
		{
			ConfigurationManager config = null;
			try
			{
				config = ConfigurationService.getInstance().getConfigurationManager();
			}
			catch (Throwable t)
			{
				logger.debug("unable to load config");
			}

			String keystorePasswordIni = readPowerChuteKeystorePasswordFromINI(config);
			String keystorePasswordM11 = readPowerChuteKeystorePasswordFromM11();

			// The custom keystore password has changed or been added.  Try using new keystore password:
			if (keystorePasswordIni != null)
			{
				String oldKeystorePassword = defaultPassPhrase;
				if(keystorePasswordM11 != null)
				{
					oldKeystorePassword = keystorePasswordM11;
				}
				keystorePasswordIni = keystorePasswordIni.trim();
				if (!keystorePasswordIni.equals(keystorePasswordM11))
				{
					// If the entered password is too short, continue to use the old password
					boolean validPassPhrase = keystorePasswordIni.length() >= 6;

					if(!validPassPhrase)
					{
						logger.error("Keystore password should contain at least 6 characters.");
					}

					//defaultPassPhrase passed to updateKeystore() should be the old password
					defaultPassPhrase = oldKeystorePassword;
					if (validPassPhrase && updateKeystore(keystorePasswordIni))
					{
						logger.info("Keystore password change successful");
						// we were successful in changing the password.  Now store it in the config file
						storePowerChuteKeystorePassword(keystorePasswordIni);
						//Password stored, clear it from the INI
						config.clearProperty("NetworkManagementCard", "PowerChuteKeystorePassword");
					}
					else
					{
						// New password failed, use old password
						logger.error("Keystore password change failed - using old keystore password");
						defaultPassPhrase = oldKeystorePassword;//defaultPassPhrase is changed during updateKeyStore()
						keystore = loadKeystore();
					}
				}
				else
				{
					// password was the same as the old password.  Remove from configuration
					logger.info("Keystore password not changed - new password is same as existing password");
					defaultPassPhrase = keystorePasswordIni;
					keystore = loadKeystore();
					config.clearProperty("NetworkManagementCard", "PowerChuteKeystorePassword");
				}
			}
			else
			{
				// Custom keystore password has not been added or it has been removed:
				if (keystorePasswordM11 != null)
				{
					logger.info("Using keystore password stored in m11.cfg");
					defaultPassPhrase = keystorePasswordM11;

					keystore = loadKeystore();
				}
				else
				{
					logger.info("Using default keystore password");
					// No custom passwords - using default
					keystore = loadKeystore();
				}
			}
		}
		catch(Throwable t)
		{
			logger.warn("Unable to get keys from storage" + t.getMessage());
		}
	}

	/** Updates the keystore using new storepass password
	 * @param newPassword The new password
	 * @return True if successful
	 */
	private boolean updateKeystore(String newPassword)
	{
		boolean result = false;

		keystore = loadKeystore();
		//defaultPassPhrase has the old password
		defaultPassPhrase = newPassword;
		//defaultPassPhrase is changed
		if(keystore != null)
		{
			try
			{
				saveKeystore();
				result = true;
			}
			catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e)
			{
				logger.error(e);
			}
		}
		return result;
	}

	/**
	 * Verify the specified certificate and save it in the keystore.
	 *
	 * @param certificateAsBytes The Byte[] version of the received certificate.
	 *
	 * @return True if the certificate was successfully stored into the keystore, false otherwise.
	 */
	public boolean addCertificateToKeystore(byte[] certificateAsBytes)
	{
		boolean result = false;
		String certificateCN = "";
		ByteArrayInputStream input = null;

		try
		{
			CertificateFactory factory = CertificateFactory.getInstance(X_509);
			input = new ByteArrayInputStream(certificateAsBytes);
			X509Certificate certificate = (X509Certificate) factory.generateCertificate(input);

			// Use the certificate subject's CN as the alias
			Pattern pattern = Pattern.compile("CN=([^,]+)");
			String subjectInfo =  certificate.getSubjectDN().toString();

			Matcher matcher = pattern.matcher(subjectInfo);

			if (matcher.find())
			{
				certificateCN = matcher.group(1);

				try
				{
					keystore.setCertificateEntry(certificateCN, certificate);
					saveKeystore();

					logger.debug("Saved Certificate to keystore with alias '" +certificateCN+ "'.");

					result = true;
				}
				catch (KeyStoreException e)
				{
					logger.error("KeyStoreException occurred while trying to proces certificate (Subject Info): " + subjectInfo , e);
				}
				catch (IOException e)
				{
					logger.error("IOException occurred while trying to process certificate (Subject Info): " + subjectInfo , e);
				}
				catch (CertificateException e)
				{
					logger.error("CertificateException occurred while trying to process certificate (Subject Info): " + subjectInfo , e);
				}
				catch (NoSuchAlgorithmException e)
				{
					logger.error("NoSuchAlgorithmException occurred while trying to process certificate (Subject Info): " + subjectInfo , e);
				}
			}
			else
			{
				logger.error("Could not use Certificate Subject CN as alias to store certificate (Subject Info): " + subjectInfo);
			}
		}
		catch(CertificateException e)
		{
			logger.error("CertificateException occurred: " , e);
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
					input=null;
				}
				catch(IOException e)
				{
					logger.info(e);
				}
			}
		}

		return result;
	}

	public boolean changeStoredCertificate(X509Certificate cert, Key privateKey) throws CertificateExpiredException, CertificateNotYetValidException
	{
		boolean retVal = false;
		if(cert!=null)
		{
			try
			{
				cert.checkValidity();
				retVal = addCertToKeystore(keystoreAlias, cert, privateKey);
			}
			catch(CertificateExpiredException expiredE)
			{
				logger.error("SecurityCertificateManager.changeStoredCertificate - New certifcate has expired: ", expiredE);
				throw expiredE;
			}
			catch(CertificateNotYetValidException notyetvalidE)
			{
				logger.error("SecurityCertificateManager.changeStoredCertificate - New certifcate is not yet valid: ", notyetvalidE);
				throw notyetvalidE;
			}
		}
		return retVal;
	}

	/** Remove a certificate from the Java Keystore
	 * @param alias the alias stored with the certificate
	 * @return true if the certificate was successfully deleted, false otherwise
	 */
	public boolean deleteKeystoreCertificates( String alias )
	{
		logger.debug("Received request to deleted Certificate from keystore with alias '" +alias+ "'.");
		boolean result = false;

		try
		{
			result = keystore.containsAlias(alias);

			if ( result == true )
			{
				keystore.deleteEntry(alias);
				saveKeystore();
				logger.debug("Successfully deleted Certificate from keystore with alias '" +alias+ "'.");
			}
		}
		catch (KeyStoreException e)
		{
			logger.error("Keystore exception occurred while accessing keystore to check alias or delete the certificate related to the alias." , e);
		}
		catch (NoSuchAlgorithmException e)
		{
			logger.error("Keystore exception occurred while saving keystore." , e);
		}
		catch (CertificateException e)
		{
			logger.error("Keystore exception occurred while saving keystore." , e);
		}
		catch (IOException e)
		{
			logger.error("Keystore exception occurred while saving keystore." , e);
		}

		return result;
	}

	/** Return the certificates loaded into the java keystore.
	* They are returned so that they can be presented to the user and potentially be deleted from the keystore.
	* @return map of all of the received certificates.
	*/
	public Map<String, X509Certificate> getKeystoreCertificates()
	{
		String alias = "";
		Map<String, X509Certificate> keystoreCertificates = new Hashtable<String, X509Certificate>();

		try
		{
			Enumeration<String> certificateAliases = keystore.aliases();

			// Construct list of certificates for use in resultCertificates
			while (certificateAliases.hasMoreElements())
			{
				alias = certificateAliases.nextElement();
				X509Certificate certificate = (X509Certificate)keystore.getCertificate(alias);

				keystoreCertificates.put(alias, certificate);
			}

		}
		catch (KeyStoreException e)
		{
			logger.error("Keystore exception occurred when getting list of aliases from keystore." , e);
		}

		return keystoreCertificates;
	}

	/**
	 * Return all of the aliases for which the keystore knows a resource.
	 * @return the aliases in the keystore
	 */
	public Vector<String> getKnownAliases()
	{
		Vector<String> retVal = new Vector<String>();
		try
		{
			if(keystore!=null)
			{
				Enumeration<String> aliases = keystore.aliases();
				while (aliases.hasMoreElements())
				{
					retVal.add(aliases.nextElement());
				}
			}
		}
		catch (Exception e)
		{
			logger.error("SecurityCertificateManager.getKnownAliases - Exception:" + e.toString());
		}
		return retVal;
	}

	/** Sends a url request to the agent and returns a reader for the result.
	 *
	 * @param url The request to be sent to the agent
	 * @param acceptAddresses Passed to the hostname verifier used for HTTPS connections.
	 * @return A reader for the response
	 * @throws IOException Generic Exception
	 * @throws SSLException There was a SSL/TLS error.
	 */
	public BufferedReader getReader(URL url, boolean acceptAddresses) throws SSLException, IOException
	{
		BufferedReader reader = null;

		int tries = 0;

		AgentCertificateHostnameVerifier hostVerifier = null;

		try
		{
			logger.info("handler.pkgs:" + System.getProperty("java.protocol.handler.pkgs"));

			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);

			if (conn instanceof HttpsURLConnection)
			{
				HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
				hostVerifier = new AgentCertificateHostnameVerifier(acceptAddresses);
				httpsConn.setHostnameVerifier(hostVerifier);
				httpsConn.setSSLSocketFactory(theSSLSocketFactory);
			}

			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			return reader;
		}
		catch (SSLException e)
		{
			logger.debug("The certificate has not been accepted, probably, for:" +url.getHost());
		    logger.debug("Exception was:" + e.getMessage());

			X509Certificate[] chain = null;
			if (e.getCause() instanceof UntrustedCertificateException)
			{
				UntrustedCertificateException cause = (UntrustedCertificateException) e.getCause();
				chain = cause.getChain();
			}

			if (chain == null)
			{
				logger.warn("No cert Chain");
			}
			else
			{
				setUnverifiedCert(url.getHost(), chain);

				logger.warn("Clearing the chain");
			}

			throw e;

		}
		catch (ConnectException e)
		{
			logger.debug("Failed to connect to " +url.toString());
			logger.warn(e);
			throw e;
		}
		catch (IOException e)
		{
			if (hostVerifier != null)
			{
				if (hostVerifier.isValidHost() == false)
				{
					logger.warn("The Host Verifier reported an invalid Host", e);
				}
			}

			throw e;
		}
	}

	public X509Certificate getUnverifiedCert(String alias)
	{
		return untrustedCertificatesStore.get(alias);
	}
	
	public Map<String, X509Certificate> getUnverifiedCerts()
	{
		return untrustedCertificatesStore;
	}

	public synchronized SSLSocketFactory makeSSLSocketFactory()
	{
		SSLSocketFactory factory = null;

		try
		{
			// The default Key has the default Keystore
			TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);

			X509TrustManager defaultTm = null;
			for (TrustManager tm : tmf.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					defaultTm = (X509TrustManager)tm;
					break;
				}
			}


			// The default Key has the default Keystore,  reset the key for the PowerChute Keystore
			tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keystore);

			X509TrustManager powerchuteTm = null;
			for (TrustManager tm : tmf.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					powerchuteTm = (X509TrustManager)tm;
					break;
				}
			}

			theTrustManager = new SavingTrustManager(defaultTm, powerchuteTm);

			SSLContext context =SSLContext.getInstance("TLS");
			context.init(null, new javax.net.ssl.TrustManager[]{theTrustManager}, null);
			factory = context.getSocketFactory();
			return factory;
		}
		catch (NoSuchAlgorithmException e)
		{
			logger.error("setSSLKeytore failed", e);
		}
		catch (KeyStoreException e)
		{
			logger.error("setSSLKeytore failed", e);
		}
		catch (KeyManagementException e)
		{
			logger.error("setSSLKeytore failed", e);
		}

		return factory;
	}

	public BufferedReader postData(URL url, String data, boolean acceptCerts) throws SSLException, IOException
	{
		BufferedReader reader = null;
		DataOutputStream output_stream = null;
		InputStream iStream = null;
		InputStreamReader iStreamReader = null;

		try
		{
			logger.info("handler.pkgs:" + System.getProperty("java.protocol.handler.pkgs"));

			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);

			conn.setDoOutput(true);
			conn.setDoInput(true);
		    conn.setUseCaches(false);

		    HttpURLConnection httpConn = (HttpURLConnection)conn;
		    httpConn.setRequestMethod(kPostMethod);
		    logger.info("set it to post" + httpConn.getRequestMethod());

			if (conn instanceof HttpsURLConnection)
			{
				HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
				httpsConn.setHostnameVerifier(new AgentCertificateHostnameVerifier(acceptCerts));
				httpsConn.setSSLSocketFactory(theSSLSocketFactory);
			}

			output_stream = new DataOutputStream(httpConn.getOutputStream());
			logger.trace("Created output stream");
			output_stream.writeBytes(data);
			output_stream.flush();
			logger.debug("wrote to output stream:" + data);
			iStream = httpConn.getInputStream();
			logger.debug("got connection");
			iStreamReader = new InputStreamReader(iStream);
			logger.debug("created reader");
			reader = new BufferedReader(iStreamReader);
			logger.debug("HttpFormPoster.run() created input stream");
		}
		catch (SSLException e)
		{
			X509Certificate[] chain = null;

			if (e.getCause() instanceof UntrustedCertificateException)
			{
					UntrustedCertificateException cause = (UntrustedCertificateException) e.getCause();
				chain = cause.getChain();
			}

			if (chain != null)
			{
				setUnverifiedCert(url.getHost(), chain);
			}

			throw e;
		}
		finally
		{
            if (output_stream != null)
            {
                output_stream.close();
                output_stream = null;
            }
		}

		return reader;
	}

	/** Remove an certificate added by a user
 	 * @param alias the alias stored with the certificate
	 * @return true if the certificate was successfully deleted, false otherwise
	 */
	public boolean removeUnverifiedCert( String alias )
	{
		logger.debug("Received request to deleted Untrusted Agent Certificate with alias '" +alias+ "'.");
		boolean result = false;

		result = untrustedCertificatesStore.containsKey(alias);

		if ( result == true )
		{
			untrustedCertificatesStore.remove(alias);
			logger.debug("Successfully deleted Untrusted Agent Certificate with alias '" +alias+ "'.");
		}

		return result;
	}

	/**
     * Set the Keystore alias
     * @param keystoreAlias
     */
    public void setKeystoreAlias(String keystoreAlias)
    {
    	this.keystoreAlias = keystoreAlias;
	}

    /**
     * Set the Keystore path
     * @param keystorePath
     */
    public void setKeystorePath(String keystorePath)
    {
    	this.keystorePath = keystorePath;
	}

    public void setUnverifiedCert(String alias, X509Certificate cert)
    {
		logger.debug("Setting Untrusted Cert for " +alias);
		untrustedCertificatesStore.put(alias,  cert);
	}

	public void setUnverifiedCert(String alias, X509Certificate[] certs)
	{
		logger.debug("setUnverifiedCert for " + alias);
		for (X509Certificate x509Certificate : certs)
		{
			setUnverifiedCert(alias, x509Certificate);
		}
	}
	/**
    * Move the untrusted certificate from the untrustedCertsStore to the keystore
    * @param alias The alias of the certificate to be trusted
    * @return true if the certificate was moved, false otherwise
    */
	public boolean verifyCertificate(String alias)
	{
		logger.debug("verifyCertificate");

		boolean result = false;
		try
		{
			X509Certificate cert = getUnverifiedCert(alias);
			if (cert == null)
			{
				return result;
			}

			keystore.setCertificateEntry(alias, cert);

			saveKeystore();

			theSSLSocketFactory = makeSSLSocketFactory();

			untrustedCertificatesStore.remove(alias);

			getTrustManager().setPcnsKeystore(keystore);

			result = true;
		}
		catch (Exception e)
		{
			logger.error("verifyCertificate(String)", e);
		}

		return result;
	}


	/**
     * Adds/updates a certification and key in the keystore.
     *
     * @param alias The keystore alias for the certificate.
     * @param cert The certification to be added to the keystore.
     * @param privateKey The private key for the certificate
     * @return true if the certificate was found in the keystore after saving, false otherwise
     */
    private boolean addCertToKeystore(String alias, java.security.cert.Certificate cert, Key privateKey)
    {
    	boolean retVal = false;

    	if(alias!=null && cert!=null && privateKey!=null)
    	{
    		try
    		{
    			if(keystore!=null)
    			{
    				// Remove existing entry if it exists
    				keystore.deleteEntry(alias);
    				// Add new certificate and key to the keystore
    				keystore.setKeyEntry(alias, privateKey, defaultPassPhrase.toCharArray(), new java.security.cert.Certificate[]{cert});

    				if (logger.isDebugEnabled())
    				{
    					logger.debug("SecurityCertificateManager.AddCertificateTokeystore  - Attempted to add cert for:" + alias);
    				}

    				saveKeystore();

    				X509Certificate addedCert = checkCertificateInKeystore(alias);

    				if(addedCert != null)
    				{
    					if (logger.isDebugEnabled())
    					{
    						logger.debug("SecurityCertificateManager.AddCertificateTokeystore - verified cert added for:" + alias);
    					}
    					retVal = true;
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			logger.error("SecurityCertificateManager.addCertToKeystore - Exception:" + e.toString());
    		}
    	}
    	return retVal;
    }

    private X509Certificate checkCertificateInKeystore(String alias)
    {
    	X509Certificate retVal = null;

		if (alias == null)
		{
			return retVal;
		}

    	try
    	{
    		if(keystore != null && keystore.containsAlias(alias))
    		{
    			if (logger.isDebugEnabled())
    			{
    			    logger.debug("SecurityCertificateManager.checkCertificateInkeystore - alias found in keystore:" + alias);
    			}
    		    retVal = (X509Certificate)keystore.getCertificate(alias);
    		}
    	}
    	catch (Exception e)
    	{
    		logger.error("SecurityCertificateManager.checkCertificateInKeystore - Exception:" + e.toString());
    	}
    	return retVal;
    }

    private void createKeystore()
    {
		FileOutputStream out = null;

		// Create an empty keystore file, trying each security provider in turn.
		KeyStore keyStore = null;
		boolean retry = false;
		String provider = kSecurityProvider;
		String type = kKeyStoreType;
		do
    	{
        	retry = false;
    		try
    		{
        		logger.debug("getKeystore:" +keystoreFile+ "," +type+ "," +provider);

        		keyStore = KeyStore.getInstance( type, provider);
    			keyStore.load(null, null);

    			//Saving keystore
    			out = new FileOutputStream(keystoreFile);
    			keyStore.store(out, defaultPassPhrase.toCharArray());
    			out.flush();


    		}
    		catch(NoSuchProviderException|KeyStoreException e)
    		{
    			logger.debug(e);
    			logger.warn("No such provider or keystore type, trying alternative");
    			if (out != null)
    			{
	    			try {
	    				out.close();
	    			} catch (IOException e1) {
	    				logger.warn("Tried to close, but failed");
	    			}
    			}

    			if (provider.equals(kSecurityProvider)) {

    				provider = kSecurityProviderALT;
    				retry = true;

    			} else if (provider.equals(kSecurityProviderALT)) {

    				BouncyCastleProvider bcProvider = new BouncyCastleProvider();
    				provider = bcProvider.getName();
    				type = kBouncyCastleSecurityType;
    				try
    				{
    					Security.addProvider(bcProvider);

    					retry = true;
    				}
    				catch (SecurityException se)
    				{
    					logger.error("No available Security Provider", se);
    				}
    			} else {

    				logger.error("No available Security Provider", e);
    			}

    		}
    		catch (Exception ex)
    		{
    			logger.error("SecurityCertificateManager.checkCertificateInKeystore - tried to fix keystore error:" + ex.toString());
    		}
    		finally
    		{
    			if (out != null)
    			{
    				try
    				{
    					out.close();
    				}
    				catch (IOException e)
    				{
    				}
    			}
    		}

    	} while (retry == true);

    }

    private synchronized SavingTrustManager getTrustManager()
    {
    	return theTrustManager;
    }


	private KeyStore loadKeystore()
	{
		lock.readLock().lock();
		KeyStore keyStore = null;
		try
		{

			if (keystoreFile.exists() == false)
			{
				createKeystore();
			}


			// Load the keystore file, trying each security provider in turn.
			boolean retry = false;
			String provider = kSecurityProvider;
			String type = kKeyStoreType;
			do
	    	{
	        	retry = false;
				InputStream in = null;
	    		try
	    		{
	        		logger.debug("getKeystore:" +keystoreFile+ "," +kKeyStoreType+ "," +provider);

					in = new FileInputStream(keystoreFile);

	        		keyStore = KeyStore.getInstance( type, provider);
	    			keyStore.load(in, defaultPassPhrase.toCharArray());

	    		}
	    		catch(CertificateException certExcp)
	    		{
	    			logger.error(certExcp.toString());
	    		}
	    		catch(NoSuchAlgorithmException noSuchAlgExcp)
	    		{
	    			logger.error("NoSuchAlgorith:" + noSuchAlgExcp.toString());
	    		}
	    		catch(NoSuchProviderException|KeyStoreException e)
	    		{
	    			logger.debug(e);
	    			logger.warn("No such provider or keystore type, trying alternative");
	    			if (in != null)
	    			{
		    			try {
		    				in.close();
		    			} catch (IOException e1) {
		    				logger.warn("Tried to close, but failed");
		    			}
	    			}

	    			if (provider.equals(kSecurityProvider)) {

	    				provider = kSecurityProviderALT;
	    				retry = true;

	    			} else if (provider.equals(kSecurityProviderALT)) {

	    				BouncyCastleProvider bcProvider = new BouncyCastleProvider();
	    				provider = bcProvider.getName();
	    				type = kBouncyCastleSecurityType;
	    				try
	    				{
	    					Security.addProvider(bcProvider);

	    					retry = true;
	    				}
	    				catch (SecurityException se)
	    				{
	    					logger.error("No available Security Provider", e);
	    				}
	    			} else {

	    				logger.error("No available Security Provider", e);
	    			}

	    		}
	    		catch (IOException ioExcp)
	    		{
					if (ioExcp.getCause() instanceof UnrecoverableKeyException)
					{
						logger.error("SecurityCertificateManager.checkCertificateInKeystore - Password Error:" + ioExcp.toString());
					}
					else
					{
						logger.error(ioExcp.getMessage());
					}
	    		}
				finally
				{
					logger.trace("finally");
					try
					{
						if (in != null)
						{
							in.close();
						}
					}
					catch (IOException e)
					{
		    			logger.warn("Tried to close, but failed");
					}
				}
	    	} while (retry == true);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return keyStore;
	}

	/** Save keystore to the filesystem.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		lock.writeLock().lock();

		OutputStream out = null;

		try
		{
			try
			{
				out = new FileOutputStream(keystoreFile);
				keystore.store(out, defaultPassPhrase.toCharArray());
				out.flush();
			}
			finally
			{
				if(out!=null)
				{
					out.close();
				}
			}
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	
	/* Reads the Powerchute keystore password from the INI file.
	 *
	 * @param config the configuration manager, may be null.
	 * @return keystorepassword or null.
	 */
	private String readPowerChuteKeystorePasswordFromINI(ConfigurationManager config)
	{
		String customPowerChuteKeystorePassword = null;

		if ( config != null && config.containsKey("NetworkManagementCard", "PowerChuteKeystorePassword"))
		{
			logger.debug("Powerchute keystore password key contained in INI.");

			try
			{
				customPowerChuteKeystorePassword = ConfigurationService.getInstance().getConfigurationManager().getString("NetworkManagementCard", "PowerChuteKeystorePassword");
			}
			catch (ConversionException e)
			{
				logger.error(e);
			}
		}

		return customPowerChuteKeystorePassword;
	}

	
	/* Reads the Powerchute keystore password from the m11.cfg.
	 *
	 * @return keystorepassword or null.
	 */
	private String readPowerChuteKeystorePasswordFromM11()
	{
		String customPowerChuteKeystorePassword = null;

		// If no password is found in the INI, look for one in m11.cfg
		logger.debug("Failed to find Powerchute keystore password in INI, looking in m11.cfg");

		if(thePermanentStorage!=null)
		{
			try
			{
				// Read from m11.cfg
				Object value = thePermanentStorage.readData(PowerSourceComponent.kSharedComponentId, "PowerChuteKeystorePassword");

				// PowerChute keystorepassword found in m11.cfg
				if(value instanceof String)
				{
					char[] chars = ((String)value).toCharArray();
					customPowerChuteKeystorePassword = new String(Base64.decode(chars));
				}
			}
			catch(StorageEntryException e)
			{
				logger.trace(e);
			}
		}

		return customPowerChuteKeystorePassword;
	}
	

	/**
     * Encodes the powerchute keystore password and stores it into m11.cfg.
     *
     * @param keystorePassword The keystore password.
     */
    private void storePowerChuteKeystorePassword(String keystorePassword)
    {
    	if ( (thePermanentStorage != null) && (keystorePassword != null) && (!keystorePassword.isEmpty() ) )
    	{
    		try
    		{
        		String encoded = new String(Base64.encode( keystorePassword.getBytes() ) );

				// Write to m11.cfg
				thePermanentStorage.writeData(PowerSourceComponent.kSharedComponentId, "PowerChuteKeystorePassword", encoded);
    		}
    		catch (StorageEntryException e)
    		{
    			logger.error(e);
    		}
    	}
    }
	


}
