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

/**
 * The SmartSecureServerSocketFactory class is used create a secure or compatibility version of a ServerSocket.
 * The factory creates a SSLServerSocketFactory based on the TLS protocol that has been initialized with a SmartSecureKeyManager.
 * The create routines return a SmartSecureServerSocket.
 */
public class SmartSecureServerSocketFactory 
{

  /**
   * Registers the JSSE provider once per class load, before any constructor asks SSLContext for
   * "TLS", so the lookup in createFactory can find an implementation.
   */
  static
  {
    Security.addProvider(Security.getProvider("SunJSSE"));
    // the JDK disables the anonymous suites that a smart connection starts on: allow them again
    Security.setProperty("jdk.tls.disabledAlgorithms", Security.getProperty("jdk.tls.disabledAlgorithms").replaceAll("\\banon,\\s*", ""));
  }

  private SmartSecureKeyManager theKM;
  private SSLServerSocketFactory theFactory;
  private String theSS;
  private	boolean theChallengeFlag;
  private	boolean theAllowBackwardsCompatibleFlag;

  public SmartSecureServerSocketFactory (String ss, String keystore, String keystorePassword, String keyPassword, String backwardsCompatibleKey,boolean challengeFlag) throws SSLException
  {
    try
    {
      if (M11Debug.Invocations) M11Debug.enter (this);  
	    theSS = ss;
	    theChallengeFlag = challengeFlag;
	    // Backwards compatibility is on exactly when a compatibility key is supplied; a null key
	    // turns it off for every socket made by this factory.
	    theAllowBackwardsCompatibleFlag = (backwardsCompatibleKey != null);
	    
      try
      {
        // The key manager must exist before createFactory, which installs it as the only
        // KeyManager of the TLS context.
        theKM = new SmartSecureKeyManager(keystore,keystorePassword,keyPassword,backwardsCompatibleKey);

        createFactory();
      }
      catch (Exception e)
      {
        if (M11Debug.Critical) 
        {
          M11Debug.log (e);
          M11Debug.log ("Unable to create SmartSecureSocketFactory");
        }
        // Any failure, including one thrown by the key manager, reaches the caller as this one
        // SSLException; the cause is only logged, and only when Critical logging is on.
        throw new SSLException ("Unable to create SmartSecureServerSocketFactory");
      }
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit (this);
    }
  }

	/**
	 * Create a SmartSecureServerSocket that listens on the supplied port.
  	 * @param port The port to listen on.
	 * @exception IOException
	 */

  public SmartSecureServerSocket createServerSocket (int port) throws IOException
  {
    try
    {
      if (M11Debug.Invocations) M11Debug.enter (this);
      // The cast relies on the factory coming from an SSLContext, which yields SSLServerSocket
      // instances. The socket keeps a reference to this factory so it can read the challenge flag,
      // the key manager and the SS value later.
      return new AccessibleSecureServerSocket (this,(SSLServerSocket) theFactory.createServerSocket (port));
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit (this);
    }
  }
	
	/**
	 * Create a SmartSecureServerSocket that listens on the supplied port.
	 * The backlog parameter is the maximum number of connections that may be waiting to be done accept().
  	 * @param port The port to listen on.
  	 * @param backlog The maximum number of connections that may be waiting to be done accept().
	 * @exception IOException
	 */

	public SmartSecureServerSocket createServerSocket (int port,int backlog) throws IOException
	{
    try
    {
      if (M11Debug.Invocations) M11Debug.enter (this);
      return new AccessibleSecureServerSocket (this,(SSLServerSocket) theFactory.createServerSocket (port,backlog));
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit (this);
    }
  }
	
	
	/**
	 * Create a SmartSecureServerSocket that listens on the supplied port.
	 * The backlog parameter is the maximum number of connections that may be waiting to be done accept().
	 * The localAddress parameter controls which InetAddress will be used for the server socket in the case where it has multiple
   * InetAddresses associated with it.
  	 * @param port The port to listen on.
  	 * @param backlog The maximum number of connections that may be waiting to be done accept().
  	 * @param localAddress The specific address to listen on.
	 * @exception IOException
	 */

  public SmartSecureServerSocket createServerSocket (int port,int backlog,InetAddress localAddress) throws IOException
  {
    try
    {  
      if (M11Debug.Invocations) M11Debug.enter (this);
      return new AccessibleSecureServerSocket (this,(SSLServerSocket) theFactory.createServerSocket (port,backlog,localAddress));
    }
    finally
    {  
      if (M11Debug.Invocations) M11Debug.exit (this);
    }
  }

	/**
	 * Get the SmartSecureKeyManager used to create this factory.
	 * @return SmartSecureKeyManager used to create this factory.
	 */

	SmartSecureKeyManager getKM ()
	{
    try
    {  
      if (M11Debug.Invocations) M11Debug.enter (this);
	    return theKM;
	  }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit (this);
    }
  }
  
	/**
	 * Create the factory used to initialize the ServerSocket.
	 * @exception SSLException
	 */

  private void createFactory () throws SSLException
  {
    try
    {
      if (M11Debug.Invocations) M11Debug.enter (this);  
      try
      {
        // A null trust manager and a null random source make init use the provider defaults. Only
        // our key manager is supplied, so this side presents its own keys and sets no custom rule
        // for trusting peers.
        SSLContext context = SSLContext.getInstance ("TLS");
        KeyManager[] keyManagers = new KeyManager[1];
        keyManagers[0] = theKM;
  	    context.init (keyManagers,null,null);
    		theFactory = context.getServerSocketFactory ();
      }
      catch (Exception e)
      {
        if (M11Debug.Critical) 
        {
          M11Debug.log (e);
          M11Debug.log ("Unable to create SmartSecureSocketFactory");
        }
  	    // Callers see this SSLException only; the constructor then wraps it again in its own
  	    // message.
  	    throw new SSLException ("Unable to create a factory for a new ServerSocket");
      }
    }
    finally
    {  
      if (M11Debug.Invocations) M11Debug.exit (this);
    }
  }

	/**
	 * Do we challenge the client trying to connect?
	 * @return <code>challenge</code> flag.
	 */

  boolean challenge ()
  {
    try
    {  
      if (M11Debug.Invocations) M11Debug.enter (this);
      return theChallengeFlag;
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit (this);
    }    
  }
      
	/**
	 * Allow backwardds compatible support.
	 * @return <code>allowBackwardCompatible</code> flag.
	 */

  boolean allowBackwardsCompatible ()
  {
    try
    {  
      if (M11Debug.Invocations) M11Debug.enter (this);
      return theAllowBackwardsCompatibleFlag;
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit (this);
    }    
  }

  /**
   * Sockets read this value through their factory reference, so a later setSS is seen by sockets
   * created earlier.
   */
  String getSS ()
  {
    try
    {    
      if (M11Debug.Invocations) M11Debug.enter (this);
      return theSS;
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit (this);
    }    
  }
  
  public void setSS (String ss)
  {
    try
    {    
      if (M11Debug.Invocations) M11Debug.enter (this);
      theSS = ss;
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit (this);
    }        
  }
  
  /**
   * Exists only to build SmartSecureServerSocket instances through a constructor reachable from
   * this class; it adds no behaviour.
   */
  private class AccessibleSecureServerSocket extends SmartSecureServerSocket
  {
    public AccessibleSecureServerSocket (SmartSecureServerSocketFactory factory,SSLServerSocket socket) throws IOException
    {
      super (factory,socket);
      try
      {
        if (M11Debug.Invocations) M11Debug.enter (this);
      }
      finally
      {
        if (M11Debug.Invocations) M11Debug.exit (this);
      }
    }
  }    
}
