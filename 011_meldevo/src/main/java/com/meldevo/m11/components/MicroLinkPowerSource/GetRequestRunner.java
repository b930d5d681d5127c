/*
 * Polls queued data objects on one background daemon thread and forwards each change they report
 * to the power source through dataChangeNotify. Callers construct the runner, append objects, then
 * start it. suspend and resume pause and wake the loop through a shared monitor, and stop ends the
 * loop and empties the queue. Dynamic objects are requeued on every poll so they repeat each
 * cycle, while others are polled once. Five invalid responses or three communication errors in a
 * row make the runner stop itself and tell the power source the device is not responding.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.ApcQueue;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetRequestRunner implements Runnable {

	private static final Logger theLogger = Logger.getLogger(GetRequestRunner.class);

	private static final int kMaxErrCount = 5;
	private static final int kMaxCommErrCount = 3;

	private ApcQueue theQueue = new ApcQueue();
	/**
	 * Count of objects still polled each cycle. append adds one, a non-dynamic object removes one
	 * on its first poll, and stop resets it to zero.
	 */
	private int theQueueSize = 0;
	private boolean theContinueFlag = true;
	private IIndependentPowerSource theIndependentPowerSource;
	private IDeviceTranslator theDeviceTranslator;
	private Thread thisThread;
	private int theInvalidResponseCount = 0;
	private int theCommErrCount = 0;
	private Object theSuspendObject = new Object();
	private boolean theSuspendFlag;

	public GetRequestRunner(IIndependentPowerSource aIndependentPowerSource, IDeviceTranslator aDeviceTranslator) {
		theIndependentPowerSource = aIndependentPowerSource;
		theDeviceTranslator = aDeviceTranslator;
	}

	public void append(IUpdatableDataObject aDataObject) {

		if ((null != theQueue) && (null != aDataObject)) {
			if (theLogger.isDebugEnabled()) {
				theLogger.debug("MicroLinkPowerSource data object q adding object");
			}
			theQueue.append(aDataObject);
			theQueueSize++;
		}

		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

	public void start() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}

		theLogger.info("MicroLinkPowerSource data object q started");
		// Only one worker runs at a time. A second start while running does nothing, and once stop
		// clears the thread, start creates a new one.
		if (thisThread == null) {
			theContinueFlag = true;
			thisThread = new Thread((Runnable) this, "GetRequestRunner");
			thisThread.setDaemon(true);
			thisThread.start();
		}

		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

	public void stop() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}

		theLogger.info("MicroLinkPowerSource data object q stopped");
		theContinueFlag = false;
		if (thisThread != null) {
			thisThread.interrupt();
			thisThread = null;
			// A fresh queue and a zero count mean a restarted runner begins with no objects, so
			// callers must append them again.
			theQueue = new ApcQueue();
			theQueueSize = 0;
		}

		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

	public void suspend() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}
		// Set without the lock. The worker checks it only at the top of its loop, so the poll in
		// progress finishes first.
		theSuspendFlag = true;
		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

	public void resume() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}
		synchronized(theSuspendObject) {
			theSuspendFlag = false;
			theSuspendObject.notify();
		}
		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

	public void run() {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}

		theInvalidResponseCount = 0;
		// Cycle length is fixed by the count at each reload. For example, four objects with one
		// non-dynamic give four polls, a 3 second sleep, then three polls per cycle.
		int queueSize = theQueueSize;
		Date currTime = new Date();
		long pollStart = currTime.getTime();
		long pollEnd = 0L;
		if (theLogger.isDebugEnabled()) {
			theLogger.debug("Start Poll:" + Long.toString(pollStart) + "----------------------------------");
		}
		theLogger.warn("Start Poll:");
		while (theContinueFlag) {
			try {
				synchronized(theSuspendObject) {
					if (theSuspendFlag) {
						// An interrupt from stop ends this thread through the handler below.
						theSuspendObject.wait();
					}
				}

				IUpdatableDataObject theObject = (IUpdatableDataObject) theQueue.get();
				updateNextObject(theObject);
				// Counts down the objects left in this cycle; at zero or below the thread sleeps 3 seconds,
				// then reloads the live count for the next cycle.
				queueSize--;
				// Checked after every poll. Since a success resets both counters, these limits
				// count consecutive failures.
				if (theInvalidResponseCount >= kMaxErrCount || theCommErrCount >= kMaxCommErrCount) {
					theLogger.warn("stop count over " + theInvalidResponseCount + ", " + theCommErrCount);
					// stop runs here on the worker thread itself, so it also drops the queue
					// before the power source is notified.
					stop();
					theIndependentPowerSource.deviceNotResponding();
					theContinueFlag = false;
				}
				else {
					if (queueSize <= 0) {
						Thread.sleep(3000);
						queueSize = theQueueSize;
					}
				}
			} catch (InterruptedException e) {
				theContinueFlag = false;
				theLogger.warn(e.toString());
			} catch (Exception e) {
				theLogger.error("exception " + e);
				theInvalidResponseCount++;
			}

		}

		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

	private void updateNextObject(IUpdatableDataObject aDataObject) {

		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}

		if (theLogger.isTraceEnabled()) {
			theLogger.trace("MicroLinkPowerSource data object q processing");
		}

		if (theLogger.isTraceEnabled()) {
			theLogger.trace("Polling: " + aDataObject.getClass().getName());
		}
		try {
			// Requeueing happens before the update, so a dynamic object stays in rotation even
			// when its poll fails, while a non-dynamic one leaves the count either way.
			if (aDataObject.isDynamic()) {
				theQueue.append(aDataObject);
			}
			else {
				theQueueSize--;
			}
			reportChanges(aDataObject.updateData());
			theInvalidResponseCount = 0;
			theCommErrCount = 0;
		} catch (CommunicationException comEx) {
			IUPSCapabilities dataModel = (IUPSCapabilities)DataModelRegistry.getDataModel(IUPSCapabilities.class);
			// Both branches count a communication error. For the Sensitivity object on a model
			// without sensitivity support, the failure is counted but not logged.
			if ( aDataObject.getClass().getName().equals("com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Sensitivity")
					&& !dataModel.isSensitivitySupported() ) {
				theCommErrCount++;
			}
			else {
				if (theLogger.isInfoEnabled()) {
					theLogger.info("CommunicationException while polling: " + aDataObject.getClass().getName());
				}
				theLogger.warn(comEx);
				theCommErrCount++;
			}
		} catch (InvalidValueException invExm) {
			theLogger.error(invExm +  aDataObject.getClass().getName());
			theInvalidResponseCount++;
		} catch (Exception ex) {
			theLogger.error("exception " + ex.toString());
			theInvalidResponseCount++;
		}

		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}

	}

	private void reportChanges(Vector aChangeListVector) {
		if (M11Debug.Invocations) {
			M11Debug.enter(this);
		}

		// A null list means no changes. Each element is taken as a DataChange, and its object id
		// and value are passed on in list order.
		if (aChangeListVector != null) {
			Enumeration change = aChangeListVector.elements();
			while (change.hasMoreElements()) {
				DataChange currentChange = (DataChange) change.nextElement();
				theIndependentPowerSource.dataChangeNotify(currentChange.getObjectId(), currentChange.getValue());
			}
		}

		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
	}

}
