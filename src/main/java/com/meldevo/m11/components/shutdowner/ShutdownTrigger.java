/*
 * Runnable that, when run, passes its stored event and delay to the consumer's triggerOccurred.
 * The state argument to the constructor is accepted but not kept.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.event.Event;

public class ShutdownTrigger implements Runnable{
	private ITriggerConsumer theTriggerConsumer;
    private Event theEvent;
    int delay = 0;
 
    public ShutdownTrigger ( 
    		ITriggerConsumer		theTriggerConsumer, 
            ShutdownState			state, 
            Event 				theEvent, 
            int						delay) {
    	this.theTriggerConsumer = theTriggerConsumer;
        this.theEvent = theEvent;
        this.delay = delay;
    } // end Constructor
     
    public void run(){
    	// Runs on whichever thread executes this task, so the consumer call happens there.
    	this.theTriggerConsumer.triggerOccurred(theEvent, delay);
    } // end run    
   
} // end class
