/*
 * A CertificateException that can also carry an X509 certificate chain; its constructors take only
 * a message or cause, so callers attach the chain afterwards with setChain.
 */
package com.meldevo.pcns.trustmanagement;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * An untrusted certificate was found
 * 
 *
 */
public class UntrustedCertificateException extends CertificateException{
	
	private static final long serialVersionUID = 6085865575893233451L;
	
	/**
	 * Stays null until setChain is called, and getChain hands back this same array reference, not
	 * a copy.
	 */
	private X509Certificate[] chain;

	public UntrustedCertificateException(){
		super();
	}
	
	public UntrustedCertificateException(String msg){
		super(msg);
	}
	
	public UntrustedCertificateException(String msg, Throwable t){
		super(msg,t);
	}
	
	public UntrustedCertificateException(Throwable t){
		super(t);
	}

	public X509Certificate[] getChain(){
		return this.chain;
	}
	
	public void setChain(X509Certificate[] chain){
		this.chain = chain;
	}
}
