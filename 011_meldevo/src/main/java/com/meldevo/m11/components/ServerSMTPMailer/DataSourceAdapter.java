package com.meldevo.m11.components.ServerSMTPMailer;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.SMTPMailer.BulkRegisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.BulkUnregisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.SMTPMailer.OriginatingAddress;
import com.meldevo.m11.ds.services.SMTPMailer.RegisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.RegisterUser;
import com.meldevo.m11.ds.services.SMTPMailer.RegisteredUserList;
import com.meldevo.m11.ds.services.SMTPMailer.SMTPMailHost;
import com.meldevo.m11.ds.services.SMTPMailer.TestEmail;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterUser;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 *   An interface between the Mailer component and the COM layer
 */
public class DataSourceAdapter implements IDataSource
{
	/**
	 * A reference to the Mailer's synchronization object.
	 */
	public M11ComponentSynchronizer theSynchronizer;
	
	
	/**
	 * An interface to the transport portion of the Mailer component.
	 */
	private IMailTransport theMailTransport;
	
	/**
	 * The interface to the trigger portion of the Mailer component.
	 */
	private IMailTriggerManager theMailTriggerMgr;

	
	/**
	 * This method takes all necessary references for doing the work of a data
	 * source.
	 */
	public DataSourceAdapter ( 
		M11ComponentSynchronizer aSynchronizer,
		IMailTransport aMailTransport,
		IMailTriggerManager aMailTriggerMgr )
	{
		this.theSynchronizer = aSynchronizer;
		this.theMailTransport = aMailTransport;
		this.theMailTriggerMgr = aMailTriggerMgr;
	}
	
	
	/**
	 * Fetches an object's value from the Mailer component using values stored
	 * in an ObjectId value.
	 */
	public GetResult get(ObjectId objId) throws InvalidObjectIdException
	, CommunicationException
	{	
		GetResult result = new GetResult();
		
		// Every read and write is refused with a CommunicationException unless the synchronizer
		// reports state 2; no other state is served.
		if (theSynchronizer.getState() == 2)
		{
			//Retrieve the mailhost string from the Mailhost object
			if (objId.equals(SMTPMailHost.kOid)) 
			{
				if (null != theMailTransport)
				{
					String value = theMailTransport.getMailhost();
					if (null != value)
						result.setValue(value);
					else
						result.setError();
				}
				else
				{
					result.setError();
				}
			}
			//Retrieve the originating email address from the OriginatingAddress
			//object.
			else if (objId.equals(OriginatingAddress.kOid)) 
			{
				if (null != theMailTransport)
				{
					String value = theMailTransport.getOriginatingAddress();
					if (null != value)
						result.setValue(value);
					else
						result.setError();
				}
				else
				{
					result.setError();
				}
			}
			//Returns an invalid object ID.  This is a write-only object.
			else if (objId.equals(RegisterForEvent.kOid))
			{
				// The error is set on a result that is never returned, because the exception
				// leaves the method first.
				result.setError();
				throw new InvalidObjectIdException();
			}
			//Returns an invalid object ID.  This is a write-only object.
			else if (objId.equals(UnregisterForEvent.kOid))
			{
				result.setError();
				throw new InvalidObjectIdException();
			}
			//Retrieves the enumeration stored in the EventRegistrationList
			//object.
			else if (objId.equals(EventRegistrationList.kOid))
			{
				if (null != theMailTriggerMgr)
				{
					Enumeration value = theMailTriggerMgr.getEventRegistrationList();
					
					if (null != value)
						result.setValue(value);
					else
						result.setError();
				}
				else
				{
					result.setError();
				}
			}
			//Returns an invalid object ID.  This is a write-only object.
			else if (objId.equals(RegisterUser.kOid)) 
			{
				result.setError();
				throw new InvalidObjectIdException();
			}
			//Returns an invalid object ID.  This is a write-only object.
			else if (objId.equals(UnregisterUser.kOid)) 
			{
				result.setError();
				throw new InvalidObjectIdException();
			}
			//Retrieves the enumeration of user addresses registered.
			else if (objId.equals(RegisteredUserList.kOid)) 
			{
				if (null != theMailTriggerMgr)
				{
					Enumeration value = theMailTriggerMgr.getMailRecipientList();
					
					if (null != value)
						result.setValue(value);
					else
						result.setError();
				}
				else
				{
					result.setError();
				}
			}
			else
				throw new InvalidObjectIdException(2);
		}
		else
		{
			throw new CommunicationException();
		}
		return result;
	}
	
	
	/**
	 * Fetches an object value from the Mailer component using values from an
	 * ObjectId and an int which determines which access mode to use.
	 */
	public GetResult get(ObjectId objId, int flags) 
	throws InvalidObjectIdException
	, CommunicationException
	{
		GetResult localResult;
        // Flag 0 reads the value, 1 reports availability, 2 asks for allowed values and 3 asks for
        // a formatter; any other flag yields an error result rather than an exception.
        switch (flags)
        {
            case 0:
                localResult = get(objId);
                break;
            case 1:
                localResult = GetAvailability(objId);
                break;
            case 2:
                localResult = GetAllowedValues(objId);
                break;
            case 3:
                localResult = GetFormatter(objId);
                break;
            default:
                localResult = new GetResult();
                localResult.setError();
                break;
        }
        return localResult;	
    }
		
		
	/**
	 * Fetches an object value from the Mailer component using values from an
	 * ObjectId and an Object.
	 */
	public GetResult get(ObjectId objId, Object obj) 
	throws InvalidObjectIdException
	, CommunicationException, InvalidValueException
	{
		// Reads with an argument object are not served and always fail as a communication error.
		throw new CommunicationException();
	}
	
	
	/**
	 * Does the work of asking the COM layer to write settings to the Mailer
	 * object and what happens if it is and isn't allowed.
	 */
	public SetResult set(ObjectId objId, Object objValue) 
	throws InvalidValueException, InvalidObjectIdException
	, CommunicationException
	{
		SetResult result = new SetResult();

		if (theSynchronizer.getState() == 2)
		{
			//Setting the value of the Mailhost attribute
			if (objId.equals(SMTPMailHost.kOid))
			{
				// A missing transport or a value that is not a String is reported as an
				// unsuccessful set, not as an exception.
				if (null != theMailTransport && objValue instanceof String)
				{
					theMailTransport.setMailhost((String)objValue);
					result.setSuccessful(true);
				}
				else
				{
					result.setSuccessful(false);
				}
			}
			
			//Setting the value of the Originating address 
			else if (objId.equals(OriginatingAddress.kOid))
			{
				if (null != theMailTransport && objValue instanceof String)
				{
					theMailTransport.setOriginatingAddress((String)objValue);
					result.setSuccessful(true);
				}
				else
				{
					result.setSuccessful(false);
				}
			}
			
			//Adding an event to the list of events to be sent out by email
			else if (objId.equals(RegisterForEvent.kOid)) 
			{
				if (null != theMailTriggerMgr && objValue instanceof ObjectId)
				{
					theMailTriggerMgr.addEvent((ObjectId)objValue);
					result.setSuccessful(true);
				}
				else
				{
					result.setSuccessful(false);
				}
			}
			
			//Adding a list of events to be sent out by email
			else if (objId.equals(BulkRegisterForEvent.kOid)) 
			{
				// The bulk lists are read by the trigger manager as String object ids, so the
				// Vector must hold Strings.
				if (null != theMailTriggerMgr && objValue instanceof Vector )
				{
					theMailTriggerMgr.addEventList((Vector)objValue);
					result.setSuccessful(true);
				}
				else
				{
					result.setSuccessful(false);
				}
			}
			
			//Removing an event from the list of events to be sent out by email
			else if (objId.equals(UnregisterForEvent.kOid))
			{
				if (null != theMailTriggerMgr && objValue instanceof ObjectId )
				{
					theMailTriggerMgr.removeEvent((ObjectId)objValue);
					result.setSuccessful(true);
				}
				else
				{
					result.setSuccessful(false);
				}
			}
			
			//Removing a list of events from the list of events to be sent out by email
			else if (objId.equals(BulkUnregisterForEvent.kOid))
			{
				if (null != theMailTriggerMgr && objValue instanceof Vector )
				{
					theMailTriggerMgr.removeEventList((Vector)objValue);
					result.setSuccessful(true);
				}
				else
				{
					result.setSuccessful(false);
				}
			}
			
			else if (objId.equals(EventRegistrationList.kOid))
			{
				// The list objects are read-only, so writing them throws with code 3, while
				// unknown ids use code 2.
				throw new InvalidObjectIdException(3);
			}
			
			//Adding a user address to the list of addresses to send email messages to
			else if (objId.equals(RegisterUser.kOid))
			{
				boolean flag = false;
				
				if (null != theMailTriggerMgr && objValue instanceof String )
				{
					//Check to see if Email is in valid form
					try
					{
						// The address is parsed only to check its form; a malformed address throws
						// AddressException, the recipient is not added and the set reports
						// failure.
						new InternetAddress( (String)objValue );
						theMailTriggerMgr.addMailRecipient( (String)objValue );
						flag = true;
					}
					catch( AddressException e )
					{
					}						
				}
				result.setSuccessful(flag);
			}
			//Removing a user's address from the list of addresses to send email messages to
			else if (objId.equals(UnregisterUser.kOid))
			{
				if (null != theMailTriggerMgr && objValue instanceof String )
				{
					theMailTriggerMgr.removeMailRecipient((String)objValue);
					result.setSuccessful(true);
				}
				else
				{
					result.setSuccessful(false);
				}
			}
			else if (objId.equals(RegisteredUserList.kOid))
			{
				throw new InvalidObjectIdException(3);
			}
			else if (objId.equals(TestEmail.kOid))
			{
				// A value that is not a String throws ClassCastException here instead of reporting
				// failure.
				if ( test_email_message((String)objValue) )
					result.setSuccessful(true);
				else
					result.setSuccessful(false);
			}
			else
				throw new InvalidObjectIdException(2);
		}
		else
		{
			throw new CommunicationException();
		}
		return result;
	}
	
	
	
	/**
	 * This method creates and enumeration of object IDs which this object
	 * supports.
	 */
	public Enumeration getSupportedOids()
	{
		Vector theSupportedOids = new Vector();
		theSupportedOids.addElement(SMTPMailHost.kOid);
		theSupportedOids.addElement(OriginatingAddress.kOid);
		theSupportedOids.addElement(RegisterForEvent.kOid);
		theSupportedOids.addElement(UnregisterForEvent.kOid);
		theSupportedOids.addElement(BulkRegisterForEvent.kOid);
		theSupportedOids.addElement(BulkUnregisterForEvent.kOid);
		theSupportedOids.addElement(EventRegistrationList.kOid);
		theSupportedOids.addElement(RegisterUser.kOid);
		theSupportedOids.addElement(UnregisterUser.kOid);
		theSupportedOids.addElement(RegisteredUserList.kOid);
		theSupportedOids.addElement( TestEmail.kOid );
		
		return theSupportedOids.elements();
	}
	
	
	/**
	 * Allowed values are not provided; always returns an error result.
	 */
	private GetResult GetAllowedValues(ObjectId objId)
	{
		GetResult result = new GetResult();
        result.setError();
        return result;
    }
	
	
	/**
	 * This is used for finding out if a given Oid is available for use by 
	 * a user of the Mailer component.
	 */
	private GetResult GetAvailability(ObjectId objId)
	throws InvalidObjectIdException
	{
		GetResult getResult = new GetResult();

	    // Every object id listed by getSupportedOids is reported as available.
	    if (!objId.equals(SMTPMailHost.kOid) &&
		    !objId.equals(OriginatingAddress.kOid) &&
		    !objId.equals(RegisterForEvent.kOid) &&
		    !objId.equals(UnregisterForEvent.kOid) &&
		    !objId.equals(BulkRegisterForEvent.kOid) &&
		    !objId.equals(BulkUnregisterForEvent.kOid) &&
		    !objId.equals(EventRegistrationList.kOid) &&
		    !objId.equals(RegisterUser.kOid) &&
		    !objId.equals(UnregisterUser.kOid) &&
			!objId.equals(RegisteredUserList.kOid) && 
			!objId.equals( TestEmail.kOid ) )    
	    {
	    	throw new InvalidObjectIdException(2);
	    }
	    
	    getResult.setValue(new Availability(true));
	    return getResult;
	}
	
	
	/**
	 *   Formatters are not provided; always returns an error result.
	 */
	private GetResult GetFormatter(ObjectId objId)
	{
        GetResult result = new GetResult();
        result.setError();
        return result;
    }
	
	
	/**
	 * Sends a test message described by a colon separated string:
	 * host:sender:recipients:clearTextAuth[:subject[:text]],
	 * where recipients are separated by commas.
	 */
	private boolean test_email_message( String message )
	{
		boolean result;
		
		//Prepare local variables
		String host, sender;
		String recipients;
		StringTokenizer token;
		String delimiter = new String(":");
		String recipientDelimiter = new String(",");
		java.util.Vector recipientList = new java.util.Vector();
		StringTokenizer recipientToken;
		boolean clearTextAuthReqd;
		String subjectLine, messageText;
		
		host = null;
		sender = null;
		token = null;
		recipientToken = null;
		recipients = null;
		clearTextAuthReqd = false;
		subjectLine = "";
		messageText = "";
		
		//Set token, based on the input string
		if ( null != message )
		{
			// StringTokenizer skips empty fields, so "a::b" yields two tokens, and a subject or
			// text containing a colon is split.
			token = new StringTokenizer( message, delimiter );
			int tokensFound = 0;
		}
		
		//Assure there's enough to work with
		if ( null != token && 4 <= token.countTokens() )
		{
			try
			{
				//Retrieve elements from next token
				host = token.nextToken();
				sender = token.nextToken();
				recipients = token.nextToken();
				// Any string other than "true", ignoring case, turns into false.
				clearTextAuthReqd = Boolean.parseBoolean( token.nextToken() );

				//If service information is not in the message, leave it
				//blank
				if ( token.hasMoreElements() )
				{
					subjectLine = token.nextToken();
				}
				if ( token.hasMoreElements() )	
				{
					messageText = token.nextToken();
				}
			}
			catch ( Exception e )
			{
				//Trap the error.  If the error occurs at a point past the mandatory component list, just continue 
				//with the message
				int failureLocation = 0;
				M11Debug.log( "Error configuring test email message" );
			}
			
			//Create a list with the recipients from the recipient string
			recipientToken = new StringTokenizer( recipients, recipientDelimiter );
			if ( null != recipientToken )
			{
				while ( recipientToken.hasMoreElements() )
					recipientList.addElement( recipientToken.nextToken() );
			}
			else
			{
				int noRecipients = 0;
			}
			
			//Now that creation is done, let's send the message off
			if ( ( null != host ) && ( null != sender ) && ( null != recipientList ) )
			{
				SMTPMailWorker worker = new SMTPMailWorker( host, sender, recipientList, clearTextAuthReqd, subjectLine, messageText );
				result = worker.makeTestMessage();
			}
			else
			{
				result = false;
				M11Debug.log( "Unable to send email message, all fields must be filled in.  Message will not be sent" );
			}
		}
		else
		{
			result = false;
			M11Debug.log( "Unable to send email message, incomplete information.  Message will not be sent" );
		}
		
		return result;
	}	
	
}
