/*
 * Delivers events to the independent power source on its own daemon thread, so callers of append()
 * do not wait for delivery. start() creates the thread once, and run() takes queued events one at
 * a time and passes each to sendEvent. stop() clears the run flag, interrupts the thread and swaps
 * in an empty queue, dropping undelivered events; suspend() and resume() pause and restart
 * delivery through a shared lock object.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.util.ApcQueue;

public class EventQueue implements Runnable {

	private ApcQueue theQueue;

	private final static String kThreadName = "PowerSource EventQ";
	private Thread thisThread;

	private boolean theContinueFlag;
	private Object theSuspendObject = new Object();
	private boolean theSuspendFlag;

	private IIndependentPowerSource theIndependentPowerSource;

	public EventQueue(IIndependentPowerSource localIndependentPowerSource) {
		theQueue = new ApcQueue();
		theIndependentPowerSource = localIndependentPowerSource;

	}

	public void append(Event e) {
		if (null != theQueue) {
			theQueue.append(e);
		}
	}

	public void start() {
		// A second start() while a thread exists does nothing.
		if (null == thisThread) {
			theContinueFlag = true;
			thisThread = new Thread(this, kThreadName);
			thisThread.setDaemon(true);
			thisThread.start();
		}
	}

	public void stop() {
		theContinueFlag = false;
		if (null != thisThread) {
			thisThread.interrupt();
			theQueue = new ApcQueue();
			thisThread = null;
		}
	}

	public void suspend() {
		theSuspendFlag = true;
	}

	public void resume() {
		theSuspendFlag = false;
		synchronized (theSuspendObject) {
			theSuspendObject.notify();
		}
	}

	@Override
	public void run() {
		while (theContinueFlag) {
			if (theSuspendFlag) {
				synchronized (theSuspendObject) {
					try {
						// The flag is checked again under the lock so that a resume() before
						// this wait() is not missed.
						while (theSuspendFlag) {
							theSuspendObject.wait();
						}
					} catch (InterruptedException e) {
						// an interrupt from stop() ends this thread
						break;
					}
				}
			}

			try {
				// An interrupt from stop() during get() ends the loop.
				theIndependentPowerSource.sendEvent((Event) theQueue.get());
			} catch (InterruptedException ie) {
				break;
			}

		} // end while
	}
}
