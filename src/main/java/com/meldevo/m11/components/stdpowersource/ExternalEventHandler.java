/*
 * Receives events as an event consumer and gives each active one to at most one registered
 * handler: the first one, in registration order, whose trigger object id equals the event's object
 * id. Handlers added through addEventHandler also decide what getConsumedEvents reports, namely
 * one trigger id per non-null handler. Inactive events are logged and dropped. Event producers
 * registered here are only kept in a vector.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event consumer that passes each active event to the first registered event handler whose trigger matches it.
 *
 */
public class ExternalEventHandler implements IEventConsumer {

    private static final Logger logger = LogManager.getLogger(ExternalEventHandler.class);

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // Local attributes
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /*
     * Collection containing the list of event producers
     */
    private Vector<IEventProducer> theEventProducers = null;

    /*
     * Vector of registered event handlers
     */
    private Vector<IEventHandler> theEventHandlers = null;

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Add FlexRule Event Handler
     *
     * @param anEventHandler handler to register
     *
     */
    public void addEventHandler(IEventHandler anEventHandler) {

        // No null or duplicate check is made here; a null handler is stored but skipped by the
        // null checks in executeEventHandler and getConsumedEvents.
        this.theEventHandlers.addElement(anEventHandler);
    }

    /**
     * Default Constructor
     *
     */
    public ExternalEventHandler() {

        super();

        // Both vectors are created here and never reassigned, so theEventHandlers is non-null
        // whenever the other methods run.
        this.theEventProducers = new Vector<IEventProducer>();
        this.theEventHandlers = new Vector<IEventHandler>();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // Non-public Methods
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    private void executeEventHandler(Event event) {

        logger.trace(" executeShutdownEventHandler:" + event.getObjectId());

        if (theEventHandlers != null) {
            Enumeration handlers = this.theEventHandlers.elements();

            // Set on the first match so that the loop stops there; with handlers A and B both
            // triggered by X and added in that order, an event X runs only A.
            boolean hasBeenHandled = false;

            while (handlers.hasMoreElements() && hasBeenHandled == false) {

                IEventHandler nextHandler = (IEventHandler) handlers.nextElement();

                if (nextHandler != null) {

                    // The handler's trigger id is the receiver of equals, so each handler must
                    // return a non-null trigger id.
                    if (nextHandler.getTriggerObjectId().equals(event.getObjectId())) {
                        logger.trace("executing:" + nextHandler.getClass() + "becasue:" + event.getObjectId());
                        // The handler runs on the thread that called update, so a slow handler
                        // holds up whoever posted the event.
                        nextHandler.execute(event);
                        hasBeenHandled = true;
                    }
                }
            }
        }

        logger.trace(" DONE executeShutdownEventHandler:" + event.getObjectId());

    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // IEventConsumer Implementation
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void registerEventProducer(IEventProducer eventProducer) {

        if (eventProducer != null) {

            this.theEventProducers.addElement(eventProducer);
        }
    }

    @Override
    public void unRegisterEventProducer(IEventProducer eventProducer) {

        if (eventProducer != null) {

            this.theEventProducers.removeElement(eventProducer);
        }
    }

    @Override
    public Enumeration<ObjectId> getConsumedEvents() {

        // A new vector is filled on each call, so handlers added later do not change an
        // enumeration already returned; two handlers with the same trigger add that id twice.
        Vector<ObjectId> results = new Vector<ObjectId>();

        if (theEventHandlers != null) {
            for (Enumeration<IEventHandler> handlers = this.theEventHandlers.elements(); handlers.hasMoreElements();) {

                IEventHandler nextHandler = handlers.nextElement();

                if (nextHandler != null) {
                    results.addElement(nextHandler.getTriggerObjectId());
                }
            }
        }

        return results.elements();
    }

    @Override
    public void update(Event anEvent) {
        // A null event is ignored without logging.
        if (anEvent != null) {
            logger.info("StdPowerSource Received Event: " + anEvent.toString() + " Active=" + anEvent.isActive());
            // Only active events reach a handler; a cancel, meaning isActive false, is only
            // logged.
            if (anEvent.isActive()) {
                executeEventHandler(anEvent);
            } else {
                logger.info("Do not handle Cancel events");
            }
        }
    }
}
