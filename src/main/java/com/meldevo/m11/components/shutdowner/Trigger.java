package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.pcns.ServiceManager;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class responds to the event messages and submits a shutdown trigger
 * task for triggering events, or a cancellation task when the event is resolved.
 */
public class Trigger implements IEventConsumer {
    /** Logging using log4j. */
    private static final Logger logger = LogManager.getLogger(Trigger.class);

    /**
     * The two resolved-event ids are always consumed, even when no trigger is configured, so a
     * resolution still reaches this consumer.
     */
    private static final ObjectId kMultipleCriticalEventResolvedOid = MultipleEvent.MultipleCriticalEventResolved.getObjectId();
    private static final ObjectId kCriticalEventResolvedOid = MultipleEvent.CriticalEventResolved.getObjectId();


    /**
     * Receives every trigger and cancellation task this class submits; shared with each task, not
     * owned here.
     */
    private ITriggerConsumer theTriggerConsumer;
    /**
     * Each binding pairs an event object id with an Integer delay passed to ShutdownTrigger; at
     * most one binding per object id, kept by delete_trigger before each add.
     */
    private Vector<VariableBinding> theTriggers = null;
    private IEventProducer theEventProducer = null;

    private ShutdownState theState = null;

    /**
     * Instantiates a new trigger.
     *
     * @param theTriggerConsumer the the trigger consumer
     * @param theState the shutdown state
     */
    public Trigger(ITriggerConsumer theTriggerConsumer, ShutdownState theState) {
        this.theTriggerConsumer = theTriggerConsumer;
        this.theTriggers = new Vector<VariableBinding>();
        this.theState = theState;
    }

    /**
     * Register event producer.
     *
     * @param theEventProducer the event producer
     */
    @Override
	public void registerEventProducer(IEventProducer theEventProducer) throws RegistrationException {
		logger.info("registerEventProducer");
		this.theEventProducer = theEventProducer;
		// Registration reads getConsumedEvents, so the set of consumed ids is fixed at this
		// moment; later trigger changes re-register to refresh it.
		this.theEventProducer.registerEventConsumer(this);
	}
    
    @Override
    public void unRegisterEventProducer(IEventProducer producer) throws RegistrationException {
    	// Unregisters from the producer stored at registration, not the one passed in.
    	theEventProducer.unRegisterEventConsumer(this);
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.event.IEventConsumer#getConsumedEvents()
     */
    @Override
	public Enumeration<ObjectId> getConsumedEvents() {
    	// Rebuilt on each call so the result mirrors the trigger list at the time the producer
    	// asks.
    	Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
        Enumeration<VariableBinding> elements = theTriggers.elements();
        while ( elements.hasMoreElements() ) {
            consumedEvents.addElement( elements.nextElement().getObjectId() );
        }
        consumedEvents.addElement(kMultipleCriticalEventResolvedOid);
        consumedEvents.addElement(kCriticalEventResolvedOid);

        return consumedEvents.elements();
    }    // End getConsumedEvents()


    /**
     * When a triggering event happens, creates a thread, or cancels a thread.
     *
     * @param event the event
     */
    @Override
	public void update(Event event) {
        logger.info("Update event:" + event.getObjectId());

        //if power is resolved cancel all the sleepers
        if ( isCancelEvent(event) == true ) {
            logger.info("Cancel:" + event.getObjectId());

            // Cancellation runs on the thread service, so update returns without waiting for
            // pending triggers to be stopped.
            ShutdownTriggerCancelled theShutdownTriggerCancelled = new ShutdownTriggerCancelled(theTriggerConsumer,
            																					theState,
            																					event);

            ServiceManager.getInstance().getThreadService().submit(theShutdownTriggerCancelled);

        } //if it is a triggering event create a sleeper to watch the loss of power.
        else if ( isTriggerEvent(event) == true ) {
            logger.info("trigger:" + event.getObjectId());

            int trigger_time  = 0;
            try {
                // Throws if the trigger was removed between the isTriggerEvent check and this
                // lookup; the event is then only logged and no task is submitted.
                trigger_time = get_trigger_delay_time( event.getObjectId() );
                ShutdownTrigger theShutdownTrigger = new ShutdownTrigger(theTriggerConsumer,
                															theState,
                															event,
                															trigger_time);

                ServiceManager.getInstance().getThreadService().submit(theShutdownTrigger);


            } catch ( InvalidObjectIdException e ) {
            	logger.error(e);
            }
        }

        return;
    }    // End update()


    /**
     * Gets the triggers.
     *
     * @return the triggers
     */
    public Vector<VariableBinding> getTriggers() {
        return this.theTriggers;
    }    // End getTriggers()


    /**
     * Adds the trigger.
     *
     * @param theTrigger the the trigger
     */
    public void addTrigger(VariableBinding theTrigger) {
        try {
            logger.info("Adding Trigger:" + theTrigger.getObjectId());

            //if this exists, remove it and add it.
            delete_trigger(theTrigger);

            // Unregister, change, re-register, so the producer picks up the new id from
            // getConsumedEvents; without it the new trigger would never fire.
            if ( theEventProducer != null ) {
                //remove this listerner.
                theEventProducer.unRegisterEventConsumer(this);
                //add it.
                theTriggers.addElement(theTrigger);
                //listen to the power component again.
                theEventProducer.registerEventConsumer(this);
            } else {
                //this wont get any events but will keep track of the variable bindings.
                theTriggers.addElement(theTrigger);
            }
        } catch ( RegistrationException e ) {
        	logger.error(e);
        }
    }    // End addTrigger()


    /**
     * Removes the trigger.
     *
     * @param theTrigger the the trigger
     */
    public void removeTrigger(VariableBinding theTrigger) {
        try {
            //remove myself as a consumer.
            if ( theEventProducer != null ) {
                // Same unregister and re-register order as addTrigger, so the producer stops
                // delivering the removed id.
                theEventProducer.unRegisterEventConsumer(this);
            }

            delete_trigger(theTrigger);

            //re-register myself as a consumer for the next batch.
            if ( theEventProducer != null ) {
                theEventProducer.registerEventConsumer(this);
            }
        } catch ( RegistrationException e ) {
        	logger.error(e);
        }
    }    // End removeTrigger()


    /**
     * Gets the trigger delay time of the trigger with the given oid.
     *
     * @param oid the oid
     * @return the delay time
     * @throws InvalidObjectIdException if no trigger with the oid is found
     */
    private int get_trigger_delay_time(ObjectId oid) throws InvalidObjectIdException {
        int new_time = 0;
        boolean found = false;

        Enumeration<VariableBinding> elements = theTriggers.elements();
        while ( elements.hasMoreElements() && found == false ) {
            VariableBinding theVariableBinding = elements.nextElement();
            if ( theVariableBinding.getObjectId().equals(oid) == true ) {
                found = true;
                // The binding value must be an Integer; any other type throws ClassCastException
                // out of update.
                new_time = ((Integer) theVariableBinding.getValue()).intValue();
            }
        }    // End while not found

        if ( found == false ) {
        	logger.warn("get_trigger_delay_time throw InvalidObjectIdException");
            throw new InvalidObjectIdException();
        }

        return new_time;
    }    // End get_trigger_delay_time()


    /**
    * Is the event a cancellation of the current triggers?
    *
    * @param event the event
    *
    * @return true, if checks if is cancel event
    */
    private boolean isCancelEvent(Event event) {
        boolean isCancel = false;

        // Only inactive events for a configured trigger id cancel; the two resolved-event ids
        // match here only if they are also in the trigger list.
        if ( event.isActive() == false ) {
            Enumeration<VariableBinding> elements = theTriggers.elements();

            ObjectId eventOid = event.getObjectId();

            while ( elements.hasMoreElements() ) {
                if ( eventOid.equals(elements.nextElement().getObjectId()) == true ) {
                    isCancel = true;
                }
            }
        }

        return isCancel;
    }    // End isCancelEvent()


    /**
     * Is the event a triggering event in the current triggers list?
     *
     * @param event the event
     *
     * @return true, if checks if is trigger event
     */
    private boolean isTriggerEvent(Event event) {
        boolean isTrigger = false;

        if ( event.isActive() == true ) {
            Enumeration<VariableBinding> elements = theTriggers.elements();

            ObjectId eventOid = event.getObjectId();

            while ( elements.hasMoreElements() ) {
                if ( eventOid.equals(elements.nextElement().getObjectId()) == true ) {
                    isTrigger = true;
                }
            }
        }

        return isTrigger;
    }    // End isTriggerEvent()


    /**
     * Delete an existing trigger.
     *
     * @param var the variable binding.
     */
    private void delete_trigger(VariableBinding var) {
        //remove every trigger with the same oid, restarting the scan after each removal.
        boolean bFound = false;

        int size = theTriggers.size();
        // Resetting i to -1 restarts the scan at index 0 after a removal, so no element is skipped
        // by the shifted indices and every duplicate id is removed.
        for ( int i = 0; i <= size - 1 && bFound == false; i++ ) {
            VariableBinding vb = theTriggers.elementAt(i);
            if ( var.getObjectId().equals(vb.getObjectId()) == true ) {
                theTriggers.removeElementAt(i);
                i = -1;
                size = theTriggers.size();
            }
        }
    }    // End delete_trigger()

    public void stop() {
		try {
			// Throws NullPointerException, caught below, when no producer was ever registered.
			theEventProducer.unRegisterEventConsumer(this);
		} catch (Exception e) {
			logger.error(e);
		}
	}

}    // End class Trigger
