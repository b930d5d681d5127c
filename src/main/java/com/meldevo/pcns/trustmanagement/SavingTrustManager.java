/*
 * Decides whether a certificate chain is trusted by asking two X509TrustManagers in turn. Server
 * chains go to the first manager, then to the second if the first rejects them; a chain both
 * reject is rethrown as UntrustedCertificateException carrying that chain. Client chains are
 * checked by the first manager only. The accepted issuers are both managers' issuers combined.
 */
package com.meldevo.pcns.trustmanagement;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SavingTrustManager implements X509TrustManager {
	
	private static final Logger logger = LogManager.getLogger( SavingTrustManager.class );
	
	private X509TrustManager javaTrustManager;
	private X509TrustManager pcnsTrustManager;
	
	public SavingTrustManager( X509TrustManager javaTrustManager, X509TrustManager pcnsTrustManager ) {
		this.javaTrustManager = javaTrustManager;
		this.pcnsTrustManager = pcnsTrustManager;
	}
	
	@Override
	public void checkClientTrusted( @NonNull X509Certificate[] chain, @NonNull String authType ) throws CertificateException {
		// An empty chain or blank auth type throws IllegalArgumentException, not
		// CertificateException, before either manager is asked; Lombok's @NonNull throws
		// NullPointerException on null.
		if ( chain.length == 0 || StringUtils.isEmpty( authType )) {
			throw new IllegalArgumentException();
		}
		
		logger.debug( "checkClientTrusted() - Checking for client trust..." );
		
		try {
			// A client chain trusted only by the second manager is still rejected here.
			this.javaTrustManager.checkClientTrusted( chain, authType );
			logger.debug( "checkClientTrusted() - Certificate chain is trusted..." );
		} catch ( CertificateException e ) {
			logger.debug( "checkClientTrusted() - Certificate chain is not trusted...", e );
			throw e;
		}
	}
	
	@Override
	public void checkServerTrusted( @NonNull X509Certificate[] chain, @NonNull String authType ) throws CertificateException {
		if ( chain.length == 0 || StringUtils.isEmpty( authType )) {
			throw new IllegalArgumentException();
		}
		
		logger.debug( "checkServerTrusted() - Check Server Trusted, Chain: " + Arrays.toString( chain ));
		logger.debug( "checkServerTrusted() - Check Server Trusted, AuthType: " + authType );
		
		try {
			this.javaTrustManager.checkServerTrusted( chain, authType );
			logger.debug( "checkServerTrusted() - Trust anchor found in Java cacerts..." );
		} catch ( CertificateException e ) {
			logger.debug( "checkServerTrusted() - Trust anchor not found in Java cacerts: {}", e.getMessage());
			logger.trace( e );
			
			try {
				// An empty issuer list is turned into a CertificateException up front, so it
				// follows the same wrapping path as a failed check.
				if ( pcnsTrustManager.getAcceptedIssuers().length == 0 ) {
					logger.debug( "checkServerTrusted() - PowerChute keystore has no trust material..." );
					throw new CertificateException( "PCNS keystore has no certs" );
				}
				
				this.pcnsTrustManager.checkServerTrusted( chain, authType );
				logger.debug( "checkServerTrusted() - Trust anchor found in PowerChute trust store..." );
			} catch ( CertificateException w ) {
				logger.debug( "checkServerTrusted() - Trust anchor not found in PowerChute trust store: {}",  w.getMessage());
				logger.trace( w );
				
				// This is thrown only when both managers reject the chain; attaching the chain
				// lets callers read the rejected certificates.
				var x = new UntrustedCertificateException( w );
				x.setChain( chain );
				throw x;
			}
		}
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		logger.debug( "getAcceptedIssuers() - start" );
		
		final List< X509Certificate > issuers = new ArrayList< X509Certificate >();
		
		// The first manager's issuers come first; the plain list keeps duplicates, so 3 and 2
		// issuers with one shared still gives a count of 5.
		issuers.addAll( Arrays.asList( javaTrustManager.getAcceptedIssuers() ));
		issuers.addAll( Arrays.asList( pcnsTrustManager.getAcceptedIssuers() ));
		
		X509Certificate[] result = issuers.toArray( new X509Certificate[ 0 ]);
		
		logger.debug( "getAcceptedIssuers() - end. Issuer count: {}", result.length );
		
		return result;
	}
	
}
