package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A SmartSecureTrustManager is used to link with a truststore that will handle
 * authenication and authorization transactions.
 * 
 * Certificates installed through this class are only added to the in-memory
 * trust store; the trust file is NOT updated.
 * 
 */
public class SmartSecureTrustManager
	implements X509TrustManager
{
	/**
	 * Base constructor - the user needs to supply the location of the trust
	 * file (a JKS keystore). If no file is given, an empty trust store is
	 * used.
	 * 
	 * @param theTrustFile
	 *            The trust file to be used for this transaction
	 * @throws SSLException
	 */
	public SmartSecureTrustManager(String theTrustFile)
		throws SSLException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			try
			{

				this.theTrustFile = theTrustFile;
				theTrustStore = KeyStore.getInstance("JKS");
				// With no file name, the store is loaded empty. A named file that does not exist
				// leaves the store unloaded, and the factory init below then fails with an
				// SSLException.
				if (theTrustFile == null)
				{
					theTrustStore.load(null, null);
				}
				else
				{
					File trustFile = new File(this.theTrustFile);
					if (trustFile.exists() == true)
					{
						// No password is given, so the store is loaded without an integrity check.
						theTrustStore
								.load(new FileInputStream(trustFile), null);
					}
				}
				theTrustManagerFactory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				theTrustManagerFactory.init(theTrustStore);
				theCurrentTrustManagers = theTrustManagerFactory
						.getTrustManagers();
			}
			catch (Exception e)
			{
				if (M11Debug.IO)
				{
					M11Debug.log(M11Debug.kSeverityIO, e);
					M11Debug.log(M11Debug.kSeverityIO,
							"Unable to initialize SmartSecureTrustManager");
				}
				throw new SSLException(
						"Unable to initiaize SmartSecureTrustManager");
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Checks whether the sending client is trusted. This is essentially just a
	 * pass-through to the underlying trust manager(s).
	 * 
	 * Implements the TrustManager interface
	 * <code>X509TrustManager.checkClientTrusted</code>
	 * 
	 * Essentially identical to checkServerTrusted
	 * 
	 * @param x509Certificates
	 *            The certificate chain to check
	 * @param authType
	 *            Authorization string
	 * @throws CertificateException
	 */
	public void checkClientTrusted(X509Certificate[] x509Certificates,
			String authType)
		throws CertificateException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			// The first trust manager that accepts the chain ends the check; the chain is rejected
			// only if every manager throws, including when there are no managers.
			for (int i = 0; i < theCurrentTrustManagers.length; i++)
			{
				try
				{
					((X509TrustManager) theCurrentTrustManagers[i])
							.checkClientTrusted(x509Certificates, authType);
					return;
				}
				catch (Exception e)
				{
					if (M11Debug.IO)
					{
						M11Debug.log(M11Debug.kSeverityIO, e);
						M11Debug.log(M11Debug.kSeverityIO,
								"TrustManager does not trust cert.  Try next "
										+ "TrustManager");
					}
				}
			}
			if (M11Debug.IO)
			{
				M11Debug.log(M11Debug.kSeverityIO,
						"No Trust managers trust cert.");
			}
			// Reached only when no manager accepted the chain, including an empty manager array.
			throw new CertificateException("No trust manager trusts client");
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Checks whether the sending server is trusted. This is essentially just a
	 * pass-through to the underlying trust manager(s).
	 * 
	 * Implements the TrustManager interface
	 * <code>X509TrustManager.checkServerTrusted</code>
	 * 
	 * @param x509Certificates
	 *            The certificate chain to check
	 * @param authType
	 *            Authorization string
	 * @throws CertificateException
	 */
	public void checkServerTrusted(X509Certificate[] x509Certificates,
			String authType)
		throws CertificateException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			for (int i = 0; i < theCurrentTrustManagers.length; i++)
			{
				try
				{
					((X509TrustManager) theCurrentTrustManagers[i])
							.checkServerTrusted(x509Certificates, authType);
					return;
				}
				catch (Exception e)
				{
					if (M11Debug.IO)
					{
						M11Debug.log(M11Debug.kSeverityIO, e);
						M11Debug.log(M11Debug.kSeverityIO,
								"TrustManager does not trust cert.  Try next"
										+ " TrustManager");
					}
				}
			}
			if (M11Debug.IO)
			{
				M11Debug.log(M11Debug.kSeverityIO,
						"No Trust managers trust cert.");
			}
			throw new CertificateException("No trust manager trusts server");
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Retreive all X509 certificates managed by the underlying
	 * <code>TrustManager</code>'s.
	 * 
	 * @return A list of X509 certificates currently accepted for client
	 *         validation and server verification. This is essentially a
	 *         pass-through to the underlying trust manager(s).
	 */
	public X509Certificate[] getAcceptedIssuers()
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			ArrayList list = new ArrayList();

			for (int i = 0; i < theCurrentTrustManagers.length; i++)
			{
				try
				{
					list.addAll(Arrays
							.asList(((X509TrustManager) theCurrentTrustManagers[i])
									.getAcceptedIssuers()));
				}
				catch (ClassCastException e)
				{
					if (M11Debug.IO)
					{
						M11Debug.log(M11Debug.kSeverityIO, e);
						M11Debug.log(M11Debug.kSeverityIO,
								"TrustManager was not X509.  Ignoring.");
					}
				}
			}
			X509Certificate[] issuers = new X509Certificate[list.size()];
			return ((X509Certificate[]) list.toArray(issuers));
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	/**
	 * Install a certificate to the certificate storage database.
	 * 
	 * @param theCert
	 *            The X509 certificate to be installed in the database.
	 * @throws SSLException
	 */
	synchronized void installCertificate(X509Certificate theCert)
		throws SSLException
	{
		try
		{
			if (M11Debug.Invocations)
			{
				M11Debug.enter(this);
			}
			try
			{
				// The alias is the store size plus one, e.g. "3" for a store holding two entries.
				// If an existing entry already uses that alias, it is overwritten.
				String theAlias = Integer.toString(theTrustStore.size() + 1);
				theTrustStore.setCertificateEntry(theAlias, theCert);
				// The factory is reinitialised so the new certificate takes effect; managers
				// obtained before this call do not see it.
				theTrustManagerFactory.init(theTrustStore);
				theCurrentTrustManagers = theTrustManagerFactory
						.getTrustManagers();
			}
			catch (KeyStoreException e)
			{
				if (M11Debug.IO)
				{
					M11Debug.log(M11Debug.kSeverityIO, e);
					M11Debug.log(M11Debug.kSeverityIO,
							"KeyStore exception attempting to install "
									+ "certificate.");
				}
				throw new SSLException(
						"Unable to install server certificate in trust "
								+ "store");
			}
		}
		finally
		{
			if (M11Debug.Invocations)
			{
				M11Debug.exit(this);
			}
		}
	}

	private String theTrustFile;
	private KeyStore theTrustStore;
	private TrustManagerFactory theTrustManagerFactory;
	/**
	 * Replaced whenever a certificate is installed, and read without locking by the check methods.
	 */
	private TrustManager[] theCurrentTrustManagers;
}
