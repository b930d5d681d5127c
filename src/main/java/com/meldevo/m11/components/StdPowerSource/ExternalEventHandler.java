/*
 * Receives events from producers and dispatches each one to a registered handler whose trigger
 * object id matches the event's object id. Handlers are kept in registration order, and
 * getConsumedEvents advertises their trigger ids as the events this consumer takes; update then
 * finds and runs the first matching handler. Registered producers are only stored and removed.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.shutdown.TurnOffUpsStarting;

import java.util.Enumeration;
import java.util.Vector;

public class ExternalEventHandler implements IEventConsumer
{
    //
    // Members
    //
    private Vector         theEventProducers;
    /**
     * Searched in insertion order; when two handlers share a trigger id only the earlier one ever
     * runs.
     */
    private Vector         theEventHandlers;


    //
    // Constructors
    //
    public ExternalEventHandler()
    {
        theEventProducers = new Vector();
        theEventHandlers  = new Vector();
    }


    //
    // Public Methods
    //
    public void addEventHandler(IEventHandler theHandler)
    {
        theEventHandlers.addElement(theHandler);
    }


    //
    // Private Methods
    //
    private void executeEventHandler(ObjectId theObjectId)
    {
        if (theEventHandlers != null)
        {
            Enumeration Iter = theEventHandlers.elements();
            boolean     Done = false;

            while (Iter.hasMoreElements() && Done == false)
            {
                IEventHandler Handler = (IEventHandler)Iter.nextElement();

                // Ids are compared with ObjectId.equals, and the loop stops after the first
                // execute, so one event triggers at most one handler.
                if (Handler != null && Handler.getTriggerObjectId().equals(theObjectId))
                {
                    Handler.execute();
                    Done = true;
                }
            }
        }
    }


    //
    // IEventConsumer Implementation
    //
    public void registerEventProducer(IEventProducer theProducer)
    {
        if (theProducer != null)
            theEventProducers.addElement(theProducer);
    }

    public void unRegisterEventProducer(IEventProducer theProducer)
    {
        if (theProducer != null)
            theEventProducers.removeElement(theProducer);
    }

    public Enumeration getConsumedEvents()
    {
        Vector Events = new Vector();

        if (theEventHandlers != null)
        {
            Enumeration Iter = theEventHandlers.elements();
            while (Iter.hasMoreElements())
            {
                IEventHandler Handler = (IEventHandler)Iter.nextElement();

                if (Handler != null)
                {
                    // A trigger id shared by several handlers is added once per handler, and null
                    // handlers are skipped.
                    Events.addElement(Handler.getTriggerObjectId());
                }
            }
        }

        return(Events.elements());
    }

    public void update(Event theEvent)
    {
      DEBUG.Trace("StdPowerSource Received Event: " + theEvent);

      if (theEvent != null)
      {
         ObjectId Oid = theEvent.getObjectId();

         if (Oid != null)
         {
            // For the TurnOffUpsStarting object id only an active event runs the handler, so an
            // inactive one is traced and ignored; every other object id runs its handler whether
            // the event is active or not.
            if ( Oid.equals(TurnOffUpsStarting.kOid) )
            {
               if (theEvent.isActive())
                  executeEventHandler(Oid);
               else
                  DEBUG.Trace("Do not handle Cancel TurnOff UPS event");
            }
            else
            {
               executeEventHandler(Oid);
            }
         }
      }
   }

}
