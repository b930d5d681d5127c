/*
 * Polls four contact-fault data points on each call to execute and turns their changes into flex
 * events, one remembered state per contact. isContactFaultPresent reads a point and treats only a
 * Boolean true as a fault. execute compares the result with that contact's last posted oid and, on
 * a change, calls generateEvent. generateEvent posts the previous oid with false and the new oid
 * with true plus a message formatter. Contacts are handled in order 1 to 4 inside one try. A
 * failure is logged and ends that call.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.contacts.ContactFault1;
import com.meldevo.m11.ds.environment.contacts.ContactFault2;
import com.meldevo.m11.ds.environment.contacts.ContactFault3;
import com.meldevo.m11.ds.environment.contacts.ContactFault4;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal4;

public class ContactFaultsRule implements IEventRule
{
   private static final String kContactFault1FlexEvent = "ContactFault1FlexEvent";
   private static final String kContactFault2FlexEvent = "ContactFault2FlexEvent";
   private static final String kContactFault3FlexEvent = "ContactFault3FlexEvent";
   private static final String kContactFault4FlexEvent = "ContactFault4FlexEvent";
   private static final String kContactNormal1FlexEvent = "ContactNormal1FlexEvent";
   private static final String kContactNormal2FlexEvent = "ContactNormal2FlexEvent";
   private static final String kContactNormal3FlexEvent = "ContactNormal3FlexEvent";
   private static final String kContactNormal4FlexEvent = "ContactNormal4FlexEvent";
   
   /**
    * Each of these four fields holds the flex event oid last posted for its contact, either
    * ContactNormalN or the flex-event ContactFaultN. execute compares against it with equals, so
    * events go out only when a contact changes state.
    */
   private ObjectId theLastEventContact1;
   private ObjectId theLastEventContact2;
   private ObjectId theLastEventContact3;
   private ObjectId theLastEventContact4;
   private IDataSource theDataSource;
   private FlexEventGenerator theFlexEventGenerator;
   
   public ContactFaultsRule(IDataSource aDataSource, FlexEventGenerator aFlexEventGenerator)
   {
      theDataSource = aDataSource;
      theFlexEventGenerator = aFlexEventGenerator;
      // Starting every contact at its normal oid means a contact that reads no fault on the first
      // call posts nothing. Only a fault causes the first posts: ContactNormalN with false, then
      // the fault event with true.
      theLastEventContact1 = ContactNormal1.kOid;
      theLastEventContact2 = ContactNormal2.kOid;
      theLastEventContact3 = ContactNormal3.kOid;
      theLastEventContact4 = ContactNormal4.kOid;
    }
    
    /**
     * A fault is reported only when the value is a Boolean true. A false, a null or a value of any
     * other type all count as no fault, so the contact is reported normal. Exceptions from the
     * data source are not caught here; they reach execute.
     */
    private boolean isContactFaultPresent(ObjectId aContact) throws CommunicationException, InvalidObjectIdException
    {
       boolean isContactPresent = false;
       Object data = theDataSource.get(aContact).getValue();
       if(data instanceof Boolean)
       {
          if(((Boolean)data).booleanValue())
          {
             isContactPresent = true;
          }
       }
       return isContactPresent;
    }

    /**
     * Callers pass the oid being left first and the oid being entered second. The new event
     * carries an EventMessageFormatter built from the message name, and the old one is posted with
     * false and no formatter.
     */
    private void generateEvent(ObjectId theLastContactEvent, ObjectId theNewContactEvent, String newFlexEventMsg)
    {
       theFlexEventGenerator.postEvent(new Event(theLastContactEvent, false));
       theFlexEventGenerator.postEvent(new Event(theNewContactEvent, true, new EventMessageFormatter(newFlexEventMsg)));
    }

    public void execute()
    {
       ObjectId theContactEvent = null;
       String eventMsg = null;
       
       // All four contacts share this one try. If reading contact 2 throws, contact 1's change has
       // already been posted and recorded, and contacts 3 and 4 are not examined until the next
       // execute.
       try
       {
          // check the faults
          if (isContactFaultPresent(ContactFault1.kOid))
          {
             // The fully qualified name is needed because the simple name ContactFault1 is already
             // imported as the contacts data point read above. This is the flex event oid that has
             // the same simple name.
             theContactEvent = com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1.kOid;
             if(!theLastEventContact1.equals(theContactEvent))
             {
                eventMsg = kContactFault1FlexEvent;
                generateEvent(theLastEventContact1, theContactEvent, eventMsg);
                // Recording the new oid after posting makes the next identical reading fail the
                // equals test. For example, two consecutive fault readings on contact 1 post one
                // pair of events, not two.
                theLastEventContact1 = theContactEvent;
             }
          }
          else
          {
             theContactEvent = ContactNormal1.kOid;
             if(!theLastEventContact1.equals(theContactEvent))
             {
                eventMsg = kContactNormal1FlexEvent;
                generateEvent(theLastEventContact1, theContactEvent, eventMsg);
                theLastEventContact1 = theContactEvent;
             }
          }
          if (isContactFaultPresent(ContactFault2.kOid))
          {
             theContactEvent = com.meldevo.m11.ds.events.flexEvents.environment.ContactFault2.kOid;
             if(!theLastEventContact2.equals(theContactEvent))
             {
                eventMsg = kContactFault2FlexEvent;
                generateEvent(theLastEventContact2, theContactEvent, eventMsg);
                theLastEventContact2 = theContactEvent;
             }
          }
          else
          {
             theContactEvent = ContactNormal2.kOid;
             if(!theLastEventContact2.equals(theContactEvent))
             {
                eventMsg = kContactNormal2FlexEvent;
                generateEvent(theLastEventContact2, theContactEvent, eventMsg);
                theLastEventContact2 = theContactEvent;
             }
          }
          if (isContactFaultPresent(ContactFault3.kOid))
          {
             theContactEvent = com.meldevo.m11.ds.events.flexEvents.environment.ContactFault3.kOid;
             if(!theLastEventContact3.equals(theContactEvent))
             {
                eventMsg = kContactFault3FlexEvent;
                generateEvent(theLastEventContact3, theContactEvent, eventMsg);
                theLastEventContact3 = theContactEvent;
             }
          }
          else
          {
             theContactEvent = ContactNormal3.kOid;
             if(!theLastEventContact3.equals(theContactEvent))
             {
                eventMsg = kContactNormal3FlexEvent;
                generateEvent(theLastEventContact3, theContactEvent, eventMsg);
                theLastEventContact3 = theContactEvent;
             }
          }
          if (isContactFaultPresent(ContactFault4.kOid))
          {
             theContactEvent = com.meldevo.m11.ds.events.flexEvents.environment.ContactFault4.kOid;
             if(!theLastEventContact4.equals(theContactEvent))
             {
                eventMsg = kContactFault4FlexEvent;
                generateEvent(theLastEventContact4, theContactEvent, eventMsg);
                theLastEventContact4 = theContactEvent;
             }
          }
          else
          {
             theContactEvent = ContactNormal4.kOid;
             if(!theLastEventContact4.equals(theContactEvent))
             {
                eventMsg = kContactNormal4FlexEvent;
                generateEvent(theLastEventContact4, theContactEvent, eventMsg);
                theLastEventContact4 = theContactEvent;
             }
          }
       }
       catch(Exception e)
       {
          // Failures are only logged. The failing contact's last-event field is untouched, so it
          // is evaluated again on the next call.
          DEBUG.Log("StdPowerSource", "[execute] " + e.toString());
       }
    }
}
