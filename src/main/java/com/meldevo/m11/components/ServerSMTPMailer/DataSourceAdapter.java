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
 * The DataSourceAdapter is the IDataSource interface to the ServerSMTPMailer component.
 * It handles functions related to the SMTP emailer.
 */
public class DataSourceAdapter implements IDataSource
{

/* Fields */
/*--------*/
  /** Reference to the M11ComponentSynchronizer*/
  public M11ComponentSynchronizer theSynchronizer;
  /** The IMailTransport implementer */
  private IMailTransport theMailTransport;
  /** The mail trigger manager holding event and recipient registrations */
  private IMailTriggerManager theMailTriggerMgr;

/* Public methods */
/*----------------*/
  /**
   * The only constructor
   * @param aSynchronizer the M11ComponentSynchronizer
   * @param inSMTPMailTransport an IMailTransport object
   * @param aEventConsumerAdapter the IMailTriggerManager object
   */
  public DataSourceAdapter(
    M11ComponentSynchronizer aSynchronizer,
    IMailTransport inSMTPMailTransport,
    IMailTriggerManager aEventConsumerAdapter
  )
  {
    theSynchronizer = aSynchronizer;
    theMailTransport = inSMTPMailTransport;
    theMailTriggerMgr = aEventConsumerAdapter;
  }

/* IDataSource methods */
/*---------------------*/

  /**
   * Retrieves the value of one of the SMTP mailer ObjectIds.
   * @param inObjectId the ObjectId to be retrieved
   * @return the result of the get request
   */
  public GetResult	get(ObjectId inObjectId)
    throws InvalidObjectIdException,
           CommunicationException
  {
    GetResult myResult = new GetResult();
    String myGetValue;

    // Only synchronizer state 2 serves requests; any other state throws CommunicationException
    // rather than returning an error result.
    if (theSynchronizer.getState() == 2)
    {
      if (inObjectId.equals(SMTPMailHost.kOid))
      {
        if (theMailTransport != null)
        {
          // A null mail host is reported as an error result, not as an empty value.
          if ((myGetValue = theMailTransport.getMailhost()) != null)
            myResult.setValue(myGetValue);
          else
            myResult.setError();
        }
        else
          myResult.setError();
      }
      else if (inObjectId.equals(OriginatingAddress.kOid))
      {
        if (theMailTransport != null)
        {
          if ((myGetValue = theMailTransport.getOriginatingAddress()) != null)
            myResult.setValue(myGetValue);
          else
            myResult.setError();
        }
        else
          myResult.setError();
      }
      else if (inObjectId.equals(RegisterForEvent.kOid))
      {
        // The action OIDs are write-only, so a get on them throws; the setError call has no effect
        // because the result is never returned.
        myResult.setError();
        throw new InvalidObjectIdException();
      }
      else if (inObjectId.equals(UnregisterForEvent.kOid))
      {
        myResult.setError();
        throw new InvalidObjectIdException();
      }
      else if (inObjectId.equals(EventRegistrationList.kOid))
      {
        if (theMailTriggerMgr != null)
        {
          // The trigger manager hands out an enumeration over a copy, so later registrations do
          // not change a list the caller already holds.
          Enumeration reg_list = theMailTriggerMgr.getEventRegistrationList();
          if (reg_list != null)
            myResult.setValue(reg_list);
          else
            myResult.setError();
        }
        else
          myResult.setError();
      }
      else if (inObjectId.equals(RegisterUser.kOid))
      {
        myResult.setError();
        throw new InvalidObjectIdException();
      }
      else if (inObjectId.equals(UnregisterUser.kOid))
      {
        myResult.setError();
        throw new InvalidObjectIdException();
      }
      else if (inObjectId.equals(RegisteredUserList.kOid))
      {
        if (theMailTriggerMgr != null)
        {
          Enumeration user_list = theMailTriggerMgr.getMailRecipientList();
          if (user_list != null)
            myResult.setValue(user_list);
          else
            myResult.setError();
        }
        else
          myResult.setError();
      }
      else
      {
        // The code 2 marks an OID this component does not know, as distinct from 3, which marks a
        // known OID used in the wrong direction.
        throw new InvalidObjectIdException(2);
      }
    }
    else
      throw new CommunicationException();

    return(myResult);
  }

  /**
   * Implements the get functionality for all IDataSource methods
   * @param objectId - the ObjectId to be retrieved
   * @param methodId - which get method is to be called
   * @return the GetResult object
   */
  public GetResult get(
    ObjectId objectId,
    int methodId
  )
  throws
    InvalidObjectIdException,
    CommunicationException
  {
    GetResult result;

    // Method ids are 0 for value, 1 for availability, 2 for allowed values and 3 for formatter;
    // any other id yields an error result rather than an exception.
    switch(methodId)
    {
      case
        0:
      {
        result = get(objectId);
        break;
      }
      case
        1:
      {
        result = GetAvailability(objectId);
        break;
      }
      case
        2:
      {
        result = GetAllowedValues(objectId);
        break;
      }
      case
        3:
      {
        result = GetFormatter(objectId);
        break;
      }
      default:
      {
        result = new GetResult();
        result.setError();
        break;
      }
    }

    return(result);
  }

  /**
   * Not implemented
   * @param inObjectId the ObjectId to be looked up
   * @param inUHFObjectToUse N/A
   * @return N/A
   */
  public GetResult	get(ObjectId inObjectId, Object inUHFObjectToUse)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    // This overload is never served and always reports a communication failure.
    throw new CommunicationException();
  }

  /**
   * Sets the value of one of the SMTP mailer ObjectIds.
   * @param inObjectId the ObjectId to be set
   * @param inValue the value to set for the ObjectId
   * @return the result of the set request
   */
  public SetResult	set(ObjectId inObjectId, Object inValue)
    throws
    InvalidValueException,
    InvalidObjectIdException,
    CommunicationException
  {
    SetResult mySetResult = new SetResult();

    if (theSynchronizer.getState() == 2)
    {
      if (inObjectId.equals(SMTPMailHost.kOid))
      {
        // A missing transport or a value that is not a String gives an unsuccessful result rather
        // than an exception.
        if (theMailTransport != null && (inValue instanceof String))
        {
          theMailTransport.setMailhost((String)inValue);
          mySetResult.setSuccessful(true);
        }
        else
          mySetResult.setSuccessful(false);
      }
      else if (inObjectId.equals(OriginatingAddress.kOid))
      {
        if (theMailTransport != null && (inValue instanceof String))
        {
          theMailTransport.setOriginatingAddress((String)inValue);
          mySetResult.setSuccessful(true);
        }
        else
          mySetResult.setSuccessful(false);
      }
      else if (inObjectId.equals(RegisterForEvent.kOid))
      {
        if (theMailTriggerMgr != null && (inValue instanceof ObjectId))
        {
          theMailTriggerMgr.addEvent((ObjectId)inValue);
          mySetResult.setSuccessful(true);
        }
        else
          mySetResult.setSuccessful(false);
      }
      else if (inObjectId.equals(BulkRegisterForEvent.kOid))
      {
        // The bulk forms expect a Vector of OID strings, not ObjectIds; the manager casts each
        // element to String.
        if (theMailTriggerMgr != null && (inValue instanceof Vector))
        {
          theMailTriggerMgr.addEventList((Vector)inValue);
          mySetResult.setSuccessful(true);
        }
        else
          mySetResult.setSuccessful(false);
      }
      else if (inObjectId.equals(UnregisterForEvent.kOid))
      {
        if (theMailTriggerMgr != null && (inValue instanceof ObjectId))
        {
          theMailTriggerMgr.removeEvent((ObjectId)inValue);
          mySetResult.setSuccessful(true);
        }
        else
          mySetResult.setSuccessful(false);
      }
      else if (inObjectId.equals(BulkUnregisterForEvent.kOid))
      {
        if (theMailTriggerMgr != null && (inValue instanceof Vector))
        {
          theMailTriggerMgr.removeEventList((Vector)inValue);
          mySetResult.setSuccessful(true);
        }
        else
          mySetResult.setSuccessful(false);
      }
      else if (inObjectId.equals(EventRegistrationList.kOid))
        throw new InvalidObjectIdException(3);
      else if (inObjectId.equals(RegisterUser.kOid))
      {
        boolean good_address = false;
        if (theMailTriggerMgr != null
            && (inValue instanceof String))
        {
          try
          {
            // Validate email addresses
            new InternetAddress((String)inValue);
            theMailTriggerMgr.addMailRecipient((String)inValue);
            good_address = true;
          }
          catch(AddressException exp)
          {
            // Bad address
          }
        }
        mySetResult.setSuccessful(good_address);
      }
      else if (inObjectId.equals(UnregisterUser.kOid))
      {
        if (theMailTriggerMgr != null
            && (inValue instanceof String)
            )
        {
          theMailTriggerMgr.removeMailRecipient((String)inValue);
          mySetResult.setSuccessful(true);
        }
        else
          mySetResult.setSuccessful(false);
      }
      else if (inObjectId.equals(RegisteredUserList.kOid))
        throw new InvalidObjectIdException(3);
      else if (inObjectId.equals(TestEmail.kOid))
      {
        // No instanceof check is made here, so a value that is not a String throws
        // ClassCastException; a null value reaches the helper and fails there.
        if (test_email_message((String)inValue))
        {
          mySetResult.setSuccessful(true);
        }
        else
        {
          mySetResult.setSuccessful(false);
        }
      }
      else
      {
        throw new InvalidObjectIdException(2);
      }
    }
    else
      throw new CommunicationException();

    return(mySetResult);
  }

  /**
   * Returns the list of ObjectIds supported by this object.
   * @return An enumeration of ObjectIds supported by this object.
   */
  public Enumeration	getSupportedOids()
  {
    Vector myObjectIds = new Vector();
    myObjectIds.addElement(SMTPMailHost.kOid);
    myObjectIds.addElement(OriginatingAddress.kOid);
    myObjectIds.addElement(RegisterForEvent.kOid);
    myObjectIds.addElement(UnregisterForEvent.kOid);
    myObjectIds.addElement(BulkRegisterForEvent.kOid);
    myObjectIds.addElement(BulkUnregisterForEvent.kOid);
    myObjectIds.addElement(EventRegistrationList.kOid);
    myObjectIds.addElement(RegisterUser.kOid);
    myObjectIds.addElement(UnregisterUser.kOid);
    myObjectIds.addElement(RegisteredUserList.kOid);
    myObjectIds.addElement(TestEmail.kOid);

    return (myObjectIds.elements());
  }

  /**
   * Allowed values are not supported.
   * @param inObjectId the ObjectId for which to return allowed values
   * @return always returns an Error.
   */
  private GetResult GetAllowedValues(
    ObjectId inObjectId
  )
  {
    GetResult myResult;

    myResult = new GetResult();
    myResult.setError();

    return(myResult);
  }

  /**
   * Returns the availability of an ObjectId.
   * @param inObjectId the ObjectId whose availability to return
   * @return an available Availability for the known ObjectIds.
   * @throws InvalidObjectIdException the ObjectId is not known.
   */
  private GetResult GetAvailability(
    ObjectId inObjectId
  )
  throws
    InvalidObjectIdException
  {
    GetResult myResult;

    myResult = new GetResult();
    // All listed IDs are always available.
    if (inObjectId.equals(SMTPMailHost.kOid)
        || inObjectId.equals(OriginatingAddress.kOid)
        || inObjectId.equals(RegisterForEvent.kOid)
        || inObjectId.equals(UnregisterForEvent.kOid)
        || inObjectId.equals(BulkRegisterForEvent.kOid)
        || inObjectId.equals(BulkUnregisterForEvent.kOid)
        || inObjectId.equals(EventRegistrationList.kOid)
        || inObjectId.equals(RegisterUser.kOid)
        || inObjectId.equals(UnregisterUser.kOid)
        || inObjectId.equals(RegisteredUserList.kOid)
        || inObjectId.equals(TestEmail.kOid)
       )
    {
      myResult.setValue(new Availability(true));
    }
    else
    {
        throw new InvalidObjectIdException(2);
    }

    return(myResult);
  }

  /**
   * Formatters are not supported.
   * @param inObjectId the ObjectId for which to return a formatter
   * @return always returns an Error.
   */
  private GetResult GetFormatter(
    ObjectId inObjectId
  )
  {
    GetResult myResult;

    myResult = new GetResult();
    myResult.setError();

    return(myResult);
  }

  /**
   * Attempts to make a test email message.
   * @param message_info three ':'-separated fields; the last one is a
   * ','-separated list of recipients.
   * @return whether the test message was made.
   */
  private boolean test_email_message(String message_info)
  {
    // The expected input is "from:recipient:list". For example "a@x:b@y:c@z,d@z" gives from "a@x",
    // recipient "b@y" and the list ["c@z","d@z"].
    final String kErrorMsg = "Error configuring test email message";

    boolean send_message = false;

    String originating_address = null;
    String recipient = null;
    String message = null;

    StringTokenizer parser = null;

    StringTokenizer recipients_parser = null;
    Vector recipients_vector = new Vector();




/*....................*/
/* Build info tokens  */
/*....................*/
    if(null != message_info)
    {
      parser = new StringTokenizer(message_info, ":");
    }
    else
    {
      ;
    }

    // Exactly three fields are required. StringTokenizer skips empty fields, so "a::b" counts as
    // two and is rejected.
    if(null != parser && 3 == parser.countTokens())
    {
      try
      {
        originating_address = parser.nextToken();
        recipient = parser.nextToken();
        message = parser.nextToken();
      }
      catch(Exception exp)
      {
        M11Debug.log(kErrorMsg);

      }

/*...........................*/
/* Configure recipients list */
/*...........................*/
      recipients_parser = new StringTokenizer(message, ",");

      if(null != recipients_parser)
      {
        while(recipients_parser.hasMoreElements())
        {
          recipients_vector.addElement(recipients_parser.nextToken());
        }
      }
      else
      {
        ;
      }

 /*...................*/
 /* Send test message */
 /*...................*/
      if(   null != originating_address
         && null != recipient
         && null != recipients_vector
        )
      {
        SMTPMailWorker test_worker = new SMTPMailWorker(   originating_address
                                                        , recipient
                                                        , recipients_vector
                                                       );
        // The result reports only whether the worker could build the test message.
        send_message = test_worker.makeTestMessage();
      }
      else
      {
        send_message = false;
        M11Debug.log("Unable to send email message, all "
                                + "fields must be filled in.  Message will "
                                + "not be sent");
      }
    }
    else
    {
      send_message = false;
      M11Debug.log("Unable to send email message, incomplete "
                                                        + "information.  "
                                                        + "Message will not "
                                                        + "be sent");
    }




    return(send_message);
  }

}
