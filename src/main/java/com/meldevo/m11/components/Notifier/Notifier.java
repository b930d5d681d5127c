package com.meldevo.m11.components.Notifier;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.application.Directory;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.DataSourceGetType;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.arch.application.Name;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AddRule;
import com.meldevo.m11.ds.services.messageBroadcastGroup.BroadcastNow;
import com.meldevo.m11.ds.services.messageBroadcastGroup.CancelBroadcast;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Group;
import com.meldevo.m11.ds.services.messageBroadcastGroup.ListOfNotificationRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RemoveRule;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RuleObject;
import com.meldevo.m11.ds.services.messageBroadcastGroup.UnRegisterAllRecipientsForNotification;
import com.meldevo.m11.ds.services.messageBroadcastGroup.UnRegisterRecipientForNotification;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The main class for this component which implements both IDataSource and IDataConsumer.
 *
 * As a data source it supports the following attributes: Group.
 *
 * This component starts Triggers and Broadcasters and manages Recipients and notifier rules.
 * It supports the following actions: REGISTERUSERFORNOTIFICATION, UNREGISTERUSERFORNOTIFICATION,
 * UNREGISTERALLUSERS, BROADCASTNOW, CANCELBROADCAST, ADDRULE, REMOVERULE.
 *
 * It stores its recipient list and rules in PermanentStorage. During component start, it
 * initializes all internal objects. This consists of creating the Broadcaster and restoring the
 * stored Recipients and Triggers. If the application name cannot be obtained, the component will
 * not start.
 */

public class Notifier implements IM11Component, IDataSource, IDataConsumer
{
    /** log4J Logger for this class */
    private static final Logger LOGGER = LogManager.getLogger(Notifier.class);

    /** XREF:Identification_and_registry Component name */
    private static final String kComponentName = "Notifier";
    /** XREF:Identification_and_registry Component ID */
    private static final String kComponentID = "Notifier";
    /** xref: Configuration_file_parameters Trigger registry identifier.  */
    private static final String kTriggersIdentifier = "Triggers";
    /** xref: Configuration_file_parameters Executable identifier  */
    private static final String kExecutableIdentifier = "NotifierExe";
    /** xref: Configuration_file_parameters Rules registry identifier  */
    private static final String kRulesIdentifier = "NotifierRules";
    /** XREF:Identification_and_registry Component Interface Revision */
    private static final String kComponentVersion = "1.0.0";

    /** This holds NotifierRule objects which determine if we need to do a notification or not */
    private NotifierRules theNotifierRules = null;

    /** An instance of the Triggers class used to handle trapped events */
    private Trigger theTriggers = null;
    /** A synchronizer object which can be used for method synchronization */
    private M11ComponentSynchronizer theState = null;
    /** A pointer to the Data Chain's Chain of Responsibility, used for command execution */
    private IDataSource theDataSource = null;
    /** A pointer to the Data Chain's Registry Data Source object, used for reading and writing
        recipient information */
    private IPermanentStorage thePermanentStorage = null;
    /** A reference to the Broadcast object used by this component */
    private Broadcaster theBroadcaster = null;

    /**
     * This method creates the triggers and rules objects and restores the stored rules.
     *
     * @param thePermanentStorage  Supplies a reference to this component's permanent storage.
     * @exception ComponentFailureException is thrown if any errors occur that prevent the
     * initialization sequence from running to completion
     */
    public void init(IPermanentStorage thePermanentStorage)
        throws ComponentFailureException
    {
        LOGGER.debug("In Notifier:  In Init ");
        this.thePermanentStorage = thePermanentStorage;
        theTriggers = new Trigger();
        theNotifierRules = new NotifierRules();
        Hashtable rules = null;

        try {
            // If no rules are stored the read throws or returns null; either way the catch below
            // leaves the rules object empty and init still completes.
            rules = (Hashtable) this.thePermanentStorage.readData(this.getComponentID(),
                                                                 kRulesIdentifier);
            Enumeration rulesKeys = rules.keys();
            while (rulesKeys.hasMoreElements()) {
                // These are the trigger events
                String ruleKey = (String) rulesKeys.nextElement();
                // Each stored key is the affected event's id as a string and maps to a Vector of
                // rule-event ObjectIds; this must match the form getAllRules() writes in set().
                Enumeration rulesObj = ((Vector) rules.get(ruleKey)).elements();
                // These are the non-trigger events
                while (rulesObj.hasMoreElements()) {
                    theNotifierRules.addRule(new ObjectId(ruleKey),
                                             (ObjectId) rulesObj.nextElement());
                } // end while
            } // end while
        }
        catch (Exception anException) {
            // The message is only logged when the table was read but its contents could not be
            // parsed; a missing entry fails silently.
            if (rules != null) {
                LOGGER.debug("Init:  could not read from permanent storage (theNotifierRules.getAllRules): {}",
                        rules);
            }
        }

    }

    /**
     *  This method initializes the component's internal data objects and marks the component
     *  as running.
     *
     * @exception ComponentFailureException if the internal objects could not be initialized.
     */
    public void start() throws ComponentFailureException
    {
        LOGGER.debug("In Notifier:  In start at the beginning ");
        // Initialize this component.
        initializeInternalObjects();
        LOGGER.debug("In Notifier:  Started ");
        // State 2 is the running state that get() and set() check; it is set only after
        // initialization succeeds, so a thrown ComponentFailureException leaves requests rejected.
        theState.setState(M11ComponentSynchronizer.kRunningState);

    }

    /**
     *  This method cancels all running broadcasters and threads before shutting down its internal
     * objects.
     */

    public void stop()
    {
        // Dropping to state 1 first makes concurrent get() and set() calls stop before the
        // triggers and broadcaster are cleared.
        theState.setState(M11ComponentSynchronizer.kStoppedState);
        theDataSource = null;

        if (theTriggers != null) {
            theTriggers.stop();
            theTriggers = null;
        }

        if (theBroadcaster != null) {
            theBroadcaster.stop();
            theBroadcaster = null;
        }
    }

    /**
     * This method responds to an interface query for the given interface ID.
     *
     * @param anId  Supplies the interface ID this component is being queried for.
     * @return  A pointer (in a Java based environment, this is a reference) to the interface
     *searched for.
     * @exception InvalidObjectIdException is thrown if this component does not support the
     interface and object ID being queried for.
     */
    public Object getInterface(ObjectId anId) throws InvalidObjectIdException
    {
        Object theReturn = null;
        if (anId.equals(DataSource.kOid)) {
            theReturn = this;
        }
        // Else if event consumer then look at Triggers
        else if (anId.equals(EventConsumer.kOid)) {
            // This returns null if asked before init() creates the triggers or after stop() clears
            // them.
            theReturn = theTriggers;
        }
        // Data chain Consumer
        else if (anId.equals(DataConsumer.kOid)) {
            theReturn = this;
        }
        else {
            LOGGER.debug("Bad interface ID: {}", anId);
            throw new InvalidObjectIdException("Interface Not Supported");

        }
        return theReturn;
    }

    /**
     * This method returns the name of this component.
     *
     * @return A string containing the component's name.
     */
    public String getComponentName()
    {
        return kComponentName;
    }

    /**
     * This method returns the ID of this component.
     *
     * @return The component's ID.
     */
    public ComponentID getComponentID()
    {
        return new ComponentID(kComponentID);
    }

    /**
     * This method returns the version number of this code.
     *
     * @return The this component's version number.
     */
    public String getComponentVersion()
    {
        return kComponentVersion;
    }

    /**
     *  This method sets the Chain of Responsibility used by this component.
     *
     * @param aDataSource  Supplies a reference to the Data Chain's Chain of Responsibility.
     */
    public void setDataSource(IDataSource aDataSource)
    {
        theDataSource = aDataSource;
    }

    /** Allows a Get Operation to be performed.
        @param anId     ListOfNotificationRecipients.kOid  will return the Hashtable of
                        recipients
        @return         Returns GetResult Object
        @exception      InvalidObjectIdException.class
                    CommunicationException.class

     */
    public GetResult get(ObjectId anId)
        throws InvalidObjectIdException, CommunicationException
    {
        GetResult theReturn = new GetResult();

        // theState is created in initializeInternalObjects(), so calling this before start()
        // throws NullPointerException instead of returning an error.
        if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
            if (anId.equals(ListOfNotificationRecipients.kOid)) {
                theReturn.setValue(theBroadcaster.getAllRecipients());
            }
            else {
                throw new InvalidObjectIdException("Object ID Not Supported");
            }
        }
        // M11 not started
        else {
            theReturn.setError();
        }
        return theReturn;
    }

    /** Allows a Get Operation to be performed based on the updateType parameter.
        @param anId       ListOfNotificationRecipients.kOid  will return the Hashtable of
                          recipients
        @param updateType the update type
        @return         Returns GetResult Object
        @exception      InvalidObjectIdException.class
                    CommunicationException.class

     */
    public GetResult get(ObjectId anId, int updateType)
        throws InvalidObjectIdException, CommunicationException
    {
        GetResult theReturn = new GetResult();

        if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
            // Type 0 is a plain get, 1 reports availability, 2 and 3 return an error result, and
            // any other value throws.
            switch (updateType) {
                case DataSourceGetType.kValue: {
                    theReturn = get(anId);
                }
                break;
                case DataSourceGetType.kAvailability: {
                    theReturn.setValue(new Availability(true));

                }
                break;
                case DataSourceGetType.kAllowedValues: {
                    theReturn = new GetResult();
                    // not supported
                    theReturn.setError();
                }
                break;
                case DataSourceGetType.kGetFormatter: {
                    theReturn = new GetResult();
                    // not supported
                    theReturn.setError();
                }
                break;
                default:
                    LOGGER.debug("Get:  bad ID or type: {}, {}", anId, updateType);
                    throw new InvalidObjectIdException();
            } // end switch
        }
        // M11 not started
        else {
            LOGGER.debug("Get:  Notifier not initialized");
            theReturn.setError();
        }
        return theReturn;
    }

    /** Not supported by this component.

        @param anId     the object ID
        @param value    the value
        @return         never returns normally.
        @exception      InvalidObjectIdException always.

     */
    public GetResult get(ObjectId anId, Object value)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        throw new InvalidObjectIdException("This component does not support this method.");
    }

    /** Allows a Set Operation to be performed.

        @param anId     RegisterRecipientForNotification.kOid        - Add a recipient
                        UnRegisterRecipientForNotification.kOid      - Remove a recipient
                        UnRegisterAllRecipientsForNotification.kOid  - Remove all of a specific
                                                                       trigger's recipients
                        BroadcastNow.kOid                            - Broadcast Now
                        CancelBroadcast.kOid                         - Stop a broadcast
                        AddRule.kOid                                 - Add a rule
                        RemoveRule.kOid                              - Remove a rule
        @param value    the Recipient, Event, ObjectId or RuleObject for the action
        @return         the SetResult; not successful if the component is not running
        @exception      InvalidValueException
                InvalidObjectIdException
                CommunicationException

     */
    public SetResult set(ObjectId anId, Object value)
        throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        LOGGER.debug("In Notifier: oid {}", anId);
        SetResult theReturn = new SetResult();
        // When the component is not running, the result is returned with success unset instead of
        // throwing.
        if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
            if (anId == null) {
                throw new InvalidObjectIdException("Object ID Not Supported");
            }
            else if (value == null) {
                throw new InvalidValueException();
            }
            // This is to register for an event
            else if (anId.equals(RegisterRecipientForNotification.kOid)) {
                LOGGER.debug("In Notifier: Register For Notification: {}", value);
                Recipient aRecipient = (Recipient) value;
                LOGGER.debug("Periodic delay time = {}", aRecipient.getPeriodicInterval());
                try {
                    // Updated the broadcaster recipients datastructure first
                    LOGGER.debug("Adding recipient to Broadcaster");
                    // Registration updates the in-memory structures before persisting; if adding
                    // the trigger fails, the recipient stays in the broadcaster and is still
                    // written below.
                    theBroadcaster.addRecipient(aRecipient);

                    // Now tell the Trigger Class to start notifying us on an event.
                    LOGGER.debug("Creating VariableBinding for trigger");
                    VariableBinding notifyOnEvent =
                        new VariableBinding(aRecipient.getEventToNotifyOn(),
                                            (new Integer(aRecipient.getInitialDelay())));

                    LOGGER.debug("Adding trigger to Triggers");
                    theTriggers.addTrigger(notifyOnEvent);
                }
                catch (Exception anException) {
                    LOGGER.debug("Register recipient Exception", anException);
                }

                try {
                    LOGGER.debug("Writing triggers to m11.cfg");
                    // The whole recipient table is written each time instead of only the change,
                    // so the stored copy always mirrors memory.
                    Hashtable recipients = theBroadcaster.getAllRecipients();
                    if (recipients == null) {
                        LOGGER.debug("Recipients Hashtable is null");
                        throw new InvalidValueException();
                    }
                    LOGGER.debug("Component ID: {}", this.getComponentID().getID());
                    LOGGER.debug("Identifier: {}", kTriggersIdentifier);
                    LOGGER.debug("Hashtable: {}", recipients);
                    thePermanentStorage.writeData(this.getComponentID(), kTriggersIdentifier,
                                                 recipients);
                    LOGGER.debug("Setting SetResult to successful");
                    theReturn.setSuccessful(true);
                }
                catch (Exception anException) {
                    LOGGER.debug("Set:  could not write to permanent storage (Register Trigger)",
                             anException);
                    // The in-memory registration is already in place, so a write failure leaves
                    // memory and storage out of step until the next successful write.
                    throw new InvalidValueException();
                }
            } // end if
            // This is to unregister an event
            else if (anId.equals(UnRegisterRecipientForNotification.kOid)) {
                Recipient aRecipient = (Recipient) value;
                // Updated the broadcaster recipients datastructure first
                theBroadcaster.removeRecipient(aRecipient);

                /* Now tell the Trigger Class to stop notifying us on an event. */
                VariableBinding notifyOnEvent =
                    new VariableBinding(aRecipient.getEventToNotifyOn(),
                                        (new Integer(aRecipient.getInitialDelay())));
                theTriggers.removeTrigger(notifyOnEvent);

                // Update the persistent storage (one easy way to do it)
                try {
                    thePermanentStorage.writeData(this.getComponentID(), kTriggersIdentifier,
                                                 theBroadcaster.getAllRecipients());
                    theReturn.setSuccessful(true);
                }
                catch (Exception e) {
                    LOGGER.debug("Set:  could not write to permanent storage (Unregister Trigger): {}",
                        theTriggers);
                    throw new InvalidValueException();
                }
                // Running broadcasts for the event are cancelled only after storage succeeds; if
                // the write throws, they keep running.
                theBroadcaster.cancelBroadcast(notifyOnEvent.getObjectId());

            } // end if
            // This is to sent to the sole broadcaster to broadcast now
            else if (anId.equals(BroadcastNow.kOid)) {
                // A zero delay broadcasts immediately.
                theBroadcaster.broadcastNow((Event) value, 0);
                theReturn.setSuccessful(true);

            } // end if
            // This is to sent to the sole broadcaster to cancel an existing broadcaster
            else if (anId.equals(CancelBroadcast.kOid)) {
                theBroadcaster.cancelBroadcast((ObjectId) value);
                theReturn.setSuccessful(true);

            } // end if
            // This is to add a rule
            else if (anId.equals(AddRule.kOid)) {
                RuleObject rule = (RuleObject) value;

                // Update in memory first
                theNotifierRules.addRule(rule.getAffectedEvent(), rule.getRuleEvent());
                // Update the persistent storage (one easy way to do it)
                try {
                    thePermanentStorage.writeData(this.getComponentID(), kRulesIdentifier,
                                                 theNotifierRules.getAllRules());
                    theReturn.setSuccessful(true);
                }
                catch (Exception e) {
                    LOGGER.debug("Set:  could not write to permanent storage (Add Rule): {}",
                                 theNotifierRules.getAllRules());
                    throw new InvalidValueException();
                }
            } // end if
            // This is to remove a rule
            else if (anId.equals(RemoveRule.kOid)) {
                RuleObject rule = (RuleObject) value;
                // Update in memory first
                theNotifierRules.removeRule(rule.getAffectedEvent(), rule.getRuleEvent());
                // Update the persistent storage (one easy way to do it)
                try {
                    thePermanentStorage.writeData(this.getComponentID(), kRulesIdentifier,
                                                 theNotifierRules.getAllRules());
                    theReturn.setSuccessful(true);
                }
                catch (Exception e) {
                    LOGGER.debug("Set:  could not write to permanent storage (Remove Rule): {}",
                            theNotifierRules.getAllRules());
                    throw new InvalidValueException();
                }
            } // end if
            // This is to sent to the sole broadcaster to remove all users from an existing broadcast
            else if (anId.equals(UnRegisterAllRecipientsForNotification.kOid)) {
                ObjectId key = (ObjectId) value;
                // This is how we get the objectid
                VariableBinding notifyOnEvent = new VariableBinding(key, null);

                theBroadcaster.removeAllRecipients(key);

                // Now tell the Trigger Class to stop notifying us on an event.
                theTriggers.removeTrigger(notifyOnEvent);

                // Update the persistent storage (one easy way to do it)
                try {
                    thePermanentStorage.writeData(this.getComponentID(), kTriggersIdentifier,
                                                 theBroadcaster.getAllRecipients());
                    theReturn.setSuccessful(true);
                }
                catch (Exception e) {
                    LOGGER.debug("Set:  could not write to permanent storage (Remove All Triggers): {}",
                            theNotifierRules.getAllRules());
                    throw new InvalidValueException();
                }
                theBroadcaster.cancelBroadcast(notifyOnEvent.getObjectId());
            }
            else {
                // This branch runs for an unrecognised object id while the component is running,
                // despite the log text.
                LOGGER.debug("Set:  Notifier not initialized");
                throw new InvalidObjectIdException("Object ID Not Supported");
            }
        }
        return theReturn;
    }

    /** This method  returns a vector of ObjectIds, whom can be get from/set to.

     * @return The supported oid(s), which can be performed within the Data Chain.
     */
    public Enumeration getSupportedOids()
    {
        Vector returnList = new Vector();
        // Only Group is advertised, although get() and set() answer other ids.
        returnList.addElement(Group.kOid);
        return returnList.elements();
    }


    /**
     * This method is responsible for initializing all of this component's internal member
     * data. This consists of reading the notifier executable name from permanent storage,
     * getting the application name, creating the broadcaster and restoring the stored
     * recipients and triggers. If the application name cannot be obtained, a
     * ComponentFailureException is thrown back at the caller.
     */
    private void initializeInternalObjects() throws ComponentFailureException
    {
        String theExecutable = null, theApplicationName = null;
        String dir = new Directory(thePermanentStorage).getExeDirectory();
        String fileName = "notifier";
        // Notifier executable
        try {
            LOGGER.debug("initializeInternalObjects() - Reading notifier script...");
            // If no executable name is stored, the default "notifier" is kept and written back so
            // later starts read it; a failure to write is ignored.
            fileName = (String) thePermanentStorage.readData(this.getComponentID(),
                                                            kExecutableIdentifier);
        }
        catch (StorageEntryException see) {
            // Store the default executable name
            try {
                thePermanentStorage.writeData(this.getComponentID(), kExecutableIdentifier,
                                             fileName);
            }
            catch (Exception e) {}
        }

        // For example, a directory of /opt/m11 and the default name give /opt/m11/notifier on a
        // Unix-like system.
        theExecutable = dir + File.separator + fileName;

        // Application Name
        try {
            LOGGER.debug("In Notifier:  getting app name");
            // theDataSource must be set before start(); if it is null, the exception is caught and
            // the null name fails the start below.
            theApplicationName = (String) theDataSource.get(Name.kOid).getValue();

        }
        catch (Exception anException) {
            LOGGER.debug("{} initializeInternalObjects:  could not GET application name",
                         this.kComponentName);
        }

        // theExecutable is always non-null after the concatenation, so in practice only a missing
        // application name stops the start.
        if (theApplicationName == null || theExecutable == null) {
            LOGGER.error("initializeInternalObjects() - Failed to find application name or exe path. Component start failed.");
            throw new ComponentFailureException();
        }

        LOGGER.debug("In Notifier:  setting up broadcaster");
        theBroadcaster = new Broadcaster(theApplicationName, theExecutable, theNotifierRules);

        LOGGER.debug("In Notifier:  initializing triggers");
        // Triggers must feed the broadcaster before recipients are restored, or restored triggers
        // would have nowhere to deliver.
        theTriggers.setConsumer(theBroadcaster);

        // The state machine starts in the same state stop() uses; start() marks it as running
        // once the recipients have been restored.
        theState = new M11ComponentSynchronizer(M11ComponentSynchronizer.kStoppedState);

        Recipient theRecipient = null;
        try {
            // The stored table maps each event to a Vector of Recipients, as written by set(); a
            // missing entry throws, is logged, and the component starts with no recipients.
            Hashtable triggers = (Hashtable) thePermanentStorage.readData(getComponentID(),
                                                                 kTriggersIdentifier);
            Enumeration enumForVectors = triggers.elements ();
            while (enumForVectors.hasMoreElements()) {
                Enumeration enumForRecipients = ((Vector) enumForVectors.nextElement())
                                                .elements();
                while (enumForRecipients.hasMoreElements()) {
                    // Get Recipient object
                    theRecipient = (Recipient) enumForRecipients.nextElement();
                    // Add recipient to broadcaster
                    theBroadcaster.addRecipient(theRecipient);
                    // Watch for this recipient's event
                    theTriggers.addTrigger(
                        new VariableBinding(theRecipient.getEventToNotifyOn(),
                                             (new Integer(theRecipient.getInitialDelay()))));
                }
            }
        }
        catch (Exception e) {
            LOGGER.debug("initialize_internal_objects:  could not read from permanent storage", e);
        }
        LOGGER.debug("In Notifier:   Internal Objects OK");
    }

} // end class
