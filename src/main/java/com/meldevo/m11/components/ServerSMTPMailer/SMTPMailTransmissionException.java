/*
 * Checked exception with package-private constructors, taking an optional detail message.
 */
package com.meldevo.m11.components.ServerSMTPMailer;

public class SMTPMailTransmissionException extends Exception
{
	SMTPMailTransmissionException()
	{
		super();
	}
	
	SMTPMailTransmissionException(String implementationNote)
	{
		super(implementationNote);
	}
}
