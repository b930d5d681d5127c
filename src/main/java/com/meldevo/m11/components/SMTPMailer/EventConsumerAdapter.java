/*
 * Keeps a persistent list of registered event ids and a list of mail recipient addresses, and
 * mails every recipient when an active event whose id is on the list reaches update(). The
 * constructor loads both lists from permanent storage and resolves label text and host names once,
 * so later messages reuse them. Each add or remove method changes a list, writes it back to
 * storage, and rolls the in-memory list back if the write fails, so memory and storage stay in
 * step. update() calls makeMessage(), which reads contact, location and secure port values from
 * the data bus set through setDataSource(), and hands the result to the mail transport.
 */
package com.meldevo.m11.components.SMTPMailer;

import com.meldevo.m11.application.IPUtils;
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
import com.meldevo.m11.ds.services.http.SecurePortNumber;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Handles registration of events, uses the mail transport to send messages
 * to the appropriate recipients.
 */
public class EventConsumerAdapter implements IEventConsumer,IMailTriggerManager

{
    private M11ComponentSynchronizer        theSynchronizer = null;
    private IPermanentStorage               thePermanentStorage;
    private IMailTransport                  theMailTransport;
    /**
     * Producers given to registerEventProducer(); null is rejected there, so every stored entry is
     * non-null.
     */
    private Vector                          theProducers;
    /**
     * Stays null until setDataSource() is called; the value lookups then return their empty
     * defaults instead of failing.
     */
    private IDataSource                     theDataBus;
    /**
     * The list of event names.  Stored as ObjectId to faciliate update()
     */
    private Vector                          theRegisteredEventList;
    /**
     * Recipient address strings, persisted under kRegisteredUsersListIdent; addMailRecipient keeps
     * them unique.
     */
    private Vector                          theRegisteredUserList;
    /**
     * Both host names are looked up once in the constructor; a null host name drops the server
     * line from the body and the prefix from the subject.
     */
    private String                          theHostName;
    private String                          theHostFQDN;
    /**
     * Label fields come from the resource bundle, or from built-in defaults if loading it fails.
     */
    private String                          theContactNameLabel;
    private String                          theLocationLabel;
    private String                          theServerNameLabel;
    private String                          theURLLabel;
    private String                          theMessageHeaderText;
    
    private static final String kRegisteredEventListIdent   = "RegisteredEventList";
    private static final String kRegisteredUsersListIdent   = "RegisteredUserList";
    private static final String kMailerResources            = "com.meldevo.m11.components.SMTPMailer.I18N.mailer";
    private static final String kContactNameLabel           = "ContactName.label";
    private static final String kLocationLabel              = "Location.label";
    private static final String kServerNameLabel            = "ServerName.label";
    private static final String kURLLabel                   = "URL.label";
    private static final String kMessageHeaderText          = "MessageHeader.text";



    public EventConsumerAdapter(M11ComponentSynchronizer aSynchronizer, IPermanentStorage aPermanentStorage, IMailTransport aMailTransport)
    {
        theSynchronizer         = aSynchronizer;
        thePermanentStorage     = aPermanentStorage;
        theMailTransport        = aMailTransport;
        theProducers            = new Vector();

        // A stored value that is missing, not a Vector, or unreadable leaves the component with an
        // empty event list rather than failing construction.
        try {
            Object obj = thePermanentStorage.readData(SMTPMailerComponent.kComponentId, kRegisteredEventListIdent);
            if (obj instanceof Vector) {
                theRegisteredEventList  = (Vector)obj;
            }
            else {
                theRegisteredEventList  = new Vector();
            }
        }
        catch (Exception anException) {
            DEBUG.Trace(anException.toString());
            theRegisteredEventList  = new Vector();
        }
        // Same recovery as the event list: anything but a stored Vector gives an empty recipient
        // list.
        try {
            Object obj = thePermanentStorage.readData(SMTPMailerComponent.kComponentId, kRegisteredUsersListIdent);
            if (obj instanceof Vector) {
                theRegisteredUserList  = (Vector)obj;
            }
            else {
                theRegisteredUserList  = new Vector();
            }
        }
        catch (Exception anException) {
            DEBUG.Trace(anException.toString());
            theRegisteredUserList  = new Vector();
        }
        // Labels and host names must be set here, before any update() call, because makeMessage()
        // appends them without checking for null labels.
        retrieveLabelText();
        theHostName = IPUtils.getHostName();
        theHostFQDN = IPUtils.getHostFQDN();
    }



    /* ****** IEventConsumer implementation *******/

    /**
     * setDataSource()
     * Save the data bus reference locally for later use.
     * @param    aDataSource   IDataSource reference
     */
    public void setDataSource(IDataSource aDataSource)
    {
        theDataBus = aDataSource;
    }



    /**
     * registerEventProducer()
     * @param aProducer IEventProducer reference
     * @throws RegistrationException if aProducer is null
     */
    public void registerEventProducer(IEventProducer aProducer) throws RegistrationException
    {
        // A null producer is refused with RegistrationException instead of being stored.
        if (aProducer != null) {
            theProducers.addElement(aProducer);
        }
        else {
            // Throw a registration exception
            throw new RegistrationException();
        }
    }



    /**
     * unRegisterEventProducer()
     * @param   aProducer   IEventProducer reference to be unregistered.
     */
    public void unRegisterEventProducer(IEventProducer aProducer) throws RegistrationException
    {
        // Entries are compared as plain objects against the given producer.
        Object oid;
        Enumeration en = theProducers.elements();
        while (en.hasMoreElements()) {
            oid = en.nextElement();
            if (oid.equals(aProducer)) {
                theProducers.remove(oid);
            }
        }
    }



    /**
     * getConsumedEvents()
     * Return the enumerator of the consumed events.
     * @return  Enumeration of consumed events.
     */
    public Enumeration getConsumedEvents()
    {
        // A new one-element Vector is built on every call, so callers cannot alter the consumer's
        // own state through the enumeration.
        Vector v = new Vector();

        v.addElement(Group.kOid);

        // Return a vector of all the supported events
        return v.elements();
    }



    /**
     * Called by the consumer synchronizer; sends a mail message
     * when the event is active and registered.
     */
    public void update(Event aEvent)
    {
        // Inactive events are ignored, so only activation of a registered event produces mail.
        if (aEvent.isActive() == true) {
            ObjectId    eventId = aEvent.getObjectId();
            boolean     found = false;

            // Linear search that stops at the first match; ObjectId.equals decides membership, the
            // same test addEvent uses to avoid duplicates.
            Enumeration en = theRegisteredEventList.elements();
            while (!found && en.hasMoreElements()) {
                if (((ObjectId)en.nextElement()).equals(eventId)) {
                    found = true;
                }
            }
            if (found) {
                MailMessage aMessage = makeMessage(aEvent);
                // Send failures are only traced; update() never throws, and no retry is made for a
                // failed message.
                try {
                    theMailTransport.sendMessage(aMessage);
                }
                catch (Exception anException) {
                    DEBUG.Trace(anException.toString());
                }
            }
        }
    }


    private void retrieveLabelText()
    {
        // getString throws for any missing key, so the keys read before the failure keep their
        // bundle text and only the fields still null take the English defaults below.
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(kMailerResources);
            theContactNameLabel = bundle.getString(kContactNameLabel);
            theLocationLabel = bundle.getString(kLocationLabel);
            theServerNameLabel = bundle.getString(kServerNameLabel);
            theURLLabel = bundle.getString(kURLLabel);
            theMessageHeaderText = bundle.getString(kMessageHeaderText);
        }
        catch (Exception anException) {
            if (null == theContactNameLabel) {
                theContactNameLabel = "Contact Name: ";
            }
            if (null == theLocationLabel) {
                theLocationLabel = "Location: ";
            }
            if (null == theServerNameLabel) {
                theServerNameLabel = "Network Name: ";
            }
            if (null == theURLLabel) {
                theURLLabel = "URL: ";
            }
            if (null == theMessageHeaderText) {
                theMessageHeaderText = "PowerChute Business Edition has detected the following event: ";
            }
        }
    }


    private MailMessage makeMessage(Event aEvent)
    {
        MailMessage aMessage = new MailMessage();

        // Set the FROM address
        aMessage.setFrom(theMailTransport.getOriginatingAddress());

        // Add the TO addresses
        Enumeration en = theRegisteredUserList.elements();
        // Recipients are copied in list order; with an empty list the message has a sender and
        // text but no recipients.
        while(en.hasMoreElements()) {
            aMessage.addRecipient((String)en.nextElement());
        }

        String theEventText;
        // If the event's formatter is missing or fails, the event's toString() is used, so the
        // message always has some event text.
        try {
            theEventText = aEvent.getFormatter().format(aEvent);
        }
        catch (Exception anException) {
            DEBUG.Trace(anException.toString());
            theEventText = aEvent.toString();
        }
        
        // Missing values come back as empty strings, so the body shows the bare label rather than
        // "null".
        String theContactName = getStringValue(ContactPerson.kOid);
        String theLocation = getStringValue(Location.kOid);
        Integer thePort = getIntegerValue(SecurePortNumber.kOid);
        String theURL = "";
        if (null != thePort) {
            if (null != theHostFQDN) {
                theURL = "https://" + theHostFQDN + ":" + thePort.toString();
            }
        }

        // Body layout: header line, event text, a blank line, then one "label value" line each for
        // server name (only when known), contact, location and URL.
        StringBuffer aBodyText = new StringBuffer(1024);

        aBodyText.append(theMessageHeaderText);
        aBodyText.append("\n");
        aBodyText.append(theEventText);
        aBodyText.append("\n\n");
        if (null != theHostName) {
            aBodyText.append(theServerNameLabel);
            aBodyText.append(theHostName);
            aBodyText.append("\n");
        }
        aBodyText.append(theContactNameLabel);
        aBodyText.append(theContactName);
        aBodyText.append("\n");
        aBodyText.append(theLocationLabel);
        aBodyText.append(theLocation);
        aBodyText.append("\n");
        aBodyText.append(theURLLabel);
        aBodyText.append(theURL);
        aBodyText.append("\n");

        // Set the SUBJECT
        StringBuffer aSubject = new StringBuffer(256);

        // With host name "srv1" and event text "Overload", the subject becomes "srv1 : Overload";
        // without a host name it is just the event text.
        if (null != theHostName) {
            aSubject.append(theHostName);
            aSubject.append(" : ");
        }

        aSubject.append(theEventText);

        aMessage.setSubject(aSubject.toString());

        // Set the message body
        aMessage.setMessageText(aBodyText.toString());

        return aMessage;
    }


    private String getStringValue(ObjectId oid)
    {
        // Any failure, including a missing entry or a value that is not a String, is swallowed and
        // leaves the empty-string default.
        String retVal = "";
        if ((null != oid) && (null != theDataBus)) {
            try {
                retVal = (String)theDataBus.get(oid).getValue();
            }
            catch (Exception anException) { }
        }
        return retVal;
    }

    private Integer getIntegerValue(ObjectId oid)
    {
        // Unlike getStringValue, the default is null, which makeMessage() uses to leave out the
        // URL.
        Integer retVal = null;
        if ((null != oid) && (null != theDataBus)) {
            try {
                retVal = (Integer)theDataBus.get(oid).getValue();
            }
            catch (Exception anException) { }
        }
        return retVal;
    }



    public boolean addEvent(ObjectId   aEventId)
    {
        // Adding an id that is already registered changes nothing and reports success.
        boolean retVal = true;

        boolean found = false;
        Enumeration en = theRegisteredEventList.elements();
        while (!found && en.hasMoreElements()) {
            if (((ObjectId)en.nextElement()).equals(aEventId)) {
                found = true;
            }
        }
        if (!found) {
            theRegisteredEventList.addElement(aEventId);
            // The new entry is removed again if the write fails, so the in-memory list matches
            // what is stored.
            if(!saveRegisteredEventList()) {
                theRegisteredEventList.removeElement(aEventId);
                retVal = false;
            }
        }
        return retVal;
    }



    /**
     * addEventList()
     * adds the specified vector of event names to the registration list
     */
    public boolean addEventList(Vector aEventNameList)
    {
        boolean retVal = true;
        boolean found = false;
        // Copy taken before any change so the whole batch can be rolled back if the single save at
        // the end fails.
        Vector newList = (Vector)theRegisteredEventList.clone();
        Enumeration en;

        Iterator itr = aEventNameList.iterator();
        while(itr.hasNext()) {
            String eventName = (String)itr.next();
            found = false;
            en = theRegisteredEventList.elements();
            while (!found && en.hasMoreElements()) {
                // Names are compared with ObjectId.toString(), and the list is re-scanned for each
                // name, so a name repeated in the input is added only once.
                if (((ObjectId)en.nextElement()).toString().equals(eventName)) {
                    found = true;
                }
            }
            if (!found) {
                theRegisteredEventList.addElement(new ObjectId(eventName));
            }
        }
        // The list is saved even when nothing was added; a failed save swaps in the copy, dropping
        // every name added in this call.
        if (!saveRegisteredEventList()) {
            theRegisteredEventList = newList;
            retVal = false;
        }
        return retVal;
    }



    public boolean removeEvent(ObjectId aEventId)
    {
        boolean retVal = true;

        // Every entry equal to the id is collected and removed, so duplicates are cleared
        // together; an unknown id still triggers a save and reports its result.
        Vector newList = (Vector)theRegisteredEventList.clone();
        Vector doomed = new Vector();
        ObjectId eventId;
        Enumeration en = theRegisteredEventList.elements();
        while(en.hasMoreElements()) {
            eventId = (ObjectId)en.nextElement();
            if (eventId.equals(aEventId)) {
                doomed.addElement(eventId);
            }
        }
        theRegisteredEventList.removeAll(doomed);
        if(!saveRegisteredEventList()) {
            retVal = false;
            theRegisteredEventList = newList;
        }
        return retVal;
    }



    /**
     * removeEventList()
     * removes the specified vector of event names from the registration list
     */
    public boolean removeEventList(Vector aEventNameList)
    {
        boolean retVal = false;

        // Removal is done on a copy and the copy is only made current after it is stored, so a
        // failed save leaves the live list untouched and returns false.
        Vector newList = (Vector)theRegisteredEventList.clone();

        Iterator itr = newList.iterator();
        while(itr.hasNext()) {
            ObjectId eventId = (ObjectId)itr.next();
            // Matching uses the entry's toString() against the given names, the same form
            // addEventList uses.
            if (aEventNameList.contains(eventId.toString())) {
                itr.remove();
            }
        }

        if (saveRegisteredEventList(newList)) {
            theRegisteredEventList = newList;
            retVal = true;
        }

        return retVal;
    }



    public boolean addMailRecipient(String theAddress)
    {
        boolean retVal = true;

        // contains() uses String.equals, so addresses that differ only in case are stored as
        // separate recipients.
        if (!theRegisteredUserList.contains(theAddress)) {  // duplication is illegal
            theRegisteredUserList.addElement(theAddress);
            // On a failed save the new address is taken out again and false is returned.
            if (!saveUserList()) {
                retVal = false;
                theRegisteredUserList.remove(theAddress);
            }
        }

        return retVal;
    }



    public boolean removeMailRecipient(String theAddress)
    {
        boolean retVal = true;

        // Only the result of the first removal matters; an address that was not present returns
        // true without touching storage.
        boolean removed = theRegisteredUserList.remove(theAddress);
        // just in case an error caused duplicate entries
        while (theRegisteredUserList.remove(theAddress)) { }
        if (removed) {
            // It was removed locally, update the persistent store
            if (!saveUserList()) {
                // On a failed save a single copy is restored, even if several duplicates were
                // removed above.
                theRegisteredUserList.add(theAddress);
                retVal = false;
            }
        }

        return retVal;
    }



    /**
     * getEventRegistrationList()
     * retrieve a list of the currently registered event names
     */
    public Enumeration getEventRegistrationList()
    {
        // The enumeration walks the live list, not a copy.
        return theRegisteredEventList.elements();
    }



    /**
     * getMailRecipientList()
     * retrieve a list of the currently registered recipient names
     */
    public Enumeration getMailRecipientList()
    {
        return theRegisteredUserList.elements();
    }



    private boolean saveRegisteredEventList()
    {
        boolean retVal = true;

        try {
            // Vector's own methods lock the same object, so no add or remove on the list can run
            // while it is being written.
            synchronized (theRegisteredEventList) {
                thePermanentStorage.writeData(SMTPMailerComponent.kComponentId, kRegisteredEventListIdent, theRegisteredEventList);
            }
        }
        catch (Exception anException) {
            DEBUG.Trace(anException.toString());
            retVal = false;
        }
        return retVal;
    }



    /**
     * Writes the given list rather than the field, letting removeEventList store a candidate list
     * before making it current.
     */
    private boolean saveRegisteredEventList(Vector aList)
    {
        boolean retVal = true;

        try {
            thePermanentStorage.writeData(SMTPMailerComponent.kComponentId, kRegisteredEventListIdent, aList);
        }
        catch (Exception anException) {
            DEBUG.Trace(anException.toString());
            retVal = false;
        }
        return retVal;
    }



    private boolean saveUserList()
    {
        boolean retVal = true;

        // Locking on the recipient list keeps add and remove calls from changing it during the
        // write; any storage failure returns false for the caller to roll back.
        try {
            synchronized (theRegisteredUserList) {
                thePermanentStorage.writeData(SMTPMailerComponent.kComponentId, kRegisteredUsersListIdent, theRegisteredUserList);
            }
        }
        catch (Exception anException) {
            DEBUG.Trace(anException.toString());
            retVal = false;
        }
        return retVal;
    }



}
