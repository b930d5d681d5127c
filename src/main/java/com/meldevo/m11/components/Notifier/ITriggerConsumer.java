package com.meldevo.m11.components.Notifier;

import com.meldevo.m11.arch.event.Event;

/**
* The trigger consumer consumes the triggers that are in the event storage area
* Under each of the events, the Notifier consumes this trigger and sends are broadcast
* to each of the recipients
*/
public interface ITriggerConsumer {

//This triggerCanceled method called when the event is no longer being triggered.
//Generally this could happen if the event is no longer an alarm.
public void triggerCanceled(Event e);

//This triggerOccurred method called when the event triggered.
//Delay time indicates the number of seconds before the notification is sent.
public void triggerOccurred(Event e, int delay);

}
