package com.meldevo.m11.components.Notifier;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This object is used to make decisions about outgoing
 * event messages.  It can be configured with rules
 * (for example, number 1 has to occur before number 2, etc)
 * which determine if any given event should be forwarded onto
 * registered recipients.
 * 
 * It should be noted that many of the methods in this class
 * operate on the ObjectId identifying it's events.  This is
 * essentially how rules are created, as a mapping between a
 * collection of events that can be used to determine the 
 * action on another event.
 */
public class NotifierRules {

//working arrays for holding valid rules and events that have occurred
    private Hashtable theRules = new Hashtable();
    /**
     * Event string -> time the rule event last led to a notification; entries are consumed when an
     * affected event passes.
     */
    private Hashtable theEventsThatHaveOccurred = new Hashtable();
    /**
     * Event string -> time the event last arrived; only its arrival time is used in comparisons.
     */
    private Hashtable thePendingEvents = new Hashtable();



    /**
     * The constructor
     */
    NotifierRules() { }
    
    /**
     * The method adds a new rule to the rules hashtable.
     * The rules table is keyed by the event to perform the
     * action on, with more than one rule event categorized
     * into a vector which is stored as the value of the hashtable.
     *  
     * @param lAffectedEvent the event which can be allowed if the rule event occurred
     * @param lRuleEvent the ObjectId of the rule event
     */
    public synchronized void addRule(ObjectId lAffectedEvent, ObjectId lRuleEvent)
    {
        //get all the rules for the potentially allowed event
        Vector lRules = (Vector)theRules.get(lAffectedEvent.toString());

        // A Vector holds every rule event for one affected event, and any single one is enough to
        // allow it.
        if (lRules == null) { lRules = new Vector(); }

        // Duplicate rule events are ignored, so one remove is enough to clear a rule.
        if (lRules.contains(lRuleEvent) == false) { lRules.addElement(lRuleEvent); }

        theRules.put(lAffectedEvent.toString(), lRules);
    }

    /**
    * The method removes a rule from the rules hashtable.
	* 
	* @param lAffectedEvent the event which can be allowed if the rule event occurred
	* @param lRuleEvent the ObjectId of the rule to be removed
    */
    public synchronized void removeRule(ObjectId lAffectedEvent, ObjectId lRuleEvent) {
        
        //get all the rules for the allowed event
        Vector lRules = (Vector)theRules.get(lAffectedEvent.toString());
                
        // Removing from an unknown affected event is a no-op; an emptied Vector stays in the table
        // and still blocks notification.
        if (lRules == null) { return; }
        
        //get the rule event to match
        ObjectId lRuleToRemove = lRuleEvent;
        ObjectId lRule;
        
        //get all rule events into an enumeration
        Enumeration rules = lRules.elements();
        
        //loop through the enumeration and find the rule to match
        while (rules.hasMoreElements()) {
            lRule = (ObjectId)rules.nextElement();
            if (lRuleToRemove.equals(lRule)) {
                // Removing while enumerating a Vector can skip the element that follows; addRule
                // keeps entries unique, so at most one match exists.
                lRules.removeElement(lRule);
            }
        }

        //put the rules back to the hashtable
        theRules.put(lAffectedEvent.toString(), lRules);
    }
    
    /**
     * This method stores an event that has occurred.
     * 
     * @param lEventThatOccurred the ObjectId of the event 
     */
    public synchronized void eventOccurred(ObjectId lEventThatOccurred) {
		// A new arrival of an event drops its own earlier notification record, so it can't satisfy
		// a rule with its own past notification.
		theEventsThatHaveOccurred.remove(lEventThatOccurred.toString());
        //put an update on the table of this event having occured
        thePendingEvents.put(lEventThatOccurred.toString(), new Date());
    }

    /**
     * This method is intended to add an event to
     * the collection of events which can be used to apply rules
     * against.  It should only be used by the Notifier
     * component as a means to store the fact that a notification
     * happened for applying future notifications.
     * 
     * @param notifiedOn the ObjectId of the event
     */
     public synchronized void notificationOccurred(ObjectId notifiedOn) {
         // Notified events become possible rule events for later affected events.
         theEventsThatHaveOccurred.put(notifiedOn.toString(), new Date());
     }
    
    /**
     * This method will return a true result if a notification on the
     * passed in event should occur.  In other words, if the event's
     * rule event has occurred, then a true is returned, otherwise a false.
     * 
     * @param event the event to notify on
     */
    public synchronized boolean okToNotify(Event event)
    {
        //vector holding all rules for this event
        Vector lRules = null;

        // With rules present, false stays the result unless some rule event was notified strictly
        // before this event arrived.
        boolean results = false;

        //get all the rules for the event
        lRules = (Vector)theRules.get(event.getObjectId().toString());

        if (lRules != null) {
            //get all rule events into an enumeration
            Enumeration enumeration = lRules.elements();

            //hashtable entry
            ObjectId new_event = null;

            //get the time of the event's arrival
            Object event_time = null;
            // If the event never went through eventOccurred, this date stays null and date.before
            // throws once a rule event has occurred.
            Date test_event_date = null;

            //retrieve the date/time of the pending event's arrival
            event_time = thePendingEvents.get(event.getObjectId().toString());
            test_event_date = (Date) event_time;

            while (enumeration.hasMoreElements()) {
                new_event = (ObjectId)enumeration.nextElement();

                //retrieve the time the rule event occurred
                Object o = theEventsThatHaveOccurred.get(new_event.toString());

                // check that rule event exists
                if (o != null) {
                    
                    // Example: rule event notified at 10:00 and affected event arriving at 10:05
                    // passes; arriving at 10:00 exactly does not.
                    Date date = (Date) o;
                    //compare times
                    if (date.before(test_event_date)) {
                        //early enough -- allow pass
                        results = true;
                        //clear the rule events as we pass this filter
                        clear_occurred_events(lRules);
                    }
                }
            }
        } else {
            // An event with no rules always passes.
            results = true;
        }

        return results;
    }

    /**
     * This method will return all the rules in the system.
     * This is intended for the Notifier to use for storage purposes.
     * 
     * @return Hashtable
     */
    public synchronized Hashtable getAllRules() { return theRules; }


//  INTERNAL METHODS

    /**
     * This method clears out any occurred events from the event table.
     * 
     * @param rules a Vector of events to clear
     */
    private void clear_occurred_events(Vector rules) {

        // Clears every rule event in the Vector, not just the one that matched, so each pass needs
        // fresh rule events.
        ObjectId new_event;
        Enumeration enumeration = rules.elements();

        while (enumeration.hasMoreElements()) {

            new_event = (ObjectId)enumeration.nextElement();

            Object o = theEventsThatHaveOccurred.get(new_event.toString());
      
			// clear events as they pass through the rule
            if (o != null) {
                theEventsThatHaveOccurred.remove(new_event.toString());
            } // if
        } // while
    }
}
