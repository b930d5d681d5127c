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
 * Keeps a JKS keystore file holding the server key entry and trusted certificates, plus an
 * in-memory map of certificates not yet trusted, keyed by host address.
 */
public class SecurityCertificateManager
{
   private static final String X_509 = "X.509";
   private static final String kSecurityProvider = "SUN";
   private static final String kKeyStoreType = "JKS";
   private static final String kKeystoreDefault = "keystore";

   private File keystoreFile = null;
   private KeyStore keystore = null;

   private Map<String, X509Certificate> untrustedCertificatesStore = null;
   private String keystorePath;
   private String keystoreAlias;
   private String defaultPassPhrase;
   private SelfSignedCertGenerator selfSignedCertGenerator;


   /**
    * The keystore is opened here, and again by setKeystorePath. A missing file is created empty;
    * any load failure leaves keystore null.
    */
   public SecurityCertificateManager(String defaultPassPhrase)
   {
      this.defaultPassPhrase = defaultPassPhrase;
      this.untrustedCertificatesStore = new Hashtable<String, X509Certificate>();

      //If no keystore path is set then use the default
      //keystore.
      if (keystorePath == null)
      {
         keystorePath = kKeystoreDefault;
      }
      keystoreFile = new File(keystorePath);
      keystore = loadKeystore();
   }

   /**
    * @return the keystore
    */
   public KeyStore getKeystore()
   {
      return keystore;
   }


   // ==============================
   // UNTRUSTED CERTIFICATES METHODS
   // ==============================


   public void setUnverifiedCert(String hostAddress, X509Certificate certificate)
   {
      untrustedCertificatesStore.put(hostAddress, certificate);
   }

   public Map<String, X509Certificate> getUnverifiedCerts()
   {
      return untrustedCertificatesStore;
   }

   public X509Certificate getUnverifiedCert(String hostAddress)
   {
      return untrustedCertificatesStore.get(hostAddress);
   }

   public boolean removeUnverifiedCert(String hostAddress)
   {
      boolean removed = untrustedCertificatesStore.containsKey(hostAddress);

      if (removed)
      {
         untrustedCertificatesStore.remove(hostAddress);
      }

      return removed;
   }

   /**
    * Moves a pending certificate into the keystore under the host address, saves the file, then
    * drops it from the pending map. Any failure, including no pending entry for the host, returns
    * false and keeps the entry pending.
    */
   public boolean verifyCertificate(String hostAddress)
   {
      boolean verified = false;

      try
      {
         X509Certificate cert = getUnverifiedCert(hostAddress);
         if (cert == null)
         {
            return verified;
         }
         keystore.setCertificateEntry(hostAddress, cert);
         saveKeystore();
         // Removal happens only after the save succeeds, so a failed save does not lose the
         // pending certificate.
         untrustedCertificatesStore.remove(hostAddress);
         verified = true;
      }
      catch (Exception e)
      {
      }
      return verified;
   }


   // ===============================================
   // SELF SIGNED CERTIFICATE MANAGEMENT IMP
   // ===============================================

   /**
    * @return the selfSignedCertGenerator
    */
   public SelfSignedCertGenerator getSelfSignedCertGenerator()
   {
      return selfSignedCertGenerator;
   }

   /**
    * @param selfSignedCertGenerator the selfSignedCertGenerator to set
    */
   public void setSelfSignedCertGenerator(SelfSignedCertGenerator selfSignedCertGenerator)
   {
      this.selfSignedCertGenerator = selfSignedCertGenerator;
   }

   /**
    * Returns the certificate present in the keystore. If the certificate is
    * not present then the default self-signed certificate is created and added
    * to the keystore.
    *
    * @return the X509Certificate instance or null.
    */
   public X509Certificate getServerCertificate()
   {
      X509Certificate serverCert = null;

      //Check to see if we have a certificate in the keystore
      serverCert = checkCertificateInKeystore(keystoreAlias);
      //If we do not have a certificate in the keystore then add the self signed cert to the keystore.
      if (serverCert == null && addSelfSignedCertToKeystore(keystoreAlias))
      {
         serverCert = getServerCertificate();
      }

      return serverCert;
   }

   /**
    * Determine if this instance is using a default certificate. When no certificate is present
    * a self-signed one is added to the keystore; if the stored certificate has the same issuer
    * as a newly generated self-signed certificate then it is assumed to be the default.
    *
    * @return true/false indicating if we use a default certificate
    */
   public boolean isUsingDefaultCertificate()
   {
      boolean usingDefault = false;

      X509Certificate cert = getServerCertificate();
      if (cert != null)
      {
         X509Certificate defaultCert = selfSignedCertGenerator.getSelfSignedCertificate();
         if (defaultCert != null)
         {
            // Only the issuer names are compared, so any stored certificate whose issuer matches
            // the generator's current DN attributes counts as the default.
            usingDefault = cert.getIssuerX500Principal().equals(defaultCert.getIssuerX500Principal());
         }
      }

      return usingDefault;
   }


   /**
    * @return the known aliases
    */
   public Vector<String> getKnownAliases()
   {
      Vector<String> aliases = new Vector<String>();

      try
      {
         if (keystore != null)
         {
            Enumeration< ? > e = keystore.aliases();

            while (e.hasMoreElements())
            {
               aliases.add((String) e.nextElement());
            }
         }
      }
      catch (Exception e)
      {
      }

      return aliases;
   }

   /**
    * This method returns a new X509Certificate for the server self-signed
    * certificate
    *
    * @return X509Certificate - the server self-signed certificate.
    */
   public X509Certificate getNewSelfSignedCertificate()
   {
      X509Certificate newSelfSignedCert = null;
      X509Certificate cert = selfSignedCertGenerator.getSelfSignedCertificate();

      if (cert != null)
      {
         try
         {
            cert.checkValidity();
            newSelfSignedCert = cert;
         }
         catch (CertificateExpiredException cee)
         {
         }
         catch (CertificateNotYetValidException e)
         {
         }
      }

      return newSelfSignedCert;
   }

   /**
    * This will simply change the server certificate in the keystore
    * to a new certificate supplied to it.
    *
    * @param newSelfSignedCert the new self-signed certificate to install
    * @param certKey the key to use
    * @throws CertificateExpiredException if the certificate is expired
    * @throws CertificateNotYetValidException if the certificate is not yet valid
    */
   public boolean changeStoredCertificate(X509Certificate newSelfSignedCert, Key certKey)
      throws CertificateExpiredException, CertificateNotYetValidException
   {
      boolean certAdded = false;

      if (newSelfSignedCert != null)
      {
         try
         {
            newSelfSignedCert.checkValidity();
            certAdded = addCertToKeystore(keystoreAlias, newSelfSignedCert, certKey);
         }
         catch (CertificateExpiredException cee)
         {
            throw cee;
         }
         catch (CertificateNotYetValidException e)
         {
            throw e;
         }
      }
      return certAdded;
   }

   /**
    * Add a certificate to the keystore.
    *
    * @param certFile the certificate to be added
    * @return true/false indicating success
    */
   public boolean addCertificateToKeystore(byte[] certFile)
   {
      boolean certAdded = false;
      InputStream certIn = null;
      X509Certificate caCert = null;
      String certDN = "";

      try
      {
         CertificateFactory certFact = CertificateFactory.getInstance(X_509);
         certIn = new ByteArrayInputStream(certFile);
         caCert = (X509Certificate) certFact.generateCertificate(certIn);
         // The CN value runs up to the next comma or the end of the subject.
         Pattern cnPattern = Pattern.compile("CN=([^,]+)");
         Matcher m = cnPattern.matcher(caCert.getSubjectDN().toString());
         if (m.find())
         {
            certDN = m.group(1);
            try
            {
               keystore.setCertificateEntry(certDN, caCert);
               saveKeystore();
               certAdded = true;
            }
            catch (KeyStoreException kse)
            {
            }
            catch (IOException e)
            {
            }
            catch (CertificateException e)
            {
            }
            catch (NoSuchAlgorithmException e)
            {
            }
         }
      }
      catch (CertificateException e)
      {
      }

      return certAdded;
   }


   /**
    * Returns all the certificates present in the keystore.
    *
    * @return the Map containing all trustedcertificates
    */
   public Map<String, X509Certificate> getKeystoreCertificates()
   {
      String certDN = "";
      Map<String, X509Certificate> certs = new Hashtable<String, X509Certificate>();

      try
      {
         Enumeration< ? > en = keystore.aliases();
         while (en.hasMoreElements())
         {
            String aliasKey = (String) en.nextElement();
            X509Certificate cert = (X509Certificate) keystore.getCertificate(aliasKey);
            certs.put(aliasKey, cert);
         }

      }
      catch (KeyStoreException e)
      {
      }

      return certs;
   }

   /**
    * This will delete a certificate once instructed to do so
    *
    * @param alias the alias of the certificate to delete
    * @return boolean whether of not certificate was deleted
    */
   public boolean deleteKeystoreCertificates(String alias)
   {
      boolean deleted = false;
      try
      {
         deleted = keystore.containsAlias(alias);
         if (deleted)
         {
            keystore.deleteEntry(alias);
            saveKeystore();
         }
      }
      catch (KeyStoreException e)
      {
      }
      catch (NoSuchAlgorithmException e)
      {
      }
      catch (CertificateException e)
      {
      }
      catch (IOException e)
      {
      }

      return deleted;
   }


   /**
    * Add the given certificate to the keystore.
    *
    * @param       newCertAlias the cert alias to use
    * @param       cert  the certificate
    * @param       key  the key for the certificate
    * @return true/false indicating the operations success
    *
    */
   private boolean addCertToKeystore(String newCertAlias, X509Certificate cert, Key key)
   {
      boolean certAdded = false;

      if (newCertAlias != null && cert != null && key != null)
      {
         try
         {

            if (keystore != null)
            {
               keystore.deleteEntry(newCertAlias);
               keystore.setKeyEntry(newCertAlias, key, defaultPassPhrase.toCharArray(), new X509Certificate[] { cert });
               saveKeystore();

               certAdded = checkCertificateInKeystore(newCertAlias) != null;
            }
         }
         catch (Exception e)
         {
         }
      }

      return certAdded;
   }

   /**
    * Generate and add a self-signed certificate to the keystore.
    *
    * @param       newCertAlias the cert alias to use
    * @return true/false indicating the operations success
    *
    */
   private boolean addSelfSignedCertToKeystore(String newCertAlias)
   {
      boolean certAdded = false;

      if (newCertAlias == null)
      {
         return certAdded;
      }

      try
      {
         X509Certificate newSelfSignedCert = selfSignedCertGenerator.getSelfSignedCertificate();

         if (keystore != null)
         {
            // Takes the private key from the generator after getSelfSignedCertificate, so the key
            // matches the certificate just generated. Reversing these two calls would store a
            // mismatched pair.
            keystore.setKeyEntry(newCertAlias, selfSignedCertGenerator.getCertKeyPair().getPrivate(),
               defaultPassPhrase.toCharArray(), new X509Certificate[] { newSelfSignedCert });
            saveKeystore();

            certAdded = checkCertificateInKeystore(newCertAlias) != null;
         }
      }

      catch (Exception e)
      {
      }
      return certAdded;
   }

   /**
    * Returns the certificate stored under the alias in the keystore.
    *
    * @param smKeyALias the alias to look up
    * @return the certificate, or null if the alias does not exist
    */
   private X509Certificate checkCertificateInKeystore(String smKeyALias)
   {
      X509Certificate serverCert = null;

      if (smKeyALias == null)
      {
         return serverCert;
      }

      try
      {
         if (keystore != null && keystore.containsAlias(smKeyALias))
         {
            serverCert = (X509Certificate) keystore.getCertificate(smKeyALias);
         }
      }
      catch (Exception e)
      {
      }
      return serverCert;
   }

   /**
    * Returns null on any load failure, including a wrong passphrase. When no file exists, it
    * creates an empty store and writes it to disk straight away, so the next start finds a file.
    */
   private KeyStore loadKeystore()
   {

      KeyStore ks = null;

      if (keystoreFile.exists())
      {
         InputStream is = null;
         try
         {
            is = new FileInputStream(keystoreFile);
            ks = KeyStore.getInstance(kKeyStoreType, kSecurityProvider);
            ks.load(is, defaultPassPhrase.toCharArray());
         }
         catch (CertificateException ce)
         {
         }
         catch (NoSuchAlgorithmException nsae)
         {
         }
         catch (KeyStoreException kse)
         {
         }
         catch (NoSuchProviderException nspe)
         {
         }
         catch (IOException ioe)
         {
            ks = null;
            if (ioe.getCause() instanceof UnrecoverableKeyException)
            {
            }
         }
         finally
         {
            if (is != null)
            {
               try
               {
                  is.close();
               }
               catch (IOException e)
               {
               }
            }
         }
      }
      else
      {
         OutputStream os = null;
         try
         {
            ks = KeyStore.getInstance(kKeyStoreType, kSecurityProvider);
            // A null stream initialises an empty keystore instead of reading one.
            ks.load(null, null);

            os = new FileOutputStream(keystoreFile);
            ks.store(os, defaultPassPhrase.toCharArray());
            os.flush();
         }
         catch (Exception e)
         {
         }
         finally
         {
            if (os != null)
            {
               try
               {
                  os.close();
               }
               catch (IOException e)
               {
               }
            }
         }
      }

      return ks;
   }

   /**
    * Overwrites the file in place. If store throws, the stream is never closed and the file may be
    * left truncated.
    */
   private synchronized void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
   {
      OutputStream os = new FileOutputStream(keystoreFile);
      keystore.store(os, defaultPassPhrase.toCharArray());
      os.flush();
      os.close();
   }

   /**
    * @param defaultPassPhrase the defaultPassPhrase to set
    */
   public void setDefaultPassPhrase(String defaultPassPhrase)
   {
      this.defaultPassPhrase = defaultPassPhrase;
   }

   /**
    * @param keystorePath the keystorePath to set
    */
   public void setKeystorePath(String keystorePath)
   {
      this.keystorePath = keystorePath;
      keystoreFile = new File(keystorePath);
      keystore = loadKeystore();
   }

   /**
    * @param keystoreAlias the keystoreAlias to set
    */
   public void setKeystoreAlias(String keystoreAlias)
   {
      this.keystoreAlias = keystoreAlias;
   }
}
