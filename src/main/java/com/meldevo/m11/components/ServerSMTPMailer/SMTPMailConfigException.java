/*
 * Checked exception that IMailTransport.sendMessage declares; constructors are package-private.
 */
package com.meldevo.m11.components.ServerSMTPMailer;

public class SMTPMailConfigException extends Exception
{
	SMTPMailConfigException()
	{
		super();
	}
	
	SMTPMailConfigException(String implementationNote)
	{
		super(implementationNote);
	}
}
