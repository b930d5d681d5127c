/*
 * Wraps a platform X509TrustManager so the verdict on every TLS chain comes from it, then adds a
 * side step for server chains. When the delegate accepts a server chain and the trust store
 * reports no VxRail root cert, each certificate of that chain goes to the unverified-certificate
 * manager. Client checks and the accepted-issuer list pass straight through.
 */
package com.meldevo.pcns.vxrail;

import com.meldevo.pcns.trustmanagement.TrustStoreManager;
import com.meldevo.pcns.trustmanagement.UnverifiedCertificateManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// delegates to the default trust manager and, once a chain is trusted,
// moves its certificates to the vxrail alias if that alias is not in use yet

public class VxRailInterceptingCertificateTrustManager implements X509TrustManager {

    private X509TrustManager defaultTrustManager;
    private TrustStoreManager trustStore;
    private UnverifiedCertificateManager unverifiedCertificateManager;
    
    private static final Logger logger = LogManager.getLogger(VxRailInterceptingCertificateTrustManager.class);

    public VxRailInterceptingCertificateTrustManager(@NonNull X509TrustManager trustManager, 
            @NonNull TrustStoreManager trustStore, 
            @NonNull UnverifiedCertificateManager unverifiedCertificateManager)
    {
        this.defaultTrustManager = trustManager;
        this.trustStore = trustStore;
        this.unverifiedCertificateManager = unverifiedCertificateManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // This must run first: a CertificateException from the delegate propagates out and aborts
        // the handshake, so no certificate of a rejected chain is handed on below.
        defaultTrustManager.checkServerTrusted(chain, authType);

        // The trust store is asked on every accepted handshake, and the move runs only while it
        // reports no VxRail root cert.
        if (!trustStore.hasVxRailRootCert()) {
            logger.debug("checkServerTrusted() - Certificate chain is trusted, but vxrail alias not in use.  Moving certs to the correct alias.");
            // The whole chain is handed over in order, not only its last certificate.
            for (X509Certificate cert : chain) {
                unverifiedCertificateManager.moveVxRailRooCertToTrustStore(cert);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.defaultTrustManager.getAcceptedIssuers();
    }
}
