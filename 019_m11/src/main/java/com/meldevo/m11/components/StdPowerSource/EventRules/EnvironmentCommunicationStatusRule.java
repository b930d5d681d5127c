/*
 * Maps an integer environment communication status to one of three flex events and posts an event
 * only when the mapped event changes. Status 1 selects no-communication-since-reboot, 2 selects
 * established and 3 selects lost. The last posted oid is the only state kept between calls. A
 * CommunicationException while reading moves the state to lost only when the last event was
 * established. Any other exception is logged and changes nothing.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentNoCommunicationSinceLastReboot;

public class EnvironmentCommunicationStatusRule implements IEventRule
{
   private static final String kCommLostMessage                   = "EnvironmentCommunicationLostFlexEvent";
   private static final String kCommEstablishedMessage            = "EnvironmentCommunicationEstablishedFlexEvent";
   private static final String kNoCommSinceLastRebootMessage      = "EnvironmentNoCommunicationSinceLastRebootFlexEvent";
   
   protected IDataSource theDataSource;
   protected FlexEventGenerator theFlexEventGenerator;
   /**
    * Stays null until a status of 1, 2 or 3 has been posted. While it is null, the first post is
    * made without a preceding false post.
    */
   private ObjectId theLastEvent;
   
   public EnvironmentCommunicationStatusRule(IDataSource aDataSource, FlexEventGenerator aFlexEventGenerator)
   {
      theDataSource = aDataSource;
      theFlexEventGenerator = aFlexEventGenerator;
      theLastEvent = null;
   }

   public void execute()
   {
      ObjectId thisEvent = null;
      String thisMsg = null;

      ObjectId theNoCommunicationSinceLastRebootFlexEvent = EnvironmentNoCommunicationSinceLastReboot.kOid;
      ObjectId theCommunicationEstablishedFlexEvent       = EnvironmentCommunicationEstablished.kOid;
      ObjectId theCommunicationLostFlexEvent              = EnvironmentCommunicationLost.kOid;

      try
      {
         // A value that is not an Integer skips the whole block, so nothing is posted and
         // theLastEvent keeps its value.
         Object value = theDataSource.get(EnvironmentCommunicationStatus.kOid).getValue();
         if(value instanceof Integer)
         {
            Integer commStatus = (Integer) value;

            // status 1: no communication since last reboot
            if(commStatus.intValue() == 1)
            { 
               thisEvent = theNoCommunicationSinceLastRebootFlexEvent;
               thisMsg = kNoCommSinceLastRebootMessage;
            }
            // status 2: communication established
            else if(commStatus.intValue() == 2)
            { 
               thisEvent = theCommunicationEstablishedFlexEvent;
               thisMsg = kCommEstablishedMessage;
            }
            // status 3: communication lost
            else if(commStatus.intValue() == 3)
            {
               thisEvent = theCommunicationLostFlexEvent;
               thisMsg = kCommLostMessage;
            }

            // Example: with theLastEvent set to Established and a status of 3 read, Established is
            // posted false, Lost is posted true and theLastEvent becomes Lost. Reading 3 again on
            // the next call posts nothing.
            if(theLastEvent == null || !theLastEvent.equals(thisEvent))
            {
               if(theLastEvent != null)
               {
                  theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
               }
               theFlexEventGenerator.postEvent(new Event(thisEvent, true, new EventMessageFormatter(thisMsg)));
               theLastEvent = thisEvent;
            }
         }
      }
      catch(CommunicationException e)
      {
         // A read failure switches to Lost only from Established. If theLastEvent is null,
         // NoCommunicationSinceLastReboot or already Lost, nothing is posted and the state is
         // kept.
         thisEvent = theCommunicationLostFlexEvent;
         thisMsg = kCommLostMessage;

         if (theLastEvent != null && theLastEvent.equals(theCommunicationEstablishedFlexEvent))
         {
            theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
            theFlexEventGenerator.postEvent(new Event(thisEvent, true, new EventMessageFormatter(thisMsg)));
            theLastEvent = thisEvent;
         }
      }
      catch(Exception e)
      {
         // Other exceptions are only logged, and theLastEvent is unchanged.
         DEBUG.Log("StdPowerSource", e.toString());
      }
   }
}
