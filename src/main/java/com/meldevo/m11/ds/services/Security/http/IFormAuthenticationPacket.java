package com.meldevo.m11.ds.services.Security.http;

/**
 * An authentication packet for a posted form, handed to VerifyForm: it also carries the form's
 * fields, from which the string that the signature covers is built.
 */
public interface IFormAuthenticationPacket extends IAuthenticationPacket
{
	public void add(String theKey, String theValue);

	/**
	 * Covers every pair passed to add so far, so call it only after the last add.
	 */
	public String getHashString();
}
