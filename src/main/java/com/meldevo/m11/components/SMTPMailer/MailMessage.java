package com.meldevo.m11.components.SMTPMailer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * MailMessage holds information to be transmitted via some transport.
 */
public class MailMessage {
	/**
	 * All fields start null except the recipient list, so getters can return null before the
	 * setters are called.
	 */
	private String 			theSender 			= null;
	private Vector 			theRecipientList 	= new Vector();
	private String 			theSubject 			= null;
	private String 			theMessageText 		= null;
	
	/******** Getters / Setters *******/

	/**
	 * Get the sender of the message
	 * @return The sender of the message
	 */
	public String getFrom() {
		return theSender;
	}
	
	
	
	/**
	 * Set the sender of the message
	 * @param theSender	The sender of the message
	 */
	public void setFrom(String theSender) {
		this.theSender = theSender;
	}
	
	
	
	/**
	 * Return an enumeration of the list of recipients for this message
	 * @return Enumeration of the list of recipients for this message
	 */
	public Enumeration getRecipients() {
		return theRecipientList.elements();
	}
	
	
	
	/**
	 * Add a single recipient to this message.
	 * Duplication of recipients is not avoided.
	 * @param aRecipient Add a recipient to this message
	 */
	public void addRecipient(String aRecipient) {
		// Recipients are appended in order; the same address can appear more than once.
		theRecipientList.add(aRecipient);
	}
	
	
	
	/**
	 * Remove a recipient from the message.
	 * @param aRecipient the recipient to remove
	 */
	public void removeRecipient(String aRecipient) {
		// Removes only the first matching entry; any duplicates stay.
		theRecipientList.remove(aRecipient);
	}
	
	
	
	/**
	 * Get the mail subject
	 * @return The mail subject
	 */
	public String getSubject() {
		return theSubject;
	}
	
	
	
	/**
	 * Set the subject field
	 * @param theSubject The mail subject
	 */
	public void setSubject(String theSubject) {
		this.theSubject = theSubject;
	}
	
	
	
	/**
	 * Get the text of the message
	 * @return The text of the message
	 */
	public String getMessageText() {
		return theMessageText;
	}
	
	
	
	/**
	 * Set the text of the message
	 * @param theMessageText The text of the message
	 */
	public void setMessageText(String theMessageText) {
		this.theMessageText = theMessageText;
	}
	
	
}
