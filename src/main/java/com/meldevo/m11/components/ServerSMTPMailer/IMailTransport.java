package com.meldevo.m11.components.ServerSMTPMailer;

import com.meldevo.m11.arch.event.Event;

/**
 *   Functions to interface with the transport portion of the Mailer object
 */
public interface IMailTransport
{
	/**
	 * The field is implicitly static and final, so it stays null and is never a setting; use
	 * getMailhost.
	 */
	public final static String mailhost = null;
		
	public abstract String getMailhost();
	public abstract void setMailhost( String value );

	public abstract String getOriginatingAddress();
	public abstract void setOriginatingAddress( String value );

	/**
	 * Throws SMTPMailConfigException when the transport cannot send with its current settings.
	 */
	public void sendMessage( Event event ) throws SMTPMailConfigException;
}
