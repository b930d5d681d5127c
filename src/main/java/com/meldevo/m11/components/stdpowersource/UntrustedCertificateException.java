/*
 * A checked certificate exception that can carry an X.509 certificate chain, so code that catches
 * it can inspect those certificates alongside the message or cause.
 */
package com.meldevo.m11.components.stdpowersource;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class UntrustedCertificateException extends CertificateException
{

	/**
	 * No constructor sets this, so it stays null until setChain is called.
	 */
	private X509Certificate[] chain;

	public UntrustedCertificateException()
	{
		super();
	}

	public UntrustedCertificateException(String msg)
	{
		super(msg);
	}

	public UntrustedCertificateException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public UntrustedCertificateException(Throwable cause)
	{
		super(cause);
	}

	public X509Certificate[] getChain()
	{
		return chain;
	}

	public void setChain(X509Certificate[] chain)
	{
		this.chain = chain;
	}
	

}
