package com.meldevo.m11.components.SMTPMailer;

/**
 * Signals that a mail message could not be transmitted.
 */

public class SMTPMailTransmissionException extends Exception
{
	/**
	 * Allocates a new SMTPMailTransmissionException object 
	 */
	SMTPMailTransmissionException() 
	{
		super();
	}
	
	
	
	/**
	 * Allocates a new SMTPMailTransmissionException object with the
	 * given message. 
	 */
	SMTPMailTransmissionException(String s) 
	{
		super(s);
	}
}
