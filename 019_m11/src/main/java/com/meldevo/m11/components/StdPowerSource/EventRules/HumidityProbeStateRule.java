/*
 * Tracks two humidity probes and posts flex events when a probe moves between in range and out of
 * range. For each probe, isHumidityProbeOutOfRange combines a high-violation and a low-violation
 * Boolean data point into one out-of-range answer. execute compares that answer with the probe's
 * last posted oid and, on a change, calls generateEvent. generateEvent posts the old oid with
 * false and the new oid with true plus a message formatter. Probe 1 is handled before probe 2
 * inside one try, and any failure is logged.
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
import com.meldevo.m11.ds.environment.humidity.HiHumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.HiHumidityViolationProbe2;
import com.meldevo.m11.ds.environment.humidity.LowHumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.LowHumidityViolationProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;

public class HumidityProbeStateRule implements IEventRule
{ 
   private static final String kHumidityInRangeProbe1FlexEvent    = "HumidityInRangeProbe1FlexEvent";
   private static final String kHumidityOutOfRangeProbe1FlexEvent = "HumidityOutOfRangeProbe1FlexEvent";
   private static final String kHumidityInRangeProbe2FlexEvent    = "HumidityInRangeProbe2FlexEvent";
   private static final String kHumidityOutOfRangeProbe2FlexEvent = "HumidityOutOfRangeProbe2FlexEvent";
   private IDataSource theDataSource;
   private FlexEventGenerator theFlexEventGenerator;
   /**
    * These fields hold the oid last posted for each probe, either HumidityInRangeProbeN or
    * HumidityOutOfRangeProbeN. They are compared with equals on every call.
    */
   private ObjectId theLastEventProbe1;
   private ObjectId theLastEventProbe2;
   
   public HumidityProbeStateRule(IDataSource aDataSource, FlexEventGenerator aFlexEventGenerator)
   {
      theDataSource                                    = aDataSource;
      theFlexEventGenerator                            = aFlexEventGenerator;
      // Starting both probes as in range means nothing is posted at startup unless a probe first
      // reads out of range.
      theLastEventProbe1                               = HumidityInRangeProbe1.kOid;
      theLastEventProbe2                               = HumidityInRangeProbe2.kOid;      
    }
    
   /**
    * The high point is read first. If it is a Boolean true, the method returns at once and the low
    * point is not read at all. Otherwise the low point decides. A false, a null or a non-Boolean
    * value on both points means in range. Exceptions from either read are not caught here; they
    * reach execute.
    */
   private boolean isHumidityProbeOutOfRange(ObjectId aHiOfRangeViolation, ObjectId aLowOfRangeViolation) throws CommunicationException, InvalidObjectIdException
   {	
      boolean isHumidityOfRange = false;
      Object data = theDataSource.get(aHiOfRangeViolation).getValue();
      if(data instanceof Boolean)
      {
         if(((Boolean)data).booleanValue())
         {
            isHumidityOfRange = true;
         }
      }
	  if (isHumidityOfRange)
	  {
		  return(isHumidityOfRange);
	  }
	  else
	  {
	      data = theDataSource.get(aLowOfRangeViolation).getValue(); 
	      if(data instanceof Boolean)
	      {
	         if(((Boolean)data).booleanValue())
	         {
	            isHumidityOfRange = true;
	         }
	      }		  
	  }
	  return(isHumidityOfRange);
   }
    
   /**
    * The first argument is the oid being left and is posted with false. The second is posted with
    * true and an EventMessageFormatter built from the event name.
    */
   private void generateEvent(ObjectId aLastEvent, ObjectId aNewEvent, String aNewEventName)
   { 
      theFlexEventGenerator.postEvent(new Event(aLastEvent, false));
      theFlexEventGenerator.postEvent(new Event(aNewEvent, true, new EventMessageFormatter(aNewEventName)));
   }

    public void execute()
    {
       ObjectId theEventThatCouldOccur = null;
       String   theEventNameThatCouldOccur = null;

	   // Local copies of the four violation data-point oids, paired per probe as high and low when
	   // passed to isHumidityProbeOutOfRange.
	   ObjectId aHiHumidityProbe1OfRangeViolation = HiHumidityViolationProbe1.kOid;
       ObjectId aLowHumidityProbe1OfRangeViolation = LowHumidityViolationProbe1.kOid;
       ObjectId aHiHumidityProbe2OfRangeViolation = HiHumidityViolationProbe2.kOid;
	   ObjectId aLowHumidityProbe2OfRangeViolation = LowHumidityViolationProbe2.kOid;
       
       // Both probes share this try. An exception while reading probe 1 skips probe 2 for this
       // call, and probe 1's state field is left unchanged.
       try
       {
		   //check probe 1 state
          if (isHumidityProbeOutOfRange(aHiHumidityProbe1OfRangeViolation, aLowHumidityProbe1OfRangeViolation))
          {
             theEventThatCouldOccur = HumidityOutOfRangeProbe1.kOid;
             // Example: probe 1 was last in range and its low point now reads true. InRangeProbe1
             // is posted false, OutOfRangeProbe1 is posted true, and the field becomes
             // OutOfRangeProbe1.
             if(!theLastEventProbe1.equals(theEventThatCouldOccur))
             {               
                theEventNameThatCouldOccur = kHumidityOutOfRangeProbe1FlexEvent;

                generateEvent(theLastEventProbe1, theEventThatCouldOccur, theEventNameThatCouldOccur);
                theLastEventProbe1 = theEventThatCouldOccur;				
             }
          }
          else
          {
             theEventThatCouldOccur = HumidityInRangeProbe1.kOid;
             if(!theLastEventProbe1.equals(theEventThatCouldOccur))
             { 
                theEventNameThatCouldOccur = kHumidityInRangeProbe1FlexEvent;

                generateEvent(theLastEventProbe1, theEventThatCouldOccur, theEventNameThatCouldOccur);
                theLastEventProbe1 = theEventThatCouldOccur;				
             }
          }
          //check probe 2 state
          if (isHumidityProbeOutOfRange(aHiHumidityProbe2OfRangeViolation, aLowHumidityProbe2OfRangeViolation))
          {
             theEventThatCouldOccur = HumidityOutOfRangeProbe2.kOid;
             if(!theLastEventProbe2.equals(theEventThatCouldOccur))
             { 
                theEventNameThatCouldOccur = kHumidityOutOfRangeProbe2FlexEvent;

                generateEvent(theLastEventProbe2, theEventThatCouldOccur, theEventNameThatCouldOccur);
                theLastEventProbe2 = theEventThatCouldOccur;				
             }
          }
          else
          {
             theEventThatCouldOccur = HumidityInRangeProbe2.kOid;
             if(!theLastEventProbe2.equals(theEventThatCouldOccur))
             { 
                theEventNameThatCouldOccur = kHumidityInRangeProbe2FlexEvent;

                generateEvent(theLastEventProbe2, theEventThatCouldOccur, theEventNameThatCouldOccur);
                theLastEventProbe2 = theEventThatCouldOccur;				
             }
          }
       }
       catch (Exception e)
       {
          // Failures are only logged, so the affected probes are evaluated again on the next call.
          DEBUG.Log("StdPowerSource", "[execute] " + e.toString());
       }
    }
}
