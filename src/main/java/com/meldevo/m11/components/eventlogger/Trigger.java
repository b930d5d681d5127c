package com.meldevo.m11.components.eventlogger;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Consumes events from an event producer and forwards the events of interest
 * to the registered trigger consumers.
 */
public class Trigger implements IEventConsumer {

	/**
	 * Triggers hold at most one binding per object id. The binding's value is the delay, which
	 * must be an Integer.
	 */
	private static final Logger logger = LogManager.getLogger(Trigger.class);

	/* All of the events of interest, with their delay times. */
	private Vector<VariableBinding> theTriggers = null;

	/* This is the producer of variable binding object. */
	private IEventProducer theEventProducer = null;

	/**
	 * This is a HashSet, so consumers are notified in no set order and adding one twice has no
	 * effect.
	 */
	private Set<ITriggerConsumer> triggerConsumers;

	public Trigger() {

		theTriggers = new Vector<VariableBinding>();
		triggerConsumers = new HashSet<>();

	}

	public void addTriggerConsumer(@NonNull ITriggerConsumer aTriggerConsumer) {
		triggerConsumers.add(aTriggerConsumer);
	}

	public void removeTriggerConsumer(@NonNull ITriggerConsumer aTriggerConsumer) {
		triggerConsumers.remove(aTriggerConsumer);
	}

	/**
	 * This method registers an event producer.
	 * 
	 * @param aProducer The event producer being registered.
	 */
	@Override
	public void registerEventProducer(IEventProducer aProducer)
			throws RegistrationException {
		// A producer already stored is replaced without being unregistered.
		theEventProducer = aProducer;
		theEventProducer.registerEventConsumer(this);
	}

	public IEventProducer getEventProducer() {
		return this.theEventProducer;
	}

	/**
	 * Disassociates the current event producer from the trigger.
	 * 
	 * @param aProducer The event producer to be unregistered.
	 */
	@Override
	public void unRegisterEventProducer(IEventProducer aProducer)
			throws RegistrationException {
		// The stored producer is detached, whatever producer is passed in.
		if (theEventProducer != null) {
			theEventProducer.unRegisterEventConsumer(this);
			theEventProducer = null;
		} else {
			throw new RegistrationException("Event Producer not found");
		}
	}

	/**
	 * This is a list of all the objects ids that are of concern to the trigger.
	 * We want to be notified of any change in state or address with the object
	 * ids.
	 * 
	 * @return the object ids of all triggers
	 */
	@Override
	public Enumeration<ObjectId> getConsumedEvents() {
		Vector<ObjectId> aList = new Vector<ObjectId>();

		Enumeration<VariableBinding> iter = theTriggers.elements();

		while (iter.hasMoreElements()) {
			VariableBinding aVarBind = iter.nextElement();
			aList.addElement(aVarBind.getObjectId());
		}

		return aList.elements();
	}

	/**
	 * When ever an event occurs the trigger is notified. If a triggered event
	 * has occurred the consumers are notified with its delay time. If an event
	 * has been canceled the consumers are notified of the cancellation.
	 * 
	 * @param anEvent This is the event being notified to a consumer.
	 */
	@Override
	public void update(Event anEvent) {
		int alarmDelayTime = 0;
		ObjectId anObjectId = null;

		// Inactive events are treated as cancellations and active ones as triggers. In both cases
		// the object id must be in the list.
		if (isCancelEvent(anEvent)) {

			for (ITriggerConsumer triggerConsumer : triggerConsumers) {
				triggerConsumer.triggerCanceled(anEvent);
			}

		} else if (isTriggerEvent(anEvent)) {

			try {
				anObjectId = anEvent.getObjectId();

				// The delay comes from the binding value cast to Integer. A non-Integer value
				// throws ClassCastException, which this catch does not handle.
				alarmDelayTime = get_trigger_delay_time(anObjectId);

				logger.trace("Received Trigger event " + anObjectId.toString());

				for (ITriggerConsumer triggerConsumer : triggerConsumers) {
					triggerConsumer.triggerOccurred(anEvent, alarmDelayTime);
				}

			} catch (InvalidObjectIdException theEx) {
				logger.error("update: bad trigger (object_id,delay_time)",
						theEx);
			}
		}
	}

	public Vector<VariableBinding> getTriggers() {

		// This returns the live Vector, so changes made by the caller change the triggers
		// directly.
		return theTriggers;
	}

	/**
	 * This method adds a variable binding to the list of event of interest.
	 * Make sure that the variable binding has not already been added.
	 * 
	 * @param aVarBind A variable binding consisting of an event (object id) and
	 *            the delay (value)
	 */
	public void addTrigger(VariableBinding aVarBind) {
		// Earlier bindings for this object id are removed first. The newest delay wins and the
		// list never holds duplicates.
		delete_trigger(aVarBind);

		/*
		 * If an event producer is registered, re-register around the change so
		 * that it picks up the new list of triggers.
		 */
		if (theEventProducer != null) {
			try {
				// A failed unregister is only logged. The element is added and registration is
				// still attempted.
				theEventProducer.unRegisterEventConsumer(this);
			} catch (RegistrationException e) {
				logger.error("addTrigger unRegister failed.  This may not cause any issues. "
						+ e.getMessage(), e);

			}

			theTriggers.addElement(aVarBind);

			try {
				theEventProducer.registerEventConsumer(this);
			} catch (RegistrationException e) {
				logger.error("addTrigger register failed" + e.getMessage(), e);
			}
		} else {
			theTriggers.addElement(aVarBind);
		}
	}

	/**
	 * This method removes a variable binding from the list of events of
	 * interest.
	 * 
	 * @param aVarBind A variable binding consisting of an event (object id) and
	 *            the delay (value)
	 */
	public void removeTrigger(VariableBinding aVarBind) {
		try {
			if (theEventProducer != null) {
				theEventProducer.unRegisterEventConsumer(this);
				delete_trigger(aVarBind);
				theEventProducer.registerEventConsumer(this);
			} else {
				delete_trigger(aVarBind);
			}
		} catch (RegistrationException e) {
			logger.error("removeTrigger (aVarBind), model", e);
		} catch (NullPointerException e) {
			logger.error("Event Producer not found", e);
		}
	}

	/**
	 * This method retreives the alarm delay time associated with a trigger.
	 * Make sure that the event is in the list of events of interest. If the
	 * event is not found throw an exception.
	 * 
	 * @param anObjectId The ObjectId of an event
	 * @return The amount of time before the alarm will go off.
	 */
	private int get_trigger_delay_time(ObjectId anObjectId)
			throws InvalidObjectIdException {

		VariableBinding aVarBind = null;
		int aDelayTime = 0;
		boolean eventFound = false;

		Enumeration<VariableBinding> iter = theTriggers.elements();

		while (iter.hasMoreElements() && !eventFound) {
			aVarBind = iter.nextElement();
			if (aVarBind.getObjectId().equals(anObjectId)) {
				aDelayTime = ((Integer) aVarBind.getValue()).intValue();
				eventFound = true;
			}
		}
		if (eventFound == false) {
			throw new InvalidObjectIdException();
		}
		return aDelayTime;
	}

	/**
	 * Checks whether an inactive event is one of the triggers.
	 * 
	 * @param anEvent Event which has been canceled
	 * @return Event has been canceled.
	 */
	private boolean isCancelEvent(Event anEvent) {

		Enumeration<VariableBinding> theIter = null;
		VariableBinding theVarBind = null;
		boolean isInList = false;
		ObjectId theOid = null;

		if (anEvent.isActive() == false) {
			theIter = theTriggers.elements();
			theOid = anEvent.getObjectId();

			while (theIter.hasMoreElements()) {
				theVarBind = theIter.nextElement();
				if (theOid.equals(theVarBind.getObjectId())) {
					isInList = true;
				}
			}
		}
		return isInList;
	}

	/**
	 * Checks whether an active event is one of the triggers.
	 * 
	 * @param anEvent The Event which has occurred.
	 * @return True of the event has occurred. Otherwise, false
	 */
	private boolean isTriggerEvent(Event anEvent) {

		Enumeration<VariableBinding> theIter = null;
		VariableBinding theVarBind = null;
		boolean isInList = false;
		ObjectId theOid = null;

		if (anEvent.isActive() == true) {
			theIter = theTriggers.elements();
			theOid = anEvent.getObjectId();

			while (theIter.hasMoreElements()) {
				theVarBind = theIter.nextElement();
				if (theOid.equals(theVarBind.getObjectId())) {
					isInList = true;
				}
			}
		}
		return isInList;
	}

	/**
	 * This method will stop the Trigger from listening to the event producer.
	 */
	public void stop() {
		try {
			// Without a registered producer this throws NullPointerException, which is caught and
			// logged.
			theEventProducer.unRegisterEventConsumer(this);
		} catch (Exception e) {
			logger.error("stop could not unregister with event producer", e);

		}
	}

	/**
	 * This method will remove a variable binding
	 * 
	 * @param aVarBind A variable binding consisting of an event (object id) and
	 *            the delay (value)
	 */
	private void delete_trigger(VariableBinding aVarBind) {
		VariableBinding aVarBind1 = null;
		int length = 0;
		int anIndex = 0;
		boolean endLoop = false;

		length = theTriggers.size();

		while (anIndex <= length - 1 && !endLoop) {
			aVarBind1 = theTriggers.elementAt(anIndex);

			if (aVarBind.getObjectId().equals(aVarBind1.getObjectId())) {
				// restart the scan after a removal
				theTriggers.removeElementAt(anIndex);
				// Set to -1 so the increment below restarts the scan at 0 after the removal shifts
				// the elements.
				anIndex = -1;
				length = theTriggers.size();
			}
			anIndex++;
		}
	}

}
