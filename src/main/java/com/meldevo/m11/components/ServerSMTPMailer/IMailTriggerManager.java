/*
 * Declares the operations that edit and read the set of event ids that trigger mail and the list
 * of recipient addresses; EventConsumerAdapter implements both with persistence.
 */
package com.meldevo.m11.components.ServerSMTPMailer;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;
import java.util.Vector;

public interface IMailTriggerManager
{
	public void addMailRecipient( String userToAdd );
	
	public void removeMailRecipient( String userToRemove );

	public Enumeration getMailRecipientList();
	
	public void addEvent( ObjectId eventToAdd );
	
	public void addEventList( Vector eventList );
	
	public void removeEvent( ObjectId eventToRemove );
	
	public void removeEventList( Vector eventList );
	
	public Enumeration getEventRegistrationList();
}
