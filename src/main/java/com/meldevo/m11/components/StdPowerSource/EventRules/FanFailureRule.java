/*
 * Reads the power source fan status and posts a flex event only when it changes between failure
 * (status 2) and normal (status 1). The previously posted oid is kept between calls, and
 * exceptions are only logged.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanNormal;
import com.meldevo.m11.ds.powersource.operatingStatus.FanStatus;

public class FanFailureRule implements IEventRule
{ 
   private static final String kFanFailureMsg = "FanFailureFlexEvent";
   private static final String kFanNormalMsg = "FanNormalFlexEvent";

   protected IDataSource theDataSource;
   protected FlexEventGenerator theFlexEventGenerator;
   private ObjectId theLastEvent;  
   
   public FanFailureRule(IDataSource aDataSource, FlexEventGenerator aFlexEventGenerator)
   {
      theDataSource = aDataSource;
      theFlexEventGenerator = aFlexEventGenerator;
      // Starting at FanNormal means a normal fan at startup posts nothing. The first failure posts
      // FanNormal with false, then FanFailure with true.
      theLastEvent = FanNormal.kOid;
   }

   public void execute()
   {
	   try
	   {
	      Object value = theDataSource.get(FanStatus.kOid).getValue();
	      if(value instanceof Integer)
	      {
	         int fanStatus = ((Integer)value).intValue();
			 String theEventMsg = null;
			 ObjectId theEvent = null;
			 // status 2: fan failure, status 1: fan normal
			 if (fanStatus == 2)
			 {
				 theEvent = FanFailure.kOid;
				 theEventMsg = kFanFailureMsg;			 
			 } 
			 else if ( fanStatus == 1)
			 {
				 theEvent = FanNormal.kOid;
				 theEventMsg = kFanNormalMsg;			 
			 } 
			 // A status other than 1 or 2, or a non-Integer value, is ignored and theLastEvent is
			 // kept.
			 if (theEvent != null) 
			 { 
				 if (!(theLastEvent.equals(theEvent))) 
				 {
					 theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
					 theFlexEventGenerator.postEvent(new Event(theEvent, true, new EventMessageFormatter(theEventMsg)));
					 theLastEvent = theEvent;
				 }
			 }
	      }
	   }
	   catch (Exception e)
	   {
		   // A failed read leaves theLastEvent unchanged, so the fan is evaluated again on the
		   // next call.
		   DEBUG.Log("StdPowerSource", e.toString());	
	   }
		 
	}  
}
