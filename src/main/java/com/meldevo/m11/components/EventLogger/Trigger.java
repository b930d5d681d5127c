/*
 * Keeps a list of trigger bindings, each an OID paired with an Integer delay, and listens to an
 * event producer for events on those OIDs. addTrigger and removeTrigger edit the list and then
 * re-register with the producer, so it picks up the new list from getConsumedEvents. The producer
 * calls update. An active event whose OID has a binding becomes a triggerOccurred call with that
 * delay, and an inactive one becomes a triggerCanceled call. Triggers may be added before a
 * producer is registered, but setTriggerConsumer must run before the first matching event arrives,
 * because update calls the consumer directly.
 */
package com.meldevo.m11.components.EventLogger;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.eventlogger.ITriggerConsumer;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the registered triggers (OID bindings whose value is a delay) and turns matching events
 * into trigger or cancel calls on the consumer.
 */
public class Trigger implements IEventConsumer
{

   
   //---------------------------------------------------------------------
   //                       Attributes
   //---------------------------------------------------------------------
   
   private static final String kComponentName = "Trigger Class";
   /**
    * Holds VariableBinding objects. addTrigger removes any binding with the same OID before
    * adding, so a new delay replaces the old one instead of sitting beside it.
    */
   private Vector theTriggers 						= null;
   /**
    * Stays null until registerEventProducer runs. While it is null, addTrigger and removeTrigger
    * only edit the list.
    */
   private IEventProducer theEventProducer			= null;
   /**
    * Gets both the trigger calls and the cancel calls. update does not check it for null.
    */
   private ITriggerConsumer theTriggerConsumer;
   private boolean theLoggingEnabled = true;
   
   //---------------------------------------------------------------------
   //                      Class Creation
   //---------------------------------------------------------------------
   
   public Trigger ()
   {
		
	   theTriggers = new Vector();
	   
   }

   //---------------------------------------------------------------------
   //                       Interface IEventConsumer
   //---------------------------------------------------------------------
   
   public void update(Event theEvent)
   {
	   
	   // Stays 0 if the lookup throws, so in that case the debug model below reports a delay of 0.
	   int theDelayTime = 0;
	   ObjectId theObjectId = null;
	   
	   // While logging is disabled, every event is dropped, both triggers and cancels, but the
	   // bindings and the producer registration stay in place.
	   if (!theLoggingEnabled)
	   {
		  return;
	   }
	   // Only one of the two checks can be true, because one needs an inactive event and the other
	   // an active one. An event whose OID has no binding matches neither and is ignored.
	   if (this.isCancelEvent(theEvent))
	   {
		  theTriggerConsumer.triggerCanceled(theEvent);
	   }
	   else
	   {
		   if (this.isTriggerEvent(theEvent))
		   {
	        try
	        {
			   theObjectId = theEvent.getObjectId();
			   // Looks up the delay again in the list, starting from the first binding.
			   theDelayTime =	this.get_trigger_delay_time(theObjectId);
               if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "****************************************");
               if (M11Debug.Development) M11Debug.log (M11Debug.kSeverityDevelopment, "Received Trigger event ");
               if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theObjectId.toString()); 
               if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, "****************************************");
			   theTriggerConsumer.triggerOccurred(theEvent, theDelayTime);
	        }
			catch (InvalidObjectIdException e)
			{
				// Reached only when the OID lookup fails. The event is then dropped after the
				// debug output and the consumer is not called.
				ParameterDebugModel theModel = new ParameterDebugModel(theObjectId, new Integer(theDelayTime));
		   		if (M11Debug.Development) M11Debug.log (M11Debug.kSeverityDevelopment, kComponentName, "update: bad trigger (object_id,delay_time)");
		   		if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
			}
		   }		   
	   }   
   }
   
   //*************************************************************************************
   //                             Public methods
   //*************************************************************************************
   
   public void addTrigger(VariableBinding aVariableBinding)
   {
	   try
	   {
		   // Runs before the add so that re-adding an OID replaces its delay. For example, adding
		   // (X, 5) and then (X, 9) leaves only (X, 9).
		   delete_trigger(aVariableBinding);
		   if (theEventProducer != null)
		   {
		       // Unregisters before changing the list and registers again afterwards, so the
		       // producer reads the updated OID list on registration.
		       theEventProducer.unRegisterEventConsumer(this);
			   theTriggers.addElement(aVariableBinding);
			   theEventProducer.registerEventConsumer(this);
		   }else {
			   // Event producer not set up yet.  OK to add trigger to a vector.
			   theTriggers.addElement(aVariableBinding);
		   }
	   }
	   catch (RegistrationException e)
	   {
	       ParameterDebugModel theModel = new ParameterDebugModel(aVariableBinding);
      	   if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, "addTrigger (aVarBind), model");
      	   if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
	   }
   }
	   
   public void setLoggingEnabled(boolean isEnabled)
   {
	   // Only read by update, so it has no effect on adding or removing triggers.
	   theLoggingEnabled = isEnabled;
   }

   public void setTriggerConsumer(ITriggerConsumer aTriggerConsumer)
   {
      theTriggerConsumer = aTriggerConsumer;
   }
	   
  //*************************************************************************************
  //                             Private methods
  //*************************************************************************************
	   
   private void delete_trigger (VariableBinding aVariableBinding)
   {	   
	   VariableBinding aVarBind  = null;
	   int theSize = theTriggers.size();
	   boolean found = false;
	   ObjectId bindingID = null;
	   ObjectId triggerID = null;
	   int ii=0;
	    
	   // On a removal the scan restarts from the first element.
	   for (ii = 0;( (ii<=(theSize -1)) && (found == false )); ii++)
	    {
            // Compares by OID only, so a binding is removed whatever its delay value.
            aVarBind = (VariableBinding)theTriggers.elementAt(ii);
            bindingID = aVariableBinding.getObjectId();
            triggerID = aVarBind.getObjectId();
            
            if (bindingID.equals(triggerID))
            {
               theTriggers.removeElementAt(ii);
               // Setting -1 lets the loop's ii++ bring the scan back to 0. For example, removing A
               // from [A, B, A] leaves [B, A], and the next scan leaves [B]. found is never set,
               // so every binding with that OID is removed.
               ii = -1;
               theSize = theTriggers.size();
    	   }
	    }
   }
   	   
   /**
    * Lists the OIDs this consumer wants; producers read it when the consumer registers, which is
    * why changes go through a re-registration.
    */
   public Enumeration getConsumedEvents ()
   {  
  	   // Builds a new vector, so the enumeration that is returned does not change when theTriggers
  	   // is edited later.
  	   Vector theConsumedVector = new Vector();
  	   Enumeration theEnumeration;
  	   VariableBinding theVarBinding;

  	   theEnumeration = theTriggers.elements();
  	   while (theEnumeration.hasMoreElements() == true)
  	   {   	   
  		   theVarBinding = (VariableBinding)theEnumeration.nextElement();
  		   theConsumedVector.addElement(theVarBinding.getObjectId());
  	   }
   	return (theConsumedVector.elements());
   }
 	   
   /**
    * Exposes the internal vector itself; it is also what gets persisted.
    */
   public Vector getTriggers()
   {
	   return theTriggers;
   }
   	   
   /**
    * Uses the first matching binding. Its value must be an Integer. For an unknown OID it throws,
    * and update then skips the event.
    */
   private int get_trigger_delay_time(ObjectId anObjectId)
   throws InvalidObjectIdException
   { 	   
	   int theDelayTime = 0;
	   Enumeration anEnumeration;
	   VariableBinding theVarBinding;
	   ObjectId theObjectId;
	   boolean theFound = false;
	   
	   anEnumeration = theTriggers.elements();

	   while( (anEnumeration.hasMoreElements() == true)  &&  (theFound==false) )
	   {
		   theVarBinding = (VariableBinding)anEnumeration.nextElement();
		   theObjectId = theVarBinding.getObjectId();
		   if ( theObjectId.equals(anObjectId) )
		   {
			   // The value must be an Integer. Any other type throws ClassCastException, which
			   // update does not catch.
			   theDelayTime = ((Integer)(theVarBinding.getValue())).intValue();
			   theFound = true;
		   }		   
	   }
   
	if (theFound == false)
   		{
	       ParameterDebugModel theModel = new ParameterDebugModel(anObjectId);
	       if (M11Debug.Development) M11Debug.log (M11Debug.kSeverityDevelopment, kComponentName, "get_trigger_delay_time (anObjectId), model");
       	   if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
   			throw (new InvalidObjectIdException());	
   		}  
	
	return 	theDelayTime;
   }  
   	   
   /**
    * Scans the whole list even after a match; a match only matters for inactive events.
    */
   private boolean isCancelEvent(Event aEvent)
   {
   	   boolean theResult = false;
   	   // Cancels are matched only for inactive events. An active event on the same OID goes to
   	   // isTriggerEvent instead.
   	   if (aEvent.isActive() == false)
   	   {
   		   Enumeration anEnumeration = theTriggers.elements();
   		   VariableBinding theVarBind;
   		   ObjectId theEventId = aEvent.getObjectId();
   		   while (anEnumeration.hasMoreElements())
   		   {
   			   theVarBind=(VariableBinding) (anEnumeration.nextElement());
   			   if (theEventId.equals(theVarBind.getObjectId())==true)
   			   {
   				theResult = true;
   			   }
   		   }
   	   }
   	   return theResult;
   }
   
   private boolean isTriggerEvent(Event aEvent)
   {
   	
   	   boolean theResult = false;
   	   
   	   // The same OID scan as isCancelEvent, but for active events.
   	   if (aEvent.isActive() == true)
   	   {
   		   Enumeration  anEnumeration = theTriggers.elements();
   		   VariableBinding theVarBind;
   		   
   		   ObjectId theEventId = aEvent.getObjectId();
   		   
   		   while (anEnumeration.hasMoreElements())
   		   {
   			   theVarBind=(VariableBinding) (anEnumeration.nextElement());
   			   if (theEventId.equals(theVarBind.getObjectId()) == true)
   			   {
   				theResult = true;
   			   }
   		   }
   	   }
   	
   	   return theResult;
   }
   
   public void registerEventProducer(IEventProducer eventProducer)
      throws RegistrationException
   {
      theEventProducer= eventProducer;
      // Any triggers added before this call are already in the list, so the producer sees all of
      // them when this consumer registers.
      theEventProducer.registerEventConsumer(this);
   }  
   	   

   	   
   /**
    * Assumes a producer is attached; without one, the NullPointerException is caught and the
    * trigger stays in place, unlike addTrigger.
    */
   public void removeTrigger(VariableBinding aVariableBinding)
   {
	   try 
	   {
		 // Without a registered producer the trigger is simply deleted.
		 if (theEventProducer != null) theEventProducer.unRegisterEventConsumer(this);
	 	 delete_trigger(aVariableBinding);
	     if (theEventProducer != null) theEventProducer.registerEventConsumer(this);
	   }
	   catch (RegistrationException e)
	   {
          ParameterDebugModel theModel = new ParameterDebugModel(aVariableBinding);
          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, "removeTrigger (aVarBind), model");
          if (M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, theModel, " ");
	   }
   }
   	   
   /**
    * Any failure, including having no producer, is logged and ignored, so stopping never throws.
    */
   public void stop()
   {
	   try
	   {
	       theEventProducer.unRegisterEventConsumer(this);
	   }
	   catch (Exception e)
	   {
 		  if (M11Debug.Development) M11Debug.log (M11Debug.kSeverityDevelopment, kComponentName, "stop could not unregister with event producer");
	   }
   }
    
   /**
    * Leaves the stored producer set, so later add and remove calls still re-register with it.
    */
   public void unRegisterEventProducer(IEventProducer eventProducer)
   throws RegistrationException
   {
	 if (theEventProducer != null)
     {
	   theEventProducer.unRegisterEventConsumer(this);
     }
     else
     {
	  throw (new RegistrationException("Event Producer not found"));
     }
 }  
}
