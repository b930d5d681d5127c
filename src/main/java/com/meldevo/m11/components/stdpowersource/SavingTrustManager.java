/*
 * Checks TLS server certificate chains against two delegate trust managers in turn,
 * javaTrustManager first and pcnsTrustManager as a fallback. Client checks and accepted issuers
 * use only javaTrustManager. If both reject a server chain, that chain is attached to an
 * UntrustedCertificateException for the caller. setPcnsKeystore swaps the fallback for one built
 * from a key store, so later checks use it.
 */
package com.meldevo.m11.components.stdpowersource;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SavingTrustManager implements X509TrustManager
{
   private static final Logger logger = LogManager.getLogger(SavingTrustManager.class);

   private X509TrustManager javaTrustManager;
   /**
    * Consulted only after javaTrustManager rejects a server chain; replaced by setPcnsKeystore.
    */
   private X509TrustManager pcnsTrustManager;

   public SavingTrustManager(X509TrustManager javaTrustManager,
                             X509TrustManager pcnsTrustManager) throws NoSuchAlgorithmException,
                                                                        KeyStoreException
   {
      this.javaTrustManager = javaTrustManager;
      this.pcnsTrustManager = pcnsTrustManager;
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
   {
      javaTrustManager.checkClientTrusted(chain, authType);
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
   {
      logger.debug( "Check Server Trusted, Chain: " + Arrays.toString(chain) );
      logger.debug( "Check Server Trusted, AuthType: " + authType );

      try
      {
         // If this succeeds the method returns and the fallback is never consulted.
         javaTrustManager.checkServerTrusted(chain, authType);
      }
      catch (CertificateException ex)
      {
         //cert not in java keystore
         logger.debug( "Cert not found in JRE keystore ...");
         logger.debug(ex);

         try
         {
            // An empty issuer list fails up front, so it reaches the same catch below and yields
            // the untrusted exception.
            if (pcnsTrustManager.getAcceptedIssuers().length == 0)
            {
               logger.debug( "PCNS keystore is empty");
               throw new CertificateException("PCNS keystore has no certs");
            }

            pcnsTrustManager.checkServerTrusted(chain, authType);
         }
         catch (CertificateException e)
         {
            logger.debug( "Cert not found in PCNS keystore ..." );

            //cert not found in PCNS keystore either, give it up.
            UntrustedCertificateException exp = new UntrustedCertificateException(e);
            // The cause is the fallback's failure, not the first delegate's, which was only
            // logged.
            exp.setChain(chain);
            throw exp;
         }
      }
   }

   @Override
   public X509Certificate[] getAcceptedIssuers()
   {
      // Issuers from the fallback store are not reported here.
      return javaTrustManager.getAcceptedIssuers();
   }

   public void setPcnsKeystore(KeyStore pcnsKeystore)
   {
      try
      {
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(pcnsKeystore);
         X509TrustManager powerchuteTm = null;

         for (TrustManager tm : tmf.getTrustManagers())
         {
            if (tm instanceof X509TrustManager)
            {
               // Only the first X509TrustManager is kept; if there is none, the previous fallback
               // stays in place.
               pcnsTrustManager = (X509TrustManager) tm;
               break;
            }
         }
      }
      catch (NoSuchAlgorithmException | KeyStoreException e) 
      {
         // The error is only logged, and the previous pcnsTrustManager remains in use.
         logger.error("setSSLKeytore failed", e);
      }
   }
}
