package com.meldevo.lib.microlink;

import java.util.ArrayList;

/**
 * FIFO of pending set messages; every method synchronizes on the queue itself.
 */
public class SetMessageQueue {
	ArrayList<MicroLinkSetMessage> theElements = new ArrayList<MicroLinkSetMessage>();
	
	/**
	 * Add MicroLinkSetMessage to end of queue
	 * @param setMsg to be added
	 */
	public synchronized void enqueue(MicroLinkSetMessage setMsg) {
		theElements.add(setMsg);
	}
	/**
	 * Get the next MicroLinkSetMessage
	 * @return the first available MicroLinkSetMessage and remove it from the queue or return null if queue is empty
	 */
	public synchronized MicroLinkSetMessage dequeue() {
		MicroLinkSetMessage setMsg = null;
		
		try {
			// size() re-enters the same monitor. An empty queue yields null rather than an
			// exception.
			if (this.size() > 0)
				setMsg = theElements.remove(0);
		}
		catch (Exception e) {
		}
		return setMsg;
	}
	
	/**
	 * Clear the queue
	 */
	public synchronized void clear() {
		theElements.clear();
	}
	
	/**
	 * Get the size of the queue
	 * @return size of queue
	 */
	public synchronized int size() {
		return theElements.size();
	}
	
	/**
	 * Find out if the queue is empty
	 * @return true if empty, otherwise false
	 */
	public synchronized boolean isEmpty () {
		return theElements.isEmpty();
	}
}
