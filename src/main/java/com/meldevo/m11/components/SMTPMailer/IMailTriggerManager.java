package com.meldevo.m11.components.SMTPMailer;

import com.meldevo.m11.arch.ObjectId;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Interface for registration/configuration with an IEventConsumer
 */
public interface IMailTriggerManager {
    /**
     * addMailRecipient()
     * add the specified address to the list of mail recipients
     */
    public boolean addMailRecipient(String theAddress);

    /**
     * removeMailRecipient()
     * remove the specified recipient from the list of recipients.
     */
    public boolean removeMailRecipient(String theAddress);

    /**
     * getMailRecipientList()
     * retrieve a list of the currently registered recipient names
     */
    public Enumeration getMailRecipientList();

    /**
     * addEvent()
     * adds the specified event to the registration list if not already registered
     */
    public boolean addEvent(ObjectId aEventId);

    /**
     * addEventList()
     * adds the specified vector of event names to the registration list
     */
    public boolean addEventList(Vector aEventNameList);

    /**
     * removeEvent()
     * removes the specified event from the registration list.
     */
    public boolean removeEvent(ObjectId aEventId);

    /**
     * removeEventList()
     * removes the specified vector of event names from the registration list
     */
    public boolean removeEventList(Vector aEventNameList);

    /**
     * getEventRegistrationList()
     * retrieve a list of the currently registered event names
     */
    public Enumeration getEventRegistrationList();

}
