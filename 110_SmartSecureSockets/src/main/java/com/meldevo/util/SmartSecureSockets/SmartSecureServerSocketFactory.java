/*
 * Creates TLS server sockets that present keys from a SmartSecureKeyManager and wraps each one in
 * a SmartSecureServerSocket tied back to this factory. The constructor loads the key manager and
 * then builds a TLS context from it, so a factory that exists always has its underlying socket
 * factory set. Sockets made here read the factory's settings through the package-private getters:
 * key manager, challenge flag, backwards-compatible flag and the SS string.
 */
package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SmartSecureServerSocketFactory
{
	/**
	 * Registers the JSSE provider once, when the class loads, before any factory asks for a TLS
	 * context.
	 */
	static
	{
		Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
	}
	

	private String theSS;
	private SmartSecureKeyManager theKM;
	private SSLServerSocketFactory theFactory;
	private boolean theChallengeFlag;
	private boolean theAllowBackwardsCompatibleFlag;

	public SmartSecureServerSocketFactory(String pSS, String pKeyPath, String pKeyStorePassword, String pPrivateKeyPassword, String pBackwardsCompatibleCertificate, boolean pChallengeFlag) throws SSLException
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
			theSS = pSS;
			theChallengeFlag = pChallengeFlag;
			// Backwards-compatible connections are allowed exactly when a certificate string is
			// given; passing null turns them off.
			theAllowBackwardsCompatibleFlag = (pBackwardsCompatibleCertificate != null);
			try
			{
				// The key manager must be built before createFactory, because the TLS context is
				// initialised with theKM.
				theKM = new SmartSecureKeyManager(pKeyPath, pKeyStorePassword, pPrivateKeyPassword, pBackwardsCompatibleCertificate);
				createFactory();
			}
			catch (Exception e)
			{
				if (M11Debug.Critical)
				{
					M11Debug.log(e);
					M11Debug.log("Unable to create SmartSecureSocketFactory");
				}
		    	// Any failure loading keys or building the context surfaces only as this
		    	// SSLException; the cause is logged just when Critical debugging is on.
		    	throw new SSLException("Unable to create SmartSecureServerSocketFactory");
			}
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}

	public SmartSecureServerSocket createServerSocket(int pPort) throws IOException
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
			SSLServerSocket underlyingServerSocket = (SSLServerSocket)theFactory.createServerSocket(pPort);
			// This factory is passed as both owner and socket factory, so the socket can later
			// reach its settings and key manager.
			return new AccessibleSecureServerSocket(this, this, underlyingServerSocket);
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}

	public SmartSecureServerSocket createServerSocket(int pPort, int pBacklog) throws IOException
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
			// The backlog is passed straight to the JSSE factory.
			SSLServerSocket underlyingServerSocket = (SSLServerSocket)theFactory.createServerSocket(pPort, pBacklog);
			return new AccessibleSecureServerSocket(this, this, underlyingServerSocket);
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}

	public SmartSecureServerSocket createServerSocket(int pPort, int pBacklog, InetAddress pInterface) throws IOException
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
			SSLServerSocket underlyingServerSocket = (SSLServerSocket)theFactory.createServerSocket(pPort, pBacklog, pInterface);
			return new AccessibleSecureServerSocket(this, this, underlyingServerSocket);
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}

	SmartSecureKeyManager getKM()
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
			return theKM;
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}
	
	private void createFactory() throws SSLException
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
	
			try
			{
				SSLContext context = SSLContext.getInstance("TLS");
				// Null trust managers and a null SecureRandom make JSSE use its installed
				// defaults; only the key side is customised.
				context.init(new KeyManager[]{theKM}, null, null);
				theFactory = context.getServerSocketFactory();
			}
			catch (Exception e)
			{
				if (M11Debug.Critical)
				{
					M11Debug.log(e);
					M11Debug.log("Unable to create SmartSecureSocketFactory");
				}
		    	throw new SSLException("Unable to create a factory for a new ServerSocket");
			}
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}
	
	/**
	 * Adds nothing to SmartSecureServerSocket beyond the stored owner; the factory handed to super
	 * is what the base socket uses.
	 */
	private static class AccessibleSecureServerSocket extends SmartSecureServerSocket
	{
		private final SmartSecureServerSocketFactory owner;
		public AccessibleSecureServerSocket(SmartSecureServerSocketFactory pOwner, SmartSecureServerSocketFactory pSSServerSocketFactory, SSLServerSocket pUnderlyingSocket) throws IOException
		{
			super(pSSServerSocketFactory, pUnderlyingSocket);
			owner = pOwner;
			try{ if (M11Debug.Invocations) M11Debug.enter(this);
			}
			finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
		}
		
	}

	boolean challenge()
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
			return theChallengeFlag;
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}

	boolean allowBackwardsCompatible()
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
			return theAllowBackwardsCompatibleFlag;
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}

	String getSS()
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
			return theSS;
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}
	/**
	 * Public, unlike getSS, so callers outside the package can replace the value; later getSS
	 * calls return the new string.
	 */
	public void setSS(String pSS)
	{
		try{ if (M11Debug.Invocations) M11Debug.enter(this);
			theSS = pSS;
		}
		finally{ if (M11Debug.Invocations) M11Debug.exit(this);}
	}
	
}
