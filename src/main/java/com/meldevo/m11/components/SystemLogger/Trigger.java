package com.meldevo.m11.components.SystemLogger;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The Trigger class is implemented as an Event consumer
 * to test events for deciding to process the event.
 */
public class Trigger implements IEventConsumer
{

    //*********************
    // Static Stuff
    //*********************

	/**
     * The class name.
     */
    private static final String kComponentName = "Trigger Class";

    //********************
    // Private Stuff
    //********************

    /**
     * Vector which contains the triggers.
     */
    private Vector theTriggers = null;

    /**
     * IEventProducer object.
     */
    private IEventProducer theEventProducer = null;

    /**
     * Interface for processing event.
     */
    private ITriggerConsumer theTriggerConsumer;
   
   //**********************************
   // Constructors
   //**********************************
   
   public Trigger()
   {
        theTriggers = new Vector();
   }

   public Trigger( ITriggerConsumer aTriggerConsumer )
   {
      theTriggerConsumer = aTriggerConsumer;
      theTriggers = new Vector();
   }

   // ******************************
   // Public Methods, No Interfaces
   // ******************************
   
	/**
     * Adds a trigger to the vector, replacing any trigger with the
     * same object id.
     * @param aVarBind is the variable binding.
     */
    public void addTrigger( VariableBinding aVarBind )
    {
		try          // replace any existing trigger
		{
	    	// Removing first keeps at most one binding per object id.
	    	delete_trigger( aVarBind );
	    	if( theEventProducer != null )
	    	{
				// The consumer is unregistered while the list changes and then registered again,
				// presumably so the producer re-reads getConsumedEvents.
				theEventProducer.unRegisterEventConsumer( this );
				theTriggers.addElement( aVarBind );
				theEventProducer.registerEventConsumer( this );
	    	}
	    	else
	    	{
				theTriggers.addElement( aVarBind );
	    	}
		}
		catch( RegistrationException e )
		{
	    	new ParameterDebugModel( aVarBind );
	    	DEBUG.Log(kComponentName, 
	    	    	  "addTrigger (aVarBind), model");
		}
    }
   
    /**
     * Deletes a trigger from the vector.
     * @param aVarBind is the variable binding.
     */
    private void delete_trigger( VariableBinding aVarBind )
    {
        VariableBinding temp=null;

		int count = theTriggers.size();
		int stopped = 0;

		for( int x=0; x<= count - 1 && stopped==0; x++ )
		{
	    	temp = (VariableBinding) theTriggers.elementAt( x );
	    	if( aVarBind.getObjectId().equals( temp.getObjectId() ) )
	    	{
				theTriggers.removeElementAt( x );
				// Resetting to -1 restarts the scan from index 0 after the loop increment, so
				// every binding with the same id is removed, not just the first.
				x = -1;
				count = theTriggers.size();
	    	}
		}
    }
    
    /**
     * Retrieves the consumed events.
     * @return the consumed events.
     */
    public Enumeration getConsumedEvents()
    {
		Vector events = new Vector();
		VariableBinding vbind;
		Enumeration EnumThis;
		EnumThis =  theTriggers.elements();
		while ( EnumThis.hasMoreElements() )
		{
			vbind = (VariableBinding) EnumThis.nextElement();
			// Only ids are returned, built into a fresh Vector, so changing the result leaves the
			// triggers untouched.
			events.addElement( vbind.getObjectId() );
		}
		return ( events.elements() );
    }

    /**
     * Retrieves the triggers.
     * @return the triggers
     */
    public Vector getTriggers()
    {
    	// Returns the live Vector; changes made through it alter the triggers directly.
    	return theTriggers;
    }
   
    /**
     * Retrieves the delay time.
     * @param an_Object_ID is the object id.
     * @return the delay time.
     * @throws InvalidObjectIdException if an error occurs.
     */
    private int get_trigger_delay_time( ObjectId an_Object_ID)
	throws InvalidObjectIdException
    {
		int retvalue = 0;
		VariableBinding vbind = null;

		Enumeration EnumThis;
		EnumThis =  theTriggers.elements();
		boolean found = false;

		// The first binding with the id wins; addTrigger keeps ids unique, but getTriggers lets
		// callers add duplicates.
		while( EnumThis.hasMoreElements() && !found )
		{
			vbind = (VariableBinding) EnumThis.nextElement();
			if( vbind.getObjectId().equals( an_Object_ID) ) 
			{
				// The value must be an Integer, or a ClassCastException escapes to the caller.
				retvalue = ((Integer)vbind.getValue()).intValue();
				found = true;
			}
		}
		if ( !found ) 
		{
			new ParameterDebugModel( an_Object_ID );
			DEBUG.Log(kComponentName, 
				"get_trigger_delay_time (anObjectId), model");
			throw new InvalidObjectIdException();
		}
		return retvalue;
    }
    
	/**
     * Computes if the event is an inactive event matching a trigger.
     * @param anEvent is the event.
     * @return true if the event is inactive and matches a trigger; otherwise it returns false.
     */
   private boolean isCancelEvent(Event anEvent)
   {
		boolean returnBool = false;
		ObjectId temp = null;
		if ( !anEvent.isActive() )
		{
			Enumeration EnumThis = theTriggers.elements();
			temp = anEvent.getObjectId();
			while( EnumThis.hasMoreElements() )
			{
				VariableBinding vbind = (VariableBinding) EnumThis.nextElement();
				if( temp.equals( vbind.getObjectId() ) ) returnBool = true;
			}
		}
		return returnBool;
   }

	/**
     * Computes if the event is an active event matching a trigger.
     * @param anEvent is the event.
     * @return true if the event is active and matches a trigger; otherwise it returns false.
     */
   private boolean isTriggerEvent(Event anEvent)
   {
		boolean returnBool = false;
		ObjectId temp = null;
		if ( anEvent.isActive() )
		{
			Enumeration EnumThis = theTriggers.elements();
			temp = anEvent.getObjectId();
			while( EnumThis.hasMoreElements() )
			{
				VariableBinding vbind = (VariableBinding) EnumThis.nextElement();
				if( temp.equals( vbind.getObjectId() ) ) returnBool = true;
			}
		}
		return returnBool;
   }
	
	// ******************************
	// IEventConsumer
	// ******************************
    
    /**
     * Registers an event producer for event notification.
     * @param anEventProducer is the event producer.
     * @throws RegistrationException if the callback could not be registered.
     */
    public void registerEventProducer( IEventProducer anEventProducer )
	throws RegistrationException
    {
		theEventProducer = anEventProducer;
		theEventProducer.registerEventConsumer( this );
    }

	/**
     * Removes a specific trigger.
     * @param aVarBind is the variable binding.
     */
    public void removeTrigger(VariableBinding aVarBind)
    {
		try                    // remove it if it exists
		{
	    	// Without a registered producer the trigger is simply deleted.
	    	if( theEventProducer != null )
	    	{
	    		theEventProducer.unRegisterEventConsumer( this );
	    		delete_trigger( aVarBind );
	    		theEventProducer.registerEventConsumer( this );
	    	}
	    	else
	    	{
	    		delete_trigger( aVarBind );
	    	}
		}
		catch(RegistrationException e){}
		new ParameterDebugModel( aVarBind );
		DEBUG.Log(kComponentName, 
			"removeTrigger (aVarBind), model");
    }
   
     /**
      * Set the consumer.
      * @param aTriggerConsumer is trigger consumer.
      */
     public void setConsumer(ITriggerConsumer aTriggerConsumer)
     {
 		theTriggerConsumer = aTriggerConsumer;
     }
     /**
      * Stops the consumer event.
      */
     public void stop()
      {
          try
          {
                   theEventProducer.unRegisterEventConsumer(this);
          }
          catch( Exception e )
          {
                      DEBUG.Log( kComponentName, 
			"stop could not unregister with event producer");
          }
     }

	/**
     * Unregisters an event producer from the event consumer.
     * @param anEventProducer is the event produce. 
     * @throws RegistrationException if the callback could not be unregistered.
     */
    public void unRegisterEventProducer (IEventProducer anEventProducer)
	 throws RegistrationException
    {
		// Unregisters from the stored producer, not the argument given.
		theEventProducer.unRegisterEventConsumer( this );
    }

	/** 
     * Updates the event consumer with the new data.
     * @param anEvent is the event object.
     */
    public void update(Event anEvent)
    {
		// First check cancel
		if( isCancelEvent( anEvent ) )
		{
			// Cancel is tested first, so an inactive event matching a trigger is never treated as
			// a trigger.
			theTriggerConsumer.triggerCanceled( anEvent );
		}
		else    if( isTriggerEvent( anEvent ) )
		{
			int time=0;
			ObjectId id=null;
			try
			{
				id = anEvent.getObjectId();
				// The delay is found by the same id match that isTriggerEvent just passed, so the
				// not-found path happens only if the list changes between the two scans.
				time = get_trigger_delay_time( id );
				theTriggerConsumer.triggerOccurred( anEvent, time );
			}
			catch(InvalidObjectIdException e)
			{
				DEBUG.Log(kComponentName, "update: bad trigger (object_id,delay_time)", new ParameterDebugModel( id, new Integer( time ) ));
			}
		}
    }

}
