/*
 * Turns the power source communication status into flex events. Established and lost are told
 * apart, and a lost state becomes a distinct on-battery event when the output state shows battery.
 * On each call execute reads the status and then the output state. It keeps the current and
 * previous output-state samples, the last main event and the companion lost message that
 * accompanied an on-battery event. A status of 2 means lost and 1 means established. A
 * CommunicationException leads to an on-battery event or a network-lost event. A non-Integer
 * status or any other exception leads to plain communication lost.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.output.OutputState;

public class CommunicationStatusRule implements IEventRule
{
   private static final String kCommLostMsg = "CommunicationLostFlexEvent";
   private static final String kCommLostWhileOnBattMsg = "CommunicationLostWhileOnBattFlexEvent";
   private static final String kCommEstablishedMsg = "CommunicationEstablishedFlexEvent";
   private static final String kNetCommLostMsg = "NetworkCommunicationLostFlexEvent";
   
   protected IDataSource theDataSource;
   protected FlexEventGenerator theFlexEventGenerator;
   /**
    * Null until the first post. While it is null, the first post goes out without a matching false
    * post.
    */
   private ObjectId theLastEvent;
   /**
    * Two successive output-state samples. An output state of 2 is taken as on battery, and the
    * default of 0 means not on battery until a read succeeds.
    */
   private int theOutputState                = 0;
   private int theLastOutputState            = 0;
   /**
    * Records which companion event was raised alongside the on-battery event, either the plain
    * lost message or the network lost message. It is set on every path that enters the on-battery
    * state before theLastEvent can equal that oid.
    */
   private String theLastCommLostMsg;
   
   public CommunicationStatusRule(IDataSource aDataSource, FlexEventGenerator aFlexEventGenerator)
   {
      theDataSource = aDataSource;
      theFlexEventGenerator = aFlexEventGenerator;
      theLastEvent = null;
   }

   public void execute()
   {
      ObjectId thisEvent = null;
      String thisMsg = null;
      
      try
      {
         Object value = theDataSource.get(CommunicationStatus.kOid).getValue();
         
         if(value instanceof Integer)
         {
            Integer commStatus = (Integer) value;
			
			// try to get the output state and determine whether
			// or not we should be reporting communication lost while
			// on battery events
	        GetResult result = theDataSource.get(OutputState.kOid);
	            // When the read reports an error, both samples keep their earlier values. The
	            // shift happens only on a successful read, so theLastOutputState is always the
	            // previous successful sample.
	            if (!result.hasError())
            {
               theLastOutputState = theOutputState;
               try
               {
                  theOutputState = ((Integer) result.getValue()).intValue();
               }
               catch (Exception e)
               {
                  M11Debug.log("CommStatusRule exception: " + e);
                  // An output-state value that cannot be cast to Integer counts as 0, which is not
                  // on battery.
                  theOutputState = 0;
               }
            }
   		
			// status 2: communication lost; output state 2: on battery
            if(commStatus.intValue() == 2)
            {
               // Either sample equal to 2 counts as on battery, so the first reading after leaving
               // battery still produces the on-battery event.
               if (theLastOutputState == 2 || theOutputState == 2)
               {
                  thisEvent = CommunicationLostWhileOnBattery.kOid;
                  thisMsg = kCommLostWhileOnBattMsg;
				  // fire regular comm lost if not already posted this event
				  if (theLastEvent == null || (thisEvent != null && !theLastEvent.equals(thisEvent)))
				  {
				     theLastCommLostMsg = kCommLostMsg;
				     theFlexEventGenerator.postEvent(new Event(CommunicationLost.kOid, true, new EventMessageFormatter(kCommLostMsg)));
				  }
               }
               else
               {
                  thisEvent = CommunicationLost.kOid;
                  thisMsg = kCommLostMsg;
               }
            }
            // status 1: communication established
            else if(commStatus.intValue() == 1)
            {
               thisEvent = CommunicationEstablished.kOid;
               thisMsg = kCommEstablishedMsg;
               // comm lost on battery also raised comm lost or network comm lost: clear them too
               if(theLastEvent != null && theLastEvent.equals(CommunicationLostWhileOnBattery.kOid))
               {
                  theFlexEventGenerator.postEvent(new Event(CommunicationLost.kOid, false));
                  theFlexEventGenerator.postEvent(new Event(NetCommunicationLost.kOid, false));
               }
            }

            // A status other than 1 or 2 leaves thisEvent null. Once theLastEvent is set, that
            // case therefore posts nothing.
            if(theLastEvent == null || (thisEvent != null && !theLastEvent.equals(thisEvent)))
            {
               if(theLastEvent != null)
               {
                  theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
               }
               theFlexEventGenerator.postEvent(new Event(thisEvent, true, new EventMessageFormatter(thisMsg)));
               theLastEvent = thisEvent;
            }
         }
         else  //commStatus is not an Integer
         {
            // A status value that is not an Integer is handled like a lost reading without the
            // battery check, so it always maps to CommunicationLost.
            thisEvent = CommunicationLost.kOid;
            thisMsg = kCommLostMsg;

            if(theLastEvent == null || !theLastEvent.equals(thisEvent))
            {
               theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
               theFlexEventGenerator.postEvent(new Event(thisEvent, true, new EventMessageFormatter(thisMsg)));
               theLastEvent = thisEvent;
            }
         }
      }
      catch(CommunicationException e)
      {
		 // if theOutputState is on battery or the last time the output status was on battery, use
		 // a different message
		 if (theLastOutputState == 2 || theOutputState == 2)
		 {
			 // The battery test uses samples from the last successful output-state read, because
			 // the exception may come before or during that read.
			 thisEvent = CommunicationLostWhileOnBattery.kOid;
			 thisMsg = kCommLostWhileOnBattMsg;
			 // fire network comm lost if not already posted
			 if (theLastEvent == null || (thisEvent != null && !theLastEvent.equals(thisEvent)))
			 {
			    theLastCommLostMsg = kNetCommLostMsg;
			    theFlexEventGenerator.postEvent(new Event(NetCommunicationLost.kOid, true, new EventMessageFormatter(kNetCommLostMsg)));
			 }
			 else if (thisEvent != null && theLastEvent.equals(thisEvent))
			 {
				// If the on-battery state was entered through a status-2 reading, the companion is
				// the plain lost message. A later read failure then adds NetCommunicationLost once
				// and records it, so further failures post nothing more.
				if ( !theLastCommLostMsg.equals(kNetCommLostMsg))
				{
					 theLastCommLostMsg = kNetCommLostMsg;
			         theFlexEventGenerator.postEvent(new Event(NetCommunicationLost.kOid, true, new EventMessageFormatter(kNetCommLostMsg)));
				}
			 }

		 }
		 else
		 {
           // When not on battery, a read failure maps to NetCommunicationLost, which is separate
           // from a status-2 lost reading.
           thisEvent = NetCommunicationLost.kOid;
           thisMsg = kNetCommLostMsg;
		 }

         if(theLastEvent == null || !theLastEvent.equals(thisEvent))
         {
            theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
            theFlexEventGenerator.postEvent(new Event(thisEvent, true, new EventMessageFormatter(thisMsg)));
            theLastEvent = thisEvent;
         }
      }
      catch(Exception e)
      {
         // any other error is reported as comm lost
         thisEvent = CommunicationLost.kOid;
         // Every other exception, such as a failure in a post, is handled like a lost reading and
         // maps to CommunicationLost.
         thisMsg = kCommLostMsg;

         if(theLastEvent == null || !theLastEvent.equals(thisEvent))
         {
            theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
            theFlexEventGenerator.postEvent(new Event(thisEvent, true, new EventMessageFormatter(thisMsg)));
            theLastEvent = thisEvent;
         }
      }
   }
}
