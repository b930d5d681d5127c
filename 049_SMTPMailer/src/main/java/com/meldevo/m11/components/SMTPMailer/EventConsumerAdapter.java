package com.meldevo.m11.components.SMTPMailer;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.Group;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.services.http.PortNumber;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Turns active events into mail messages for the registered recipients, and keeps the event and
 * recipient lists in permanent storage so edits survive a restart.
 */
public class EventConsumerAdapter implements IEventConsumer, IMailTriggerManager {   
    private M11ComponentSynchronizer    theSynchronizer = null;
    private IPermanentStorage           thePermanentStorage;
    private IMailTransport              theMailTransport;
    private Vector                      theProducers;
    private IDataSource                 theDataBus;
    private Vector                      theRegisteredEventList;
    private Vector						theRegisteredUserList;
    private String                      theHostName;
        
    private String                      theContactNameLabel;
    private String                      theLocationLabel;
    private String                      theServerNameLabel;
    private String                      theURLLabel;
    private String                      theMessageHeaderText;
    
    private static final String kRegisteredEventListIdent   = "RegisteredEventList";
    private static final String kRegisteredUsersListIdent   = "RegisteredUserList";
    private static final String kMailerResources            = "com.meldevo.m11.components.SMTPMailer.I18N.mailer";
    private static final String kContactNameLabel           = "ContactName.label";
    private static final String kLocationLabel              = "Location.label";
    private static final String kServerNameLabel            = "ServerName.label";
    private static final String kURLLabel                   = "URL.label";
    private static final String kMessageHeaderText          = "MessageHeader.text";    
        
    public EventConsumerAdapter(M11ComponentSynchronizer synchronizer,
                                IPermanentStorage storage,
                                IMailTransport mailTransport) {

        theSynchronizer = synchronizer;
        thePermanentStorage = storage;
        theMailTransport = mailTransport;
        theProducers = new Vector();
            
        // Identify the list of events registered to trigger email notifications
        try
        {
            // A missing, unreadable or non-Vector stored value yields an empty list, so
            // construction never fails on storage problems.
            Object obj = thePermanentStorage.readData(SMTPMailerComponent.kComponentId, kRegisteredEventListIdent);

            if (obj instanceof Vector)
            {
                theRegisteredEventList = (Vector) obj;
            }
            else
            {
                theRegisteredEventList = new Vector();
            }
        }
        catch (Exception x)
        {
            DEBUG.Trace(x.toString());
            theRegisteredEventList = new Vector();
        }

        // Identify the list of users to be notified upon occurrence
        try
        {
            Object obj =  thePermanentStorage.readData(SMTPMailerComponent.kComponentId, kRegisteredUsersListIdent);

            if (obj instanceof Vector)
            {
                theRegisteredUserList = (Vector) obj;
            }
            else
            {
                theRegisteredUserList = new Vector();
            }
        }
        catch (Exception x)
        {
            DEBUG.Trace(x.toString());
            theRegisteredUserList = new Vector();
        }
            
        // Retrieve text fields in the native language
        retrieveLabelText();
            
        // Identify the host name for output string generation
        try
        {
            // On failure the host name stays null, and makeMessage then leaves out the server
            // line, the host prefix in the subject and the URL.
            theHostName = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception x)
        {
            theHostName = null;
        }
    }
        
    public void setDataSource(IDataSource dataBus) {
        theDataBus = dataBus;
    }

    public void registerEventProducer(IEventProducer producer) throws RegistrationException {
        if (producer != null)
            theProducers.addElement(producer);
        else
            throw new RegistrationException();
    }
        
    public void unRegisterEventProducer(IEventProducer producer) throws RegistrationException {
        Enumeration producers = theProducers.elements();

        while (producers.hasMoreElements()) {
            Object oid = producers.nextElement();
            if (oid.equals(producer))
                theProducers.remove(oid);
        }
    }
        
    /**
     * Only Group events are consumed, whatever is in the registered event list.
     */
    public Enumeration getConsumedEvents() {
        Vector tmpVector = new Vector();
        tmpVector.addElement(Group.kOid);
        return tmpVector.elements();
    }
        
    public void update(Event e) {
    	// Inactive events, for example a condition clearing, never produce mail.
    	if (e.isActive()) {
	        ObjectId oid = e.getObjectId();
	        boolean isRecognized = false;
	            
	        // Stops at the first match; duplicates in the list still yield one message per event.
	        for (Enumeration events = theRegisteredEventList.elements(); (!isRecognized) && (events.hasMoreElements()); ) {
	            ObjectId port = (ObjectId)events.nextElement();
	            if (port.equals(oid)) {
	                isRecognized = true;
	            }
	        }
	            
	        if (isRecognized) {
	            MailMessage m = makeMessage(e);
                
	            try
	            {
	                // A send failure is only traced; the event is not retried or queued.
	                theMailTransport.sendMessage(m);
	            }
	            catch (Exception x)
	            {
	                DEBUG.Trace(x.toString());
	            }
	        }
    	}
    }
        
    private void retrieveLabelText() {
        try
        {
            ResourceBundle res = ResourceBundle.getBundle(kMailerResources);
            theContactNameLabel = res.getString(kContactNameLabel);
            theLocationLabel = res.getString(kLocationLabel);
            theServerNameLabel = res.getString(kServerNameLabel);
            theURLLabel = res.getString(kURLLabel);
            theMessageHeaderText = res.getString(kMessageHeaderText);
        }
        catch (Exception x)
        {
            // Labels read before the failing lookup are kept, and only the missing ones get
            // English defaults.
            if (null == theContactNameLabel)
                theContactNameLabel = "Contact Name: ";
            if (null == theLocationLabel)
                theLocationLabel = "Location: ";
            if (null == theServerNameLabel)
                theServerNameLabel = "Network Name: ";
            if (null == theURLLabel)
                theURLLabel = "URL: ";
            if (null == theMessageHeaderText)
                theMessageHeaderText = "PowerChute Business Edition has detected the following event: ";
        }
    }

    private MailMessage makeMessage(Event e) {
        MailMessage theOutgoingMessage = new MailMessage();
        
        // Identify the user to be the source of this message
        theOutgoingMessage.setFrom(theMailTransport.getOriginatingAddress());
        
        // Identify the targets of this message
        for (Enumeration users = theRegisteredUserList.elements();
            users.hasMoreElements();) {
            theOutgoingMessage.addRecipient((String)users.nextElement());
        }
        
        // Generate a textual description of the event which has occurred
        String eventDescription;
        try {
            // If the formatter is absent or throws, the subject and body fall back to the event's
            // toString().
            eventDescription = e.getFormatter().format(e);
        } catch (Exception x) {
            DEBUG.Trace(x.toString());
            eventDescription = e.toString();
        }
        
        // Retrieve the location and contact name for this system.
        String contactName = getStringValue(ContactPerson.kOid);
        String location = getStringValue(Location.kOid);
            
        // Construct the URL for this system.
        String urlText = "";
        Integer port = getIntegerValue(PortNumber.kOid);
        if (null != port && null != theHostName) {
            urlText = "http://" + theHostName + ":" + port.toString();
        }
            
        // Generate the body of the mail message
        StringBuffer sb = new StringBuffer(1024);
        sb.append(theMessageHeaderText);
        sb.append("\n");
        sb.append(eventDescription);
        sb.append("\n");
        sb.append("\n");
        if (null != theHostName) {
            sb.append(theServerNameLabel);
            sb.append(theHostName);
            sb.append("\n");
        }
        sb.append(theContactNameLabel);
        sb.append(contactName);
        sb.append("\n");
        sb.append(theLocationLabel);
        sb.append(location);
        sb.append("\n");
        sb.append(theURLLabel);
        sb.append(urlText);
        sb.append("\n");
            
        // Generate the title of the mail message
        StringBuffer titleBuffer = new StringBuffer(256);
        if (null != theHostName) {
            titleBuffer.append(theHostName);
            titleBuffer.append(" : ");
        }
        titleBuffer.append(eventDescription);
        
        theOutgoingMessage.setSubject(titleBuffer.toString());
        theOutgoingMessage.setMessageText(sb.toString());
            
        return theOutgoingMessage;
    }        
        
    private String getStringValue(ObjectId oid) {
        String sval = "";

        if (null != oid && null != theDataBus) {
            try {
                // A missing entry, a null value or a value that is not a String all leave the
                // default "".
                sval = (String) theDataBus.get(oid).getValue();
            } catch (Exception x) {
            }
        }
        return sval;
    }
        
    private Integer getIntegerValue(ObjectId oid) {
        Integer ival = null;    

        if (null != oid && null != theDataBus) {
            try {
                // Returns null rather than throwing when the value is absent or not an Integer.
                ival = (Integer) theDataBus.get(oid).getValue();
            } catch (Exception x) {
            }
        }      
            
        return ival;
    }

    /**
    * This operation adds the indicated id to the list of events which,
    * when recognized, are supposed to trigger email notification.
    *
    */
    public boolean addEvent (ObjectId id) {
        //
        // Determine if the id is already in the list
        // 
      boolean success = true;
      boolean found = false;
      for (Enumeration events = theRegisteredEventList.elements();
        (!found) && (events.hasMoreElements());) {
       ObjectId candidate = (ObjectId)events.nextElement();
       // Duplicates are found with ObjectId.equals; a second add of the same id succeeds without
       // writing to storage.
       if (candidate.equals(id)) {
        found = true;
       }
      }

        if (!found) {
            theRegisteredEventList.addElement(id);
            
            if (!saveRegisteredEventList()) {
                // Restore the original contents
                theRegisteredEventList.removeElement(id);
                success = false;
            }            
        }      
      return success;
    }// addEvent()
          
    /**
    * This operation adds the indicated id's to the list of events which,
    * when recognized, should trigger email notification.
    * @param list string event names to add.
    */
    public boolean addEventList (Vector list) {
       boolean success = true;

       //
       //  Keep a copy of the original contents for restoration
       //
       Vector originalContents = (Vector)theRegisteredEventList.clone();

       for (Iterator list_iterator = list.iterator(); 
            list_iterator.hasNext();) {
       	String candidate_event = (String) list_iterator.next();

       	//
       	//  determine if the id is already in the list
       	//
       	boolean found = false;
       	for (Enumeration events = theRegisteredEventList.elements();
             (!found) && (events.hasMoreElements());) {
       		ObjectId existing = (ObjectId) events.nextElement();
       		// Incoming entries are event names, compared against ObjectId.toString(), unlike
       		// addEvent which takes ObjectIds.
       		if (existing.toString().equals(candidate_event)) {
       			found = true;
       		}
       	}
       	if (!found) {
       		//  add the id to the internal list
       		theRegisteredEventList.addElement(new ObjectId(candidate_event));
       	}
       }
       // Saved once for the whole batch; a failure puts the snapshot back in place of the live
       // list.
       if (!saveRegisteredEventList()) {
          // Restore the original contents
          success = false;
          // This replaces the field reference, so an Enumeration already handed out keeps reading
          // the modified Vector.
          theRegisteredEventList = originalContents;
       }
       return success;
    }// addEventList() 

    /**
    * This operation removes the indicated id from the list of events which,
    * when recognized, trigger email notification.
    *
    */
    public boolean removeEvent(ObjectId id) {
	
      boolean success = true;      

      //
      // Determine if the id is already in the list
      // and remove all occurrences
      //
      Vector originalContents = (Vector) theRegisteredEventList.clone();
      Vector targetEvents = new Vector();
	  
      for (Enumeration events = theRegisteredEventList.elements();
      		events.hasMoreElements(); ) {
    	  ObjectId candidateId = (ObjectId) events.nextElement();
    	  if (candidateId.equals(id)) {
   			targetEvents.addElement(candidateId);
    	  }
      } 
    	  
      //
      //  To avoid concurrent modification problems, handing off
      // this work to Vector.removeAll().
      //
      theRegisteredEventList.removeAll(targetEvents);

      // Saves even when nothing matched, so a missing id can still return false if storage fails.
      success = saveRegisteredEventList();
      if (!success) {
    	  // Restore the original contents
    	  theRegisteredEventList = originalContents;
      }
      return success;   
    }// removeEvent()
  
    /**
    * This operation removes the indicated set of event id's from the list of 
    * events which will trigger email notification.
    * @param list the Java names of the events to be removed.
    */
    public boolean removeEventList(Vector list) {
       boolean success = true;      
       // Changes go to a copy, and the live list is swapped in only after the save succeeds, so a
       // failure leaves it untouched.
       Vector survivors = (Vector) theRegisteredEventList.clone();
                            
       for(Iterator survivor_iterator=survivors.iterator(); 
        survivor_iterator.hasNext();) {
        ObjectId oid = (ObjectId) survivor_iterator.next();
        // Matches by name, as in addEventList.
        if (list.contains(oid.toString())) {
        		survivor_iterator.remove();
        }
       } 
       success = saveRegisteredEventList(survivors);
       if (success) {
           theRegisteredEventList = survivors;   
       }
       return success;   
    }// removeEventList()
  
    /**
    * This operation adds the indicated string to the list of users who will
    * be notified upon occurrence of a registered event.
    *
    */
    public boolean addMailRecipient (String addr) {
      boolean success = true;      

      // Exact, case-sensitive string match; an address differing only in case is stored as a
      // separate entry.
      if (!theRegisteredUserList.contains(addr)) {
        theRegisteredUserList.addElement(addr);
		    
        if (!saveUserList()) {
          // Restore the original contents
            success = false;
            theRegisteredUserList.remove(addr);
        }
      }      
      return success;
    }// addMailRecipient()

    /**
    * This operation removes the indicated string from the list of users who will
    * be notified upon occurrence of a registered event.
    *
    */
    public boolean removeMailRecipient(String addr) {
      boolean success = true;      

      // The first result records whether anything was present; when nothing was removed, no save
      // is attempted and the call returns true.
      boolean count = theRegisteredUserList.remove(addr);

      // Continue to attempt removal in case more than one instance of user is present.
      while (theRegisteredUserList.remove(addr));

      if (count && !saveUserList()) {
    	// Restore the original contents
        theRegisteredUserList.add(addr);
        success = false;
      }      
      return success;   
    }// removeMailRecipient()

    /**
    * This operation returns an enumeration of the events registered to trigger email notification.
    *
    */
    public Enumeration getEventRegistrationList() {
      // The live Vector is exposed, and any mutation while a caller enumerates is reflected in
      // that enumeration.
      return theRegisteredEventList.elements();
    }// getEventRegistrationList()


    /**
    * This operation returns an enumeration of the email addresses to be notified
    * when a registered event occurs.
    *
    */
    public Enumeration getMailRecipientList() {
      return theRegisteredUserList.elements();
    }// getMailRecipientList()

    private boolean saveRegisteredEventList() {
        boolean success = true;

        try {
            // Holds the Vector's lock during the write so that other synchronized Vector
            // operations cannot change it mid-write.
            synchronized(theRegisteredEventList) {
                thePermanentStorage.writeData(SMTPMailerComponent.kComponentId, 
                        kRegisteredEventListIdent, theRegisteredEventList);
            }
        }
        catch (Exception x)
        {
            DEBUG.Trace(x.toString());            
            success = false;
        }

        return success;
    }// saveRegisteredEventList()
    
    private boolean saveRegisteredEventList(Vector theList) {
    	boolean success = true;

    	try {
    		// Writes the given list instead of the field, so a list can be saved before it is
    		// installed.
    		thePermanentStorage.writeData(SMTPMailerComponent.kComponentId, 
                        kRegisteredEventListIdent, theList);
    	}
    	catch (Exception x) {
    		DEBUG.Trace(x.toString());            
    		success = false;
    	}
    	
    	return success;    	
    }
    
    private boolean saveUserList() {
      boolean success = true;

      try
      {
    	synchronized(theRegisteredUserList) {
          thePermanentStorage.writeData(SMTPMailerComponent.kComponentId, kRegisteredUsersListIdent, theRegisteredUserList);
    	}
      }
      catch (Exception x)
      {
          DEBUG.Trace(x.toString());            
        success = false;
      }

      return success;
    }// saveUserList()

}// classEventConsumerAdapter
// end EventConsumerAdapter.java
