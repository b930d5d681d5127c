package com.meldevo.m11.components.ServerSMTPMailer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The object that holds the message to be sent to the mail server.
 *
 */
public class MailMessage
{
	/**
	 * The user name of the sender.
	 */
	private String theSender = null;
	
	/**
	 * The list of recipient names.
	 */
	private Vector theRecipientList = new Vector();
	
	/**
	 * The subject line.
	 */
	private String theSubject = null;
	
	/**
	 * The text of the message.
	 */
	private String theMessageText = null;
	
	/**  
	 * This method retrieves the sender of the MailMessage
	 */	
	public String getFrom()
	{
		return theSender;
	}
	
	
	/**  
	 * This method sets the sender of the MailMessage to the string
	 * provided
	 */	
	public void setFrom( String sender )
	{
		theSender = sender;
	}
	
	
	/**  
	 * This method retrieves the recipients of the MailMessage and
	 * returns an Enumeration object to pass to the requesting calling
	 * object
	 */	
	public Enumeration getRecipients()
	{
		// The enumeration is backed by the live list, so recipients added or removed later show
		// through it.
		return theRecipientList.elements();
	}
	
	
	/**  
	 * This method adds a recipient to the list of recipients
	 * provided
	 */	
	public void addRecipient( String recipient )
	{
		// Duplicates are allowed; remove takes out only the first equal entry.
		theRecipientList.add( recipient );
	}
	
	/**  
	 * This method removes a recipient from the list of recipients
	 * provided
	 */
	public void removeRecipient( String recipient )
	{
		theRecipientList.remove( recipient );		
	}
	
	/**  
	 * This method retrieves the subject of the MailMessage
	 */
	public String getSubject()
	{
		return theSubject;
	}
	
	/**  
	 * This method sets the subject of the MailMessage
	 */
	public void setSubject( String subject )
	{
		theSubject = subject;
	}
	
	/**  
	 * This method retrieves the message text of the MailMessage
	 */
	public String getMessageText()
	{
		return theMessageText;
	}
	
	/**  
	 * This method sets the message text of the MailMessage
	 */
	public void setMessageText( String messageText )
	{
		theMessageText = messageText;
	}

}
