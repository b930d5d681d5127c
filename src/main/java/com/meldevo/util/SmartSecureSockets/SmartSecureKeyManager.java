package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.WeakHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509KeyManager;

//Decorator of an X509KeyManager.
//Acts as a pass through to an X509KeyManager with the exception of 
//the chooseServerAlias callback

public class SmartSecureKeyManager implements X509KeyManager, Cloneable {

  private KeyStore theKS;
  private KeyManagerFactory theKMF;
  private X509KeyManager theUKM = null;
  private String theKF, theKSP, theSKA, theBCKA;
  private String theCurrentAlias;
  //keeps track of all sockets that are for a secure connection
  private WeakHashMap theSecureKeySockets = new WeakHashMap();

  //initialize the underlying KeyManagers with the parameters and verifies
  //aliased key exist in the key repository.  Stores the keystore file location
  //and pass phrase and the key entry aliases.  Throws SSLException if
  //any problems occur or keys cannot be found.
  public SmartSecureKeyManager(String thePathToKeyStoreFile,
                               String passPhrase,
                               String theSecureKeyAlias,
                               String theBackwardsCompatibleKeyAlias)
  throws SSLException
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    theKF         = thePathToKeyStoreFile;
    theKSP        = passPhrase;
    theSKA        = theSecureKeyAlias;
    theBCKA       = theBackwardsCompatibleKeyAlias;
    try
    {
      theKS = KeyStore.getInstance("JKS");
      // The store is loaded without a password, so the pass phrase is used only at init, to
      // recover the private keys.
      theKS.load(new FileInputStream(theKF), null);
      // isKeyEntry is false for a certificate-only entry, so each alias must name a private key
      // entry.
      if(!theKS.isKeyEntry(theSKA))
      {
        if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,
                                    theSKA,
                                    "Could not find secure key in "+
                                    "keystore");
        throw new SSLException("Secure Key " + theSKA +
                               " does not exist.");
      }
      // A null backwards compatible alias disables the fallback; it is not an error.
      if(theBCKA != null)
      {
        if(!theKS.isKeyEntry(theBCKA))
        {
          if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, theBCKA,
                                      "Could not find backwards compatability"+
                                      " key in keystore");
          throw new SSLException("Backwards Compatible Key " + theBCKA +
                                 " does not exist.");
        }
      }
      else if (M11Debug.Verbose)
      {
          M11Debug.log(M11Debug.kSeverityVerbose,
                       "Backwards compatible SmartSecure connections disabled");
      }
      theKMF = KeyManagerFactory.
               getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // The aliases returned by chooseServerAlias are resolved by this manager, which is built
      // from the same keystore checked above.
      theKMF.init(theKS, theKSP.toCharArray());
      KeyManager[] km= theKMF.getKeyManagers();
      //Loop through the KeyManagers and take the first X509KeyManager
      for(int i = 0; i < km.length; i++)
      {
        try
        {
          // The cast either succeeds and ends the loop or throws and moves to the next entry, so
          // theUKM holds the first X509KeyManager.
          theUKM = (X509KeyManager)km[i];
          break;
        }
        catch(ClassCastException e)
        {
          continue;
        }
      }
      if(theUKM == null)
      {
        if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,
                                    "Implementation does not "+
                                    "provide an X509 Key Manager");
        throw new SSLException("Implmentation does not provide " +
                               "an X509 Key Manager");
      }
    }
    catch(SSLException e)
    {
      if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, e);
      if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,
                                  "Exception trying to initialize "+
                                  "SmartSecureKeyManager");
      // SSLExceptions thrown above are rethrown unchanged so their message naming the alias is
      // kept.
      throw e;
    }
    catch(Exception e)
    {
      if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO, e);
      if(M11Debug.IO)M11Debug.log(M11Debug.kSeverityIO,
                                  "Exception trying to initialize "+
                                  "SmartSecureKeyManager");
      // Any other failure, such as a missing file, a wrong pass phrase or an unknown algorithm, is
      // logged and replaced by this generic SSLException.
      throw new SSLException("Unable to initiaize SmartSecureKeyManager");
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //determines wether or not we send the secure or backward compatible
  //certificate
  // theKeyType ignored
  // theInusedPrincipals ignored
  public String chooseServerAlias(String theKeyType, Principal[] theIP,
                                  Socket theSocket)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      // Only sockets registered through useSecureCert get the secure alias; all others get the
      // backwards compatible one. With no backwards compatible alias, every socket gets the secure
      // alias. Key type and issuers are not checked, so the alias returned may not match the
      // requested key type.
      if((theBCKA == null)||theSecureKeySockets.containsKey(theSocket))
      return theSKA;
      else
      {
        return theBCKA;
      }  
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }

  //this is called when it is needed to use a socket that is for secure
  //connection, or setting a socket permenantly for secure connections
  public void useSecureCert(Socket theSocket)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      // Only the key matters; the value is always null. Because the map is weak, an entry goes
      // away once its socket is garbage collected, so closed sockets need no removal. The socket
      // must be registered before its handshake asks for a server alias.
      theSecureKeySockets.put(theSocket, null);
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }

  //gets the certificate to be sent when secure communications should
  //be used
  Certificate getSecureCert()
  throws KeyStoreException
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      return theKS.getCertificate(theSKA);
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //gets the certificate to be sent when not secure communications should
  //be used
  Certificate getBackwardsCompatibleCert()
  throws KeyStoreException
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      // Null when backwards compatible connections are disabled.
      if(theBCKA == null) return null;
      return theKS.getCertificate(theBCKA);
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }


  //Pass through call to decorated X509 Key Manager
  public  String chooseClientAlias(String[] theKeyType, Principal[] theIP,
                                   Socket theSocket)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      return theUKM.chooseClientAlias(theKeyType, theIP, theSocket);
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //Pass through call to decorated X509 Key Manager
  public X509Certificate[] getCertificateChain(String alias)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      return theUKM.getCertificateChain(alias);
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //Pass through call to decorated X509 Key Manager
  public PrivateKey getPrivateKey(String alias)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      return theUKM.getPrivateKey(alias);
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
  //Pass through call to decorated X509 Key Manager
  public String[] getClientAliases(String keyType, Principal[] principals)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try
    {
      return theUKM.getClientAliases(keyType, principals);
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }

  //Pass through call to decorated X509 Key Manager
  public String[] getServerAliases(String keyType, Principal[] principals)
  {
    if (M11Debug.Invocations) M11Debug.enter(this);
    try{
      return theUKM.getServerAliases(keyType, principals);
    }
    finally
    {
      if (M11Debug.Invocations) M11Debug.exit(this);
    }
  }
}
