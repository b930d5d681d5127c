package com.meldevo.m11.components.SystemLogger;

import com.meldevo.m11.arch.event.Event;

/**
 * This interface supports Event Consumer processing.
 */
public interface ITriggerConsumer
{
   /**
    * Method to process the Event determined to be cancelled 
    * in the IEventConsumer Class.
    * @param anEvent is the Event which is going to be cancelled.
    */
   public void triggerCanceled(Event anEvent);

   /**
    * Method to process the Event determined to be triggered 
    * in the IEveneConsumer Class.
    * @param anEvent is the Event which is going to be triggered.
    * @param aCounter is the counter.
    */
   public void triggerOccurred(Event anEvent, int aCounter);
}
