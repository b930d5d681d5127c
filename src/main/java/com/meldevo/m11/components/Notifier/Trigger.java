package com.meldevo.m11.components.Notifier;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds VariableBinding triggers keyed by ObjectId, with the binding's value used as an Integer
 * delay, and turns events from a producer into triggerOccurred or triggerCanceled calls on the
 * consumer.
 */
public class Trigger implements IEventConsumer 
{
	private final static Logger LOGGER = LogManager.getLogger(Trigger.class);

	private final static String kComponentName = "Trigger Class";
	private Vector					theTriggers = null;
	private IEventProducer	theEventProducer = null;
	private ITriggerConsumer theTriggerConsumer;
	
	public Trigger(ITriggerConsumer triggerConsumer) 
	{			
		theTriggerConsumer = triggerConsumer;
		theTriggers = new Vector();
	}

	public Trigger() 
	{			
		theTriggers = new Vector();
	}
	
	public void setConsumer(ITriggerConsumer triggerConsumer) 
	{			
		theTriggerConsumer = triggerConsumer;
	}

	/*
	 * Description
	 *
	 * This method registers the consumer with the provider.
	 *
	 */
	public void registerEventProducer(IEventProducer aProducer) throws RegistrationException 
	{
		theEventProducer = aProducer;
		theEventProducer.registerEventConsumer(this);
	}

	/*
	 * Description
	 *
	 * This method unregisters the consumer with the provider.
	 *
	 */
	public void unRegisterEventProducer(IEventProducer aProducer) throws RegistrationException 
	{
		// The argument is not used; this always unregisters from the producer stored by
		// registerEventProducer, and it fails if none was stored.
		theEventProducer.unRegisterEventConsumer(this);
	}
	
	/*
	 * Description
	 *
	 * Returns an enumeration of the ObjectIds of all registered triggers,
	 * i.e. the events this consumer is interested in.
	 *
	 * Return Value
	 *
	 * See Description.
	 *
	 */
	public Enumeration getConsumedEvents() 
	{
		// Builds a fresh Vector each call, so callers enumerate a snapshot of the ObjectIds rather
		// than the live trigger list.
		Vector eventsToConsume = new Vector();
		
		Enumeration items = theTriggers.elements();
		// Extract the ObjectIds from the list of object bindings
		while(items.hasMoreElements())
		{
			eventsToConsume.addElement(((VariableBinding)items.nextElement()).getObjectId());
		}
		
		return eventsToConsume.elements(); 
	}

	/*
	 * Description
	 *
	 * Called by an IEventProducer implementation when an IEventConsumer is registered
	 * with it. Allows a IEventProducer to notify an IEventConsumer that an event
	 * has occurred.
	 *
	 * Parameters
	 *
	 * anEvent
	 * A reference to an Event object.
	 *
	 */
	public void update(Event anEvent) 
	{
		ObjectId lObjectId = null;
		int lDelayTime=0;
	
		// Cancel and trigger checks are mutually exclusive: an inactive event for a known ObjectId
		// cancels, an active one triggers. Events whose ObjectId is not a registered trigger are
		// ignored.
		if (isCancelEvent(anEvent)) 
		{
			theTriggerConsumer.triggerCanceled(anEvent);
		}
		else 
		{
			if (isTriggerEvent(anEvent)) 
			{
				try 
				{
					lObjectId = anEvent.getObjectId();
					lDelayTime=get_trigger_delay_time(lObjectId);
					// If we got here, we have a triggered event with a valid delay time, act on it
					theTriggerConsumer.triggerOccurred(anEvent, lDelayTime);
				}
				catch (InvalidObjectIdException iof ) 
				{
					// Reached when no binding matches the event's ObjectId, for example when the
					// trigger was removed between the isTriggerEvent check and the lookup.
					LOGGER.debug("update: bad trigger (object_id,delay_time): {}, {}", lObjectId, lDelayTime);
				}
			}
		}
	}
	
	public Vector getTriggers()
	{
		return(theTriggers);
	}

	public void addTrigger(VariableBinding aVarBind) 
	{
		try 
		{
			// It might already be there, so delete all entries for this Object_Id
			delete_trigger(aVarBind);

				// If we're already registered, then unregister, add the new entry, then
				// reregister again, otherwise just add the entry.
				  
			if (theEventProducer != null) 
			{   
				theEventProducer.unRegisterEventConsumer(this);
				theTriggers.addElement(aVarBind);
				theEventProducer.registerEventConsumer(this);
			} 
			else 
			{
				theTriggers.addElement(aVarBind);
			}
		}
		catch (RegistrationException registration_exception) 
		{
			LOGGER.debug("addTrigger (aVarBind): {}", aVarBind);
		}
	}

	public void removeTrigger(VariableBinding aVarBind) 
	{
		// If a producer is registered, unregister, delete the entry, then reregister again,
		// otherwise just delete the entry.
		try 
		{
			// There should be only one instance of a trigger
			if (theEventProducer != null) 
			{
				theEventProducer.unRegisterEventConsumer(this);
				delete_trigger(aVarBind);
				theEventProducer.registerEventConsumer(this);
			}
			else 
			{
				delete_trigger(aVarBind);
			}
		}
		catch (RegistrationException registration_exception) 
		{ // hmm...  couldn't remove something, so ... we won't worry about it
		}
		LOGGER.debug("removeTrigger (aVarBind): {}", aVarBind);
	}
	
	public void stop()
	{
		try 
		{
			// Catches every Exception, including the NullPointerException thrown when no producer
			// was ever registered.
			theEventProducer.unRegisterEventConsumer(this);
		}
		catch (Exception e)
		{
			LOGGER.debug("stop could not unregister with event producer");
		}
	}
	
///////////////////////////////////////////////////////////////////////////////////////
	
	private int get_trigger_delay_time(ObjectId anObjectId) throws InvalidObjectIdException 
	{
		int lDelayTime=0;
		boolean lGotIt=false;
		
		Enumeration items = theTriggers.elements();
		// Stops at the first match. Because addTrigger removes earlier entries first, at most one
		// binding per ObjectId is expected.
		while(items.hasMoreElements() && !lGotIt) 
		{
			VariableBinding instance = (VariableBinding)items.nextElement();
			if (instance.getObjectId().equals(anObjectId)) 
			{
				// The binding's value must be an Integer; any other type throws ClassCastException
				// here, and update does not catch it.
				lDelayTime = ((Integer)instance.getValue()).intValue();
				lGotIt=true;
			}
		}
		
		if(lGotIt==false)
		{
			LOGGER.debug("get_trigger_delay_time (anObjectId): {}", anObjectId);
			throw new InvalidObjectIdException();
		}
		
		return lDelayTime;
	}
	
	private boolean isCancelEvent(Event anEvent) 
	{
		boolean lFound=false;
	
		if (!anEvent.isActive()) 
		{
			Enumeration items = theTriggers.elements();
			ObjectId inputId = anEvent.getObjectId();
			
			// Find the object in the Event and see if it is one of the triggers
			while(items.hasMoreElements()) 
			{
				VariableBinding instance = (VariableBinding)items.nextElement();
				if (inputId.equals(instance.getObjectId())) 
				{
					lFound=true;
				}
			}
		}
		
		return(lFound);
	}
	
	private boolean isTriggerEvent(Event anEvent) 
	{
		boolean lFound=false;
	
		if (anEvent.isActive()) 
		{
			Enumeration items = theTriggers.elements();
			ObjectId inputId = anEvent.getObjectId();
			
			// Find the object in the Event and see if it is one of the triggers
			while (items.hasMoreElements()) 
			{
				VariableBinding instance = (VariableBinding)items.nextElement();
				if (inputId.equals(instance.getObjectId())) 
				{
					lFound=true;
				}
			}
		}
			
		return(lFound);
	}
	
	/**
	 * Removes every entry whose ObjectId matches, not just the first. After a removal the index is
	 * reset to -1 so the loop restarts at 0 with a recomputed upper bound, which keeps duplicates
	 * from being skipped after the Vector shifts.
	 */
	private void delete_trigger(VariableBinding aVarBind) 
	{
		int index;
		int lMaxIndex;
		boolean lDeleted = false;
	
		index = 0;
		lMaxIndex = theTriggers.size()-1;
		while( index <= lMaxIndex && !lDeleted ) 
		{
			VariableBinding current_trigger = (VariableBinding)theTriggers.elementAt(index);
			
			if (aVarBind.getObjectId().equals(current_trigger.getObjectId())) 
			{
				theTriggers.removeElementAt(index);
				index=-1;
				lMaxIndex= theTriggers.size()-1;  // recalculate the max index after trigger removed
			}
			index++;
		}
	}

}
