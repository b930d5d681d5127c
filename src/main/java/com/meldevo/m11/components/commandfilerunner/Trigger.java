package com.meldevo.m11.components.commandfilerunner;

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
 * Keeps the trigger bindings (object id to delay) and turns matching producer events into trigger
 * or cancel calls.
 */
public class Trigger implements IEventConsumer {
	private static final Logger          logger 			         = LogManager.getLogger(Trigger.class);
	private Vector<VariableBinding>      theTriggers               = null;
	private IEventProducer               theEventProducer          = null;
	private ITriggerConsumer             theTriggerConsumer;

	/**
	 * Constructor
	 * @param aTriggerConsumer
	 */
	public Trigger (final ITriggerConsumer aTriggerConsumer) {
		theTriggerConsumer = aTriggerConsumer;
		theTriggers = new Vector<VariableBinding>();
	}

	/**
	 * Another constructor
	 */
	public Trigger() {
		theTriggers = new Vector<VariableBinding>();
	}

	/**
	 * Method for the controller to be set as consumer
	 * @param aController
	 */
	public void setConsumer(final ITriggerConsumer aController) {
		theTriggerConsumer = aController;
	}

	/**
	 * Method that registers an event producer
	 * @param anEventProducer The event producer that will be registered
	 */
	public void registerEventProducer(final IEventProducer anEventProducer) throws RegistrationException {
		theEventProducer = anEventProducer;
		// Only the most recently registered producer is remembered, and later calls use it.
		theEventProducer.registerEventConsumer(this);
	}// registerEventProducer

	/**
	 * Method that unregisters an event producer
	 * @param anEventProducer The event producer that will be unregistered
	 */
	public void unRegisterEventProducer(final IEventProducer anEventProducer) throws RegistrationException {
		// Unregisters from the stored producer, not from the argument.
		theEventProducer.unRegisterEventConsumer(this);
	}//unRegisterEventProducer

	/**
	 * Method returns a list of the consumed events that this class holds
	 *
	 * @return Enumerator of the consumed events
	 */
	public Enumeration<ObjectId> getConsumedEvents() {
		final Vector<ObjectId>          _triggerNameList = new Vector<ObjectId>();
		final Enumeration<VariableBinding> _list = theTriggers.elements();

		while(_list.hasMoreElements()) {
			final VariableBinding _triggerClone = _list.nextElement();
			_triggerNameList.addElement(_triggerClone.getObjectId());
		}
		return _triggerNameList.elements();
	}//getConsumedEvents

	/**
	 * Method that notifies the consumer when a trigger event has been set or cancelled
	 * @param anEvent trigger that has been activated or unactivated
	 */
	public void update(final Event anEvent) {
		// Inactive matching events cancel and active ones trigger. Events that match no binding
		// are ignored.
		if (isCancelEvent (anEvent)) {
			logger.debug("cancel event" + anEvent.getObjectId());
			theTriggerConsumer.triggerCanceled(anEvent);
		} else if (isTriggerEvent (anEvent)) {
			logger.debug("set event" + anEvent.getObjectId());
			int delay_time = 0;
			VariableBinding triggerVb = null;
			try {
				// Throws when no binding matches, e.g. if it was removed concurrently. The trigger
				// is then skipped.
				delay_time = get_trigger_delay_time (anEvent.getObjectId());
				theTriggerConsumer.triggerOccurred(anEvent, delay_time);
			} catch (final InvalidObjectIdException e) {
				logger.trace("update: bad trigger (object_id,delay_time)", e);
			}
		}
	}

	/**
	 * Method that returns list of triggers
	 * @return triggers
	 */
	public Vector<VariableBinding> getTriggers() {
		return theTriggers;
	}

	/**
	 * Method that adds trigger (stored as variable binding)
	 * @param aVarBind variable binding to add
	 */
	public void addTrigger (final VariableBinding aVarBind) {
		// Any existing binding with the same id is dropped first, so ids stay unique.
		// Unregistering around the change keeps the producer's consumed-event list in step.
		try {
			delete_trigger (aVarBind);
			if (theEventProducer != null) {
				theEventProducer.unRegisterEventConsumer (this);
				theTriggers.addElement (aVarBind);
				theEventProducer.registerEventConsumer(this);
			} else {
				theTriggers.addElement (aVarBind);
			}
		} catch (final RegistrationException e) {
			logger.trace("addTrigger (aVarBind), model", e);
		}
	}  // addTrigger

	/**
	 * Removes trigger
	 *
	 * @param aVarBind variable binding to remove
	 */
	public void removeTrigger (final VariableBinding aVarBind) {
		try {
			// Same unregister/change/register order as addTrigger, so the producer rereads
			// getConsumedEvents.
			if (theEventProducer != null)  theEventProducer.unRegisterEventConsumer(this);
			delete_trigger (aVarBind);
			if (theEventProducer != null)  theEventProducer.registerEventConsumer    (this);
		} catch (final RegistrationException e) {
			logger.trace("removeTrigger (aVarBind), model", e);
		}
	} // removeTrigger

	/**
	 * Method that removes all triggers
	 */
	public void removeAllTriggers() {
		try {
			if (theEventProducer != null)  theEventProducer.unRegisterEventConsumer(this);
			theTriggers.clear();
			if (theEventProducer != null)  theEventProducer.registerEventConsumer    (this);
		} catch (final RegistrationException e) {
			logger.trace("removeAllTriggers (aVarBind), model", e);
		}
	}

	/**
	 * Method that unregisters from the event producer
	 */
	public void stop() {
		try {
			// Throws NullPointerException, caught below, if no producer was ever registered.
			theEventProducer.unRegisterEventConsumer(this);
		} catch (final Exception e) {
			logger.trace("stop could not unregister with event producer", e);
		}
	}

	/**
	 * Method that finds and returns the delay time of trigger by it's object id
	 * @param aTriggerId trigger to find delay time
	 * @return value of the delay time
	 */
	private int get_trigger_delay_time (final ObjectId aTriggerId) throws InvalidObjectIdException {
		int delay_time = 0;

		final Enumeration<VariableBinding> enom = theTriggers.elements();
		boolean found   = false;

		while (enom.hasMoreElements() && (! found) ) {
			final VariableBinding test = enom.nextElement();
			if (test.getObjectId().equals(aTriggerId)) {
				// The binding value must be an Integer delay. Any other type throws
				// ClassCastException.
				delay_time = ((Integer)test.getValue()).intValue();
				found      = true;
			}
		}

		if (! found) throw new InvalidObjectIdException();

		return delay_time;
	}

	/**
	 * Checks if a trigger is to be cancelled
	 * @param anEvent
	 * @return true is it the event is a cancel event, false otherwise
	 */
	private boolean isCancelEvent (final Event anEvent) {
		boolean _cancelEvent = false;
		if ((! anEvent.isActive() ) ) {
			final Enumeration<VariableBinding> _trigger = theTriggers.elements();
			final ObjectId _activatedEvent = anEvent.getObjectId();
			while (_trigger.hasMoreElements() ) {
				final VariableBinding _vb = _trigger.nextElement();
				if (_activatedEvent.equals(_vb.getObjectId())) _cancelEvent = true;
			}
		}
		return _cancelEvent;
	}

	/**
	 * Checks if an event is a trigger
	 * @param anEvent the event to check
	 * @return true if it is an event, false otherwise
	 */
	private boolean isTriggerEvent (final Event anEvent) {
		boolean _isTrigger = false;
		if (anEvent.isActive() ) {

			final Enumeration<VariableBinding> _trigger = theTriggers.elements();
			final ObjectId _activatedEvent = anEvent.getObjectId();
			while (_trigger.hasMoreElements() ) {
				final VariableBinding _vb = _trigger.nextElement();
				if (_activatedEvent.equals(_vb.getObjectId())) _isTrigger = true;
			}
		}
		return _isTrigger;
	}


	/**
	 * Deletes any triggers in the trigger list with the object id of the given variable binding
	 * @param aVarBind variable binding
	 */
	private void delete_trigger (final VariableBinding aVarBind) {
		// Scans for the first binding with the same object id and removes it. Setting i to -1
		// restarts the scan after a removal, but matched is never set, so every duplicate is
		// removed.
		int i = 0;
		int vector_size = theTriggers.size();
		boolean matched = false;

		while (i <= (vector_size-1) && ! matched) {
			final VariableBinding test_vb = theTriggers.elementAt(i);
			if (aVarBind.getObjectId().equals(test_vb.getObjectId()) ) {
				theTriggers.removeElementAt(i);
				i       = -1;
				vector_size = theTriggers.size();
			}
			i++;
		}
	} // delete_trigger

}
