package com.meldevo.m11.components.SMTPMailer;

/**
 * This exception is thrown by the sendMessage() method when
 * the mail configuration is invalid.
 */
public class SMTPMailConfigException extends Exception
{
    /**
     * Allocates a new SMTPMailConfigException object 
     */
    SMTPMailConfigException() 
    {
        super();
    }
    
    
    
    /**
     * Allocates a new SMTPMailConfigException object with the
     * given message. 
     */
    SMTPMailConfigException(String s) 
    {
        super(s);
    }
}
