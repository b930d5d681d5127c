package com.meldevo.m11.components.ServerSMTPMailer;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.Group;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This is the event consumer.  When events come through for which users have expressed
 * interest, it sends email to those users.
 */
public class EventConsumerAdapter implements IEventConsumer
                                             , IMailTriggerManager
{

/* Private data  */
/*---------------*/

  /** Reference to the M11ComponentSynchronizer*/
  private M11ComponentSynchronizer theSynchronizer = null;
  /** The permanent storage for the registration info.*/
  private IPermanentStorage thePermanentStorage;
  /** Reference to the mail transport*/
  private IMailTransport theMailTransport;
  /** The actual producers for which we consume.*/
  private Vector theProducers;
  /** The registered event list (i.e. the events we 'consume') */
  private Vector theRegisteredEventList;
  /** The registered user list (i.e. the people to email) */
  private Vector theRegisteredUserList;

  /**
   * These keys name the two lists in permanent storage under the component id; changing them
   * orphans lists already saved.
   */
  private static final	String	kRegisteredEventListIdent     = "RegisteredEventList";
  private static final String kRegisteredUsersListIdent     = "RegisteredUserList";
/* Public Methods  */
/*-----------------*/

  /**
   * The constructor
   * @param aSynchronizer a reference to the M11ComponentSynchronizer
   * @param inPermanentStorage a reference to the permanent storage
   * @param theSMTPMailTransport a reference to an SMTP mail transport
   */
  public EventConsumerAdapter(
    M11ComponentSynchronizer aSynchronizer,
    IPermanentStorage inPermanentStorage,
    IMailTransport theSMTPMailTransport
  )
  {
    theSynchronizer = aSynchronizer;
    thePermanentStorage = inPermanentStorage;

    theMailTransport = theSMTPMailTransport;

    theProducers = new Vector();

/* Get the event list */
/*--------------------*/
    try
    {
      // Anything other than a stored Vector, including a read failure, starts with an empty list,
      // so a corrupt store silently clears the registrations.
      Object retval = thePermanentStorage.readData
                                          (  ServerSMTPMailerComponent.kComponentId
                                           , kRegisteredEventListIdent
                                          );

      if(retval instanceof Vector)
      {
        theRegisteredEventList = (Vector)retval;
      }
      else
      {
        theRegisteredEventList = new Vector();
      }
    }
    catch(Exception exp)
    {
      DEBUG.Trace(exp.toString());
      theRegisteredEventList = new Vector();
    }
/* Get the user list */
/*-------------------*/
    try
    {
      Object retval = thePermanentStorage.readData (  ServerSMTPMailerComponent.kComponentId
                                                    , kRegisteredUsersListIdent);
      if(retval instanceof Vector)
      {
        theRegisteredUserList = (Vector)retval;
      }
      else
      {
        theRegisteredUserList = new Vector();
      }
    }
    catch(Exception exp)
    {
      DEBUG.Trace(exp.toString());
      theRegisteredUserList = new Vector();
    }
  }



  /**
   * Registers with the producer passed in. Adds the producer to our list of
   * events
   * @param inProducer - the producer to listen to.
   * @throws RegistrationException There was an error with the producer
   */
  public void registerEventProducer(IEventProducer inProducer)
    throws com.meldevo.m11.arch.RegistrationException
  {
    if(null != inProducer)
    {
      theProducers.addElement(inProducer);
    }
    else
    {
      throw new com.meldevo.m11.arch.RegistrationException();
    }
  }

  /**
   * Unregisters from the producer passed in. Removes it from our list of
   * events.
   * @param inProducer - a producer we're no longer interested in.
   * @throws RegistrationException There was an error with producer
   */
  public void unRegisterEventProducer(IEventProducer inProducer)
    throws RegistrationException
  {
    // Removing during an Enumeration over the same Vector can skip the element after the one
    // removed, so adjacent duplicates of a producer may survive a single call.
    Enumeration all_prods = theProducers.elements();
    Object cur_prod = null;

    while(all_prods.hasMoreElements())
    {
      cur_prod = all_prods.nextElement();
      if (cur_prod.equals(inProducer))
      {
        theProducers.remove(cur_prod);
      }
    }
  }

  /**
   * @return An enumeration of all the events for which we are consuming.
   */
  public Enumeration getConsumedEvents()
  {
    Vector consumed_events = new Vector();
    // Only Group events are requested from producers; update then filters them against the
    // registered list.
    consumed_events.addElement(Group.kOid);

    return(consumed_events.elements());
  }

  /**
   * Updates consumer with an event that it has which it is registered to receive.
   * This function is called by the publisher.
   * @param inEvent the event that occurred
   */
  public void update(Event inEvent)
  {
/*...........................................*/
/* Ignore the event if it is not ""active"". */
/*...........................................*/
  if(inEvent.isActive())
  {
    boolean found = false;

    // The lock is released before sending, so a slow mail transport does not block registration
    // changes.
    synchronized(theRegisteredEventList)
    {
/*..........................................................*/
/* See if the user has registered for the current event id. */
/*..........................................................*/
      ObjectId in_object_id = inEvent.getObjectId();
      Enumeration all_events = theRegisteredEventList.elements();

      ObjectId cur_object_id = null;
      while(found == false
            && all_events.hasMoreElements()
            )
      {
        cur_object_id = (ObjectId)(all_events.nextElement());
        if(cur_object_id.equals(in_object_id))
        {
          found = true;
        }
      }
    }

/*.....................................................................*/
/* If we didnt find the event, dont send a message.                    */
/*.....................................................................*/
    if(found)
    {
/*...............................*/
/* Send the event by mail.       */
/*...............................*/
      try
      {
        // A send failure is traced and swallowed so that it cannot propagate back to the producer.
        theMailTransport.sendMessage(inEvent);
      }
      catch(Exception exp)
      {
        DEBUG.Trace(exp.toString());
      }
    }
  }
/*..........................................................................*/
/* The event is ""inactive"" so we should not bother checking to see if the  */
/* user has registered for it.                                              */
/*..........................................................................*/
  else
  {
    ;// do nothing. The event is not ""active"".
  }
  }

  /**
   * Adds an event that we are interested in.
   * @param aEventOid a ObjectId that we are interested in
   */
  public void addEvent(ObjectId aEventOid)
  {
    boolean found=false;

    synchronized(theRegisteredEventList)
    {
/*..............................................*/
/* Check to see whether the id is already here. */
/*..............................................*/
      Enumeration all_ids    = theRegisteredEventList.elements();
      ObjectId    cur_obj_id = null;

      // The list holds no duplicates, so the add is skipped once a match is found and the list is
      // saved only when it changes.
      while(found == false
          && all_ids.hasMoreElements()
          )
      {
        cur_obj_id = (ObjectId)(all_ids.nextElement());
        if(cur_obj_id.equals( aEventOid )
          )
        {
          found = true;
        }
      }

/*........................................................*/
/* The id wasnt found.  We need to write this off to disk */
/*........................................................*/
      if(found == false)
      {
        theRegisteredEventList.addElement(aEventOid);
        saveRegisteredEventList();
      }
    }

  }
  /**
   * Adds a list of events interested in
   * @param aEvtList a list of event id strings interested in
   */
  public void addEventList(Vector aEvtList)
  {
    // The elements are cast to String, so a Vector of ObjectIds throws ClassCastException.
    // Matching is done on the toString form of each stored ObjectId.
    Iterator all_ids    = aEvtList.iterator();

    synchronized(theRegisteredEventList)
    {
            while(all_ids.hasNext())
    {
            String      cur_obj_id = (String)(all_ids.next());
            boolean found = false;

            Enumeration cur_elements = theRegisteredEventList.elements();
            while(	found != true
                            && cur_elements.hasMoreElements()
                          )
            {
/*...............................................*/
/* Compare the string form of each ObjectId      */
/*...............................................*/
                    String tmp = ((ObjectId)(cur_elements.nextElement())).toString();

                    //If we already have it, we dont want too add it again.
                    if(tmp.equals( cur_obj_id )
                      )
                    {
                            found = true;
                    }
            }
            if(found == false)
            {
                    //If we have it, fine, if not, add it.
                    theRegisteredEventList.addElement(new ObjectId(cur_obj_id));
            }
    }
    // The list is saved once per batch, even when nothing was added.
    saveRegisteredEventList();
      }//end synchronized block
  }

  /**
   * Remove an event for which we want to consume.
   * @param aEventOid ObjectId of event to be removed
   */
  public void removeEvent(ObjectId aEventOid)
  {
    Vector items_to_remove = new Vector();
    synchronized(theRegisteredEventList)
    {
      Enumeration cur_ids     = theRegisteredEventList.elements();
      ObjectId    cur_id      = null;

      while(cur_ids.hasMoreElements())
      {
        cur_id = (ObjectId)cur_ids.nextElement();

        if(cur_id.equals(aEventOid)
          )
        {
          items_to_remove.addElement( cur_id );
        }
      }
/*...............................................*/
/* Now remove the items                          */
/*...............................................*/
      theRegisteredEventList.removeAll(items_to_remove);
      saveRegisteredEventList();

    }
  }

  /**
   * Removes a list of events interested in
   * @param aEvtList list of event id strings to remove
   */
    public void removeEventList(Vector aEvtList)
  {
/*...............................................*/
/* Compare the string form of each ObjectId      */
/*...............................................*/
    synchronized(theRegisteredEventList)
    {
      // The iterator's own remove is used so that the Vector can be modified safely while it is
      // being traversed.
      Iterator cur_vector = theRegisteredEventList.iterator();
      ObjectId tmp;
      while(cur_vector.hasNext())
      {
        tmp =	(ObjectId)(cur_vector.next());
        if(aEvtList.contains(tmp.toString()))
        {
          cur_vector.remove();
        }
      }
      saveRegisteredEventList();
    }
  }

  /**
   * @return the list of interesting people
   */
  Vector getRegisteredUserList()
  {
    // This returns the live Vector, not a copy, unlike getMailRecipientList.
    return theRegisteredUserList;
  }

  /**
   * Add someone to email.
   * @param mail_recip the mailing address of the person.
   */
  public void addMailRecipient(String mail_recip)
  {
    // Duplicate addresses are ignored. The comparison is exact, so addresses that differ only in
    // case count as distinct.
    if(theRegisteredUserList.contains(mail_recip) == false)
    {
      theRegisteredUserList.addElement(mail_recip);
      this.saveUserList();
    }
  }
  /**
   * Remove someone from being emailed
   * @param mail_recip the mailing address of the person.
   */
  public void removeMailRecipient(String mail_recip)
  {
    boolean items_removed = false;

    // Every copy is removed, and storage is written only if something was actually removed.
    while(theRegisteredUserList.remove(mail_recip) == true)
    {
      items_removed = true;
    }
    if(items_removed)
    {
      this.saveUserList();
    }
  }

  /**
   * @return an enumeration of the events
   */
  public Enumeration getEventRegistrationList()
  {
    // A clone is enumerated so that callers never see concurrent changes to the list.
    return((Vector)theRegisteredEventList.clone()).elements();
  }

  /**
   * @return an enumeration of the activation list. Returns the folks we will
   * be emailing.
   */
  public Enumeration getMailRecipientList()
  {
    return((Vector)theRegisteredUserList.clone()).elements();
  }

/* Private methods */
/*-----------------*/

  /**
   * saves the current event registration list to storage.
   */
  private void saveRegisteredEventList()
  {
    try
    {
      synchronized(theRegisteredEventList)
      {
        // A clone is written so that the storage does not hold the live list that later edits
        // change.
        thePermanentStorage.writeData(
                                      ServerSMTPMailerComponent.kComponentId
                                      , kRegisteredEventListIdent
                                      , (Vector)theRegisteredEventList.clone()
                                     );
      }
    }
    catch(Exception exp)
    {
      DEBUG.Trace(exp.toString());
    }
  }

  /**
   * Saves the user list to storage
   */
  private void saveUserList()
  {
    try
    {
      // Unlike the event list, the live user list is written rather than a copy, and add and
      // remove do not lock it.
      synchronized(theRegisteredUserList)
      {
        thePermanentStorage.writeData(
                                      ServerSMTPMailerComponent.kComponentId
                                      , kRegisteredUsersListIdent
                                      , theRegisteredUserList
                                     );
      }
    }
    catch(Exception exp)
    {
      DEBUG.Trace(exp.toString());
    }

  }
}
