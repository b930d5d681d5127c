package com.meldevo.m11.components.ServerSMTPMailer;

import com.meldevo.m11.arch.event.Event;

/**
 *  The Message Builder is in charge of constructing the string to be used
 *  in the message text of the email.
 *
 */
public interface IMessageBuilder
{

	/**
	 * Builds the mail text for the given event.
	 */
	public abstract void buildMessage(Event event);

}
