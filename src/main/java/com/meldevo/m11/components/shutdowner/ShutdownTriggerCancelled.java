/*
 * Runnable that, when run, passes its stored event to the consumer's triggerCanceled. The
 * constructor ignores its state argument.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.event.Event;

public class ShutdownTriggerCancelled implements Runnable{
	private ITriggerConsumer theTriggerConsumer;
    private Event theEvent;
 
    public ShutdownTriggerCancelled ( 
    		ITriggerConsumer		theTriggerConsumer, 
            ShutdownState			state, 
            Event 				theEvent) {
    	this.theTriggerConsumer = theTriggerConsumer;
        this.theEvent = theEvent;
    } // end Constructor
     
    public void run(){
    	// Executes on the thread that runs this task.
    	this.theTriggerConsumer.triggerCanceled(theEvent);
    } // end run    
   
} // end class
