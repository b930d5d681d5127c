/*
 * Sends mail over SMTP from a background thread. sendMessage only puts messages on a queue that
 * every instance shares, and run takes them off in arrival order and hands each to
 * transmitMailMessage. The constructor loads the host, originating address, port, protocol,
 * authentication flag and credentials from permanent storage, and each setter writes to storage
 * before it changes the field. The queue and the exit flag are static, and destroyThread sets that
 * flag and wakes one waiting worker. For each message, the JavaMail session properties are rebuilt
 * from the current fields.
 */
package com.meldevo.m11.components.SMTPMailer;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.DEBUG;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SMTPMailWorker extends Thread implements IMailTransport
{
	public SMTPMailWorker(IPermanentStorage theStorage)
	{
		setName("SMTPMailWorker");
		
		this.theStorage = theStorage;
		// Empty rather than null, so the equalsIgnoreCase checks in the setters and the empty-host
		// check in transmitMailMessage work when storage is null or holds no entry.
		theMailHost = new String("");
		theOrigAddress = new String("");
		
		if(this.theStorage != null){
			// retrieve the stored SMTP mail host address
			try {
				// A value of another type, or a read that throws, leaves the field at its default.
				Object o = theStorage.readData(SMTPMailerComponent.kComponentId, kMailHostIdent);
				if(o instanceof String)
					theMailHost = o.toString();
			}
			catch(Exception e) {}
			
			// retrieve the stored originating mail address
			try {
				Object o = theStorage.readData(SMTPMailerComponent.kComponentId, kOriginatingAddrIdent);
				if(o instanceof String)
					theOrigAddress = o.toString();
			}
			catch(Exception e) {}
			
			// retrieve the stored port, protocol and authentication settings
			try {
				// These six reads share one try, so a throw stops the later reads and they keep
				// their defaults; for example, a failing port read leaves the protocol at 0 and
				// authentication at "false".
				Object o = theStorage.readData(SMTPMailerComponent.kComponentId, kSmtpPortIdent);
				if(o instanceof Integer)
					theSmtpPort = (Integer)o;
				o = theStorage.readData(SMTPMailerComponent.kComponentId, kSmtpProtocolIdent);
				if(o instanceof Integer)
					theSmtpProtocol = (Integer)o;
				o = theStorage.readData(SMTPMailerComponent.kComponentId, kSmtpAuthEnabledIdent);
				if(o instanceof String)
					theSmtpAuthEnabled = o.toString();
				o = theStorage.readData(SMTPMailerComponent.kComponentId, kSmtpCheckServerIdentIdent);
				if(o instanceof String)
					theSmtpCheckServerIdent = o.toString();
				o = theStorage.readData(SMTPMailerComponent.kComponentId, kSmtpUsernameIdent);
				if(o instanceof String)
					theSmtpUsername = o.toString();
				o = theStorage.readData(SMTPMailerComponent.kComponentId, kSmtpPasswordIdent);
				if(o instanceof String)
					theSmtpPassword = o.toString();
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Only enqueues and returns; delivery and any failure happen later on the worker thread.
	 */
	public void sendMessage(MailMessage theMessage) throws SMTPMailConfigException
	{
		addMessageToQueue(theMessage);
	}
	
	public void run()
	{
		MailMessage work = null;
		
		for(;;){
			if(theStaticExitNow)
					break;
				
			// Blocks until there is work or the exit flag is set, and returns null on exit or when
			// the wait is interrupted; the checks below skip null.
			work = getNextMessageFromQueue();
			
			if(!theStaticExitNow){
				if(work != null)
					try {
						// Exceptions are swallowed so that one failing message does not end the
						// worker loop.
						transmitMailMessage(work);
					}
					catch(Exception e) {}
			}
		}
	}
	
	public String getMailhost(){
		return theMailHost;
	}
	
	public boolean setMailhost(String theNewHost){
		boolean isDone = true;
		// A host equal, ignoring case, to the current one is not written again and counts as
		// success. If theStorage is null, writeData throws a NullPointerException, which is caught
		// here, so false is returned and the field is kept.
		if(!theMailHost.equalsIgnoreCase(theNewHost)){
			try {
				theStorage.writeData(SMTPMailerComponent.kComponentId, kMailHostIdent, theNewHost);
				theMailHost = theNewHost;
			}
			catch(Exception e) {
				isDone = false;
			}
		}
		
		return isDone;
	}
	
	public String getOriginatingAddress(){
		return theOrigAddress;
	}
	
	public boolean setOriginatingAddress(String theOriginatingAddress){
		boolean isDone = true;
		if(!theOrigAddress.equalsIgnoreCase(theOriginatingAddress)){
			try {
				theStorage.writeData(SMTPMailerComponent.kComponentId, kOriginatingAddrIdent, theOriginatingAddress);
				theOrigAddress = theOriginatingAddress;
			}
			catch(Exception e) {
				isDone = false;
			}
		}
		return isDone;
	}
	
	public Integer getSmtpPort(){
		return theSmtpPort;
	}
	
	/**
	 * Unlike the host and address setters, this always writes to storage, even when the value is
	 * unchanged.
	 */
	public boolean setSmtpPort(int theNewPort){
		boolean isDone = storeSetting(kSmtpPortIdent, Integer.valueOf(theNewPort));
		if(isDone)
			theSmtpPort = theNewPort;
		return isDone;
	}
	
	public Integer getSmtpProtocol(){
		return theSmtpProtocol;
	}
	
	public boolean setSmtpProtocol(int theNewProtocol){
		boolean isDone = storeSetting(kSmtpProtocolIdent, Integer.valueOf(theNewProtocol));
		if(isDone)
			theSmtpProtocol = theNewProtocol;
		return isDone;
	}
	
	public String getSmtpAuthenticationEnabled(){
		return theSmtpAuthEnabled;
	}
	
	public boolean setSmtpAuthenticationEnabled(String theNewValue){
		boolean isDone = storeSetting(kSmtpAuthEnabledIdent, theNewValue);
		if(isDone)
			theSmtpAuthEnabled = theNewValue;
		return isDone;
	}
	
	public String getSmtpCheckServerIdentityEnabled(){
		return theSmtpCheckServerIdent;
	}
	
	public boolean setSmtpCheckServerIdentityEnabled(String theNewValue){
		boolean isDone = storeSetting(kSmtpCheckServerIdentIdent, theNewValue);
		if(isDone)
			theSmtpCheckServerIdent = theNewValue;
		return isDone;
	}
	
	public String getSmtpServerUsername(){
		return theSmtpUsername;
	}
	
	public boolean setSmtpServerUsername(String theNewUser){
		boolean isDone = storeSetting(kSmtpUsernameIdent, theNewUser);
		if(isDone)
			theSmtpUsername = theNewUser;
		return isDone;
	}
	
	public String getSmtpServerPassword(){
		return theSmtpPassword;
	}
	
	public boolean setSmtpServerPassword(String theNewPass){
		boolean isDone = storeSetting(kSmtpPasswordIdent, theNewPass);
		if(isDone)
			theSmtpPassword = theNewPass;
		return isDone;
	}
	
	// The field is updated by the caller only after the storage write succeeds, as for the mail host.
	private boolean storeSetting(String theIdent, Object theValue){
		try {
			theStorage.writeData(SMTPMailerComponent.kComponentId, theIdent, theValue);
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	private void transmitMailMessage(MailMessage theMessage)
		throws SMTPMailTransmissionException, SMTPMailConfigException
	{
		if(null == theMessage)
			throw new SMTPMailTransmissionException("MailMessage object is null");
		
		// Checked per message, so a message queued before the host was set fails here with a
		// config exception.
		if(null == theMailHost || theMailHost.equals(""))
		{
			String reason = "No mail host specified";
			DEBUG.Trace(reason);
			throw new SMTPMailConfigException(reason);
		}
		
		try {
			// Rebuilt for each message, so a changed setting takes effect from the next message
			// sent.
			Properties props = new Properties();
			props.put(kJavaMailHostIdent, theMailHost);
			props.put("mail.smtp.port", theSmtpPort.toString());
			// protocol 1 is SSL, 2 is TLS (STARTTLS), 0 none
			if(theSmtpProtocol == 1)
				props.put("mail.smtp.ssl.enable", "true");
			else if(theSmtpProtocol == 2)
				props.put("mail.smtp.starttls.enable", "true");
			// Server identity checking is set only for SSL or STARTTLS. parseBoolean turns
			// anything but a case-insensitive "true", null included, into false.
			if(theSmtpProtocol == 1 || theSmtpProtocol == 2)
				props.put("mail.smtp.ssl.checkserveridentity", String.valueOf(Boolean.parseBoolean(theSmtpCheckServerIdent)));
			boolean isAuth = Boolean.parseBoolean(theSmtpAuthEnabled);
			props.put("mail.smtp.auth", String.valueOf(isAuth));
			
		    // Get session
		    Session session = Session.getInstance(props, null);
		      
		    // Define message
		    MimeMessage message = null;
		    // The sender comes from the message itself, not from the stored originating address.
		    String fromAddr = theMessage.getFrom();
		    
		    if(null != fromAddr && !fromAddr.equals(""))
		    {
		    	InternetAddress originatingAddress = new InternetAddress(fromAddr);
		    	
		    	message = new MimeMessage(session);
		    	message.setFrom(originatingAddress);
		    	
		    	// Fill rcpt list
		    	Enumeration rcpt = theMessage.getRecipients();
		    	
		    	if(rcpt.hasMoreElements())
		    	{
		    		// Recipient loop code
		    		while(rcpt.hasMoreElements()){
		    			// An address that fails to parse is logged and skipped rather than ending
		    			// the whole send.
		    			String mailAddress = (String)rcpt.nextElement();
		    			try
		    			{
		    				InternetAddress address = new InternetAddress(mailAddress);
		    				message.addRecipient(Message.RecipientType.TO, address);
		    			}
		    			catch(AddressException e) {
		    				DEBUG.Trace("Invalid e-mail address, no mail sent to it: " + mailAddress);
		    			}
		    		}
		    		
		    		message.setSubject(theMessage.getSubject());
		    		message.setSentDate(new Date());
		    		message.setText(theMessage.getMessageText());
		    		
		    		// keep sending until done or no valid unsent addresses remain
		    		for(;;){
				    	try
						{
				    		// send the message
				    		if(isAuth)
				    			Transport.send(message, theSmtpUsername, theSmtpPassword);
				    		else
				    			Transport.send(message);
				    		break;
						}
				    	catch (SendFailedException e)
				        {
			        	  // Some recipients failed. The message is rebuilt with only the valid
			        	  // addresses that did not receive it, and sending is retried. The loop
			        	  // ends when no such addresses are reported, when no recipient was
			        	  // delivered on this attempt, or when the rebuild fails.
			        	  if(null != e.getInvalidAddresses())
			        		  DEBUG.Trace("Invalid e-mail addresses, no mail sent to them: " + java.util.Arrays.toString(e.getInvalidAddresses()));
			        	  Address[] validEmails = e.getValidUnsentAddresses();
			        	  
			        	  // Stops when nothing progressed. For example, with 3 recipients where 1
			        	  // was delivered and 2 are valid but unsent, 2 < 3, so the message is
			        	  // rebuilt for those 2; if that retry again reports 2 unsent of 2, the
			        	  // loop ends.
			        	  if(null == validEmails || validEmails.length >= message.getAllRecipients().length)
			        		  break;
				    	  
			        	  // message was accepted for delivery by SOME recipients.
			        	  // we should try sending an extra copy of the message to
						  // those addresses on the valid addresses list.
			        	  try {
			        		  // create the message and add recipients
			                  message = new MimeMessage(session);
			                  message.setFrom(originatingAddress);
			                  
			                  // Only the valid unsent addresses are added, so recipients that
			                  // already accepted the message are not sent it again.
			                  message.addRecipients(Message.RecipientType.TO,validEmails);
			                
			                  // set subject and content
			                  message.setSubject(theMessage.getSubject());
			                  message.setSentDate(new Date());
			        		  message.setText(theMessage.getMessageText());
			              } 
			              catch (Exception ex) 
			              {
			            	  // A failed rebuild ends the retries without raising an error.
			            	  break;
			              }
				        }
		    		}
		    	}
		    	else{
		    		String reason = "No mail recipients specified";
		    		DEBUG.Trace(reason);
		    		throw new SMTPMailConfigException(reason);
		    	}
		    }
		    else{
		    	String reason = "No originating mail account specified";
		    	DEBUG.Trace(reason);
		    	throw new SMTPMailConfigException(reason);
		    }
		}
		catch (Exception e) 
		{
			// Every exception from the try block is rewrapped here, including the config
			// exceptions thrown above and transport failures other than SendFailedException.
			// Callers therefore see the inner exception's toString as the reason.
			throw new SMTPMailConfigException(e.toString());
		}
	}
	
	private static void addMessageToQueue(MailMessage theMessage){
		synchronized(theStaticWorkQueue)
		{
			// Messages are inserted at index 0 while the reader removes the last element, so they
			// leave in the order they arrived; notify wakes one waiting worker.
			theStaticWorkQueue.add(0, theMessage);
			theStaticWorkQueue.notify();
		}
	}
	
	private static MailMessage getNextMessageFromQueue(){
		MailMessage nextMsg = null;
		synchronized(theStaticWorkQueue)
		{
			try
			{
				// Wait until there's work, or until exit
				for(;;){
					if(theStaticWorkQueue.size() != 0) break;
					if(theStaticExitNow) break;
					
					// wait releases the lock so producers can add, and the loop rechecks both
					// conditions after every wake-up.
					theStaticWorkQueue.wait();
				}

				// If we didn't exit, return next message
				if(!theStaticExitNow)
					nextMsg = (MailMessage) theStaticWorkQueue.remove(theStaticWorkQueue.size() - 1);
			}
			catch(Exception e)
			{
				// An interrupted wait gives null, and run simply goes round its loop again.
				nextMsg = null;
			}
		}
	
		return nextMsg;
	}
	
	public static void destroyThread(){
		// Set before the lock is taken, so the worker woken by notify sees it when it rechecks;
		// only one waiting worker is woken.
		theStaticExitNow = true;
		
		synchronized(theStaticWorkQueue)
		{
			theStaticWorkQueue.notify();
		}
	}
	
	// internal members
	private String theMailHost = null;
	private String theOrigAddress = null;
	private IPermanentStorage theStorage;
	/**
	 * Defaults are used when storage has no value: port 25, no SSL or STARTTLS, no authentication,
	 * and server identity checking on.
	 */
	private Integer theSmtpPort = Integer.valueOf(25);
	private Integer theSmtpProtocol = Integer.valueOf(0);
	private String theSmtpAuthEnabled = "false";
	private String theSmtpCheckServerIdent = "true";
	private String theSmtpUsername = "";
	private String theSmtpPassword = "";
	
	// static members
	private static Vector theStaticWorkQueue = new Vector();
	/**
	 * Shared by all workers; once it is true, run ends at its next check.
	 */
	private static boolean theStaticExitNow = false;
	
	// constants
	private static final String kJavaMailHostIdent = "mail.smtp.host";
	/**
	 * Keys under the component's id in permanent storage, unlike kJavaMailHostIdent, which is a
	 * JavaMail property name.
	 */
	private static final String kMailHostIdent = "SMTPMailHostAddress";
	private static final String kOriginatingAddrIdent = "MailOriginatingAddress";
	private static final String kSmtpPortIdent = "SmtpPort";
	private static final String kSmtpProtocolIdent = "SmtpProtocol";
	private static final String kSmtpAuthEnabledIdent = "SmtpAuthenticationEnabled";
	private static final String kSmtpCheckServerIdentIdent = "SmtpCheckServerIdentityEnabled";
	private static final String kSmtpUsernameIdent = "SmtpServerUsername";
	private static final String kSmtpPasswordIdent = "SmtpServerPassword";
}
