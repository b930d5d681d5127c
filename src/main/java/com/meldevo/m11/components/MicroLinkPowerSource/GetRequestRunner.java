/*
 * Polls the device by cycling through a queue of updatable data objects on a daemon thread. Each
 * loop step first runs EventCreator.create(), then takes one object, re-queues it if it is dynamic
 * or drops it if not, calls updateData() and forwards the returned DataChange list to
 * dataChangeNotify. theQueueSize tracks how many objects stay in rotation, and run() counts down
 * from it to find the end of a pass, then sleeps 3 seconds. Invalid-response and
 * communication-error counters, reset by any successful update, stop polling and report the device
 * as not responding when they reach 5 and 3.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetRequestRunner implements Runnable {
	private static final Logger theLogger = LogManager.getLogger(GetRequestRunner.class);

	private ApcQueue theQueue;
	/**
	 * Holds the number of objects in rotation: raised in append(), lowered when a non-dynamic
	 * object is taken, and zeroed with the queue in stop().
	 */
	private int theQueueSize = 0;
	private boolean theContinueFlag = true;
	private IIndependentPowerSource theIndependentPowerSource;
	private Thread thisThread;
	private int theInvalidResponseCount = 0;
	private int theCommErrCount = 0;
	private Object theSuspendObject = new Object();
	/**
	 * volatile so a suspend() from another thread is seen by the polling loop without holding the
	 * lock.
	 */
	private volatile boolean theSuspendFlag;

	private EventCreator eventCreator = new EventCreator();

	private static final int kMaxErrCount = 5;// if invalid response count reaches this threshold, stop it.
	private static final int kMaxCommErrCount = 3;// if communication error count reaches this threshold, stop it.

	public GetRequestRunner(IIndependentPowerSource localIIndependentPowerSource,
			IDeviceTranslator localThePacketTranslator) {

		theQueue = new ApcQueue();
		theIndependentPowerSource = localIIndependentPowerSource;
	}

	public void append(IUpdatableDataObject o) {
		if (theQueue != null && o != null) {

			if (theLogger.isDebugEnabled())
				theLogger.debug("MicroLinkPowerSource data object q adding object");

			theQueue.append(o);
			theQueueSize++;
		}
		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}

	public void start() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theLogger.info("MicroLinkPowerSource data object q started");

		if (null == thisThread) {
			theContinueFlag = true;
			thisThread = new Thread(this, "GetRequestRunner");
			thisThread.setDaemon(true);
			thisThread.start();
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}

	public void stop() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theLogger.info("MicroLinkPowerSource data object q stopped");
		theContinueFlag = false;
		if (null != thisThread) {
			thisThread.interrupt();
			thisThread = null;
			theQueue = new ApcQueue();
			theQueueSize = 0;
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}

	public void suspend() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theSuspendFlag = true;

		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}

	public void resume() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		synchronized (theSuspendObject) {
			// The flag is cleared under the same lock the waiting loop holds, so a resume() cannot
			// slip between its check and its wait().
			theSuspendFlag = false;
			theSuspendObject.notify();
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}

	@Override
	public void run() {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		theInvalidResponseCount = 0;
		// Pass countdown: four objects with one static give count 4, four updates lead to the
		// sleep, and count becomes 3 for the next pass.
		int count = theQueueSize;

        long now = (new Date()).getTime();
        long last = 0;

        if (theLogger.isDebugEnabled())
		theLogger.debug("Start Poll:" + Long.toString(now) + "----------------------------------");
        theLogger.warn("Start Poll:");

		while (theContinueFlag == true) {
			try {
				if (theSuspendFlag == true) {
					synchronized (theSuspendObject) {
						while (theSuspendFlag == true && theContinueFlag == true) {
							// an interrupt from stop() ends this thread through the catch below
							theSuspendObject.wait();
						}
					}
				}

				// Battery replacement events are checked before every single object update, not
				// once per pass.
				eventCreator.create();

				updateNextObject((IUpdatableDataObject) theQueue.get());

				count--;

				// communication error counter handling.
				if (theInvalidResponseCount >= kMaxErrCount || theCommErrCount >= kMaxCommErrCount) {
					theLogger.warn("stop count over " + theInvalidResponseCount + ", " + theCommErrCount);

					// stop() nulls the thread and replaces the queue. Leaving the loop here, not
					// clearing the flag, keeps a runner that deviceDetected() started meanwhile.
					stop();
					// stop() runs first so thisThread is null; if the power source reacts by
					// calling start(), a new thread is created.
					theIndependentPowerSource.deviceNotResponding();
					break;
				} else {
					if (count == 0) {
						Thread.sleep(3000);
						count = theQueueSize;
					}
				}
			} catch (InterruptedException ie) {
				theLogger.warn(ie.toString());
				break;
			} catch (Exception e) {
				theLogger.error("exception " + e);
				theInvalidResponseCount++;
			}
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}

	private void updateNextObject(IUpdatableDataObject updatableDataObject) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		if (theLogger.isTraceEnabled())
			theLogger.trace("MicroLinkPowerSource data object q processing");

		if (theLogger.isTraceEnabled())
			theLogger.trace("Polling: " + updatableDataObject.getClass().getName());

		try {

            // The object is re-queued before updateData(), so a dynamic object that fails stays in
            // rotation, while a static one is removed whether or not its update succeeds.
            if ( updatableDataObject.isDynamic() )
			theQueue.append( updatableDataObject );
            else
                theQueueSize--;

			reportChanges( updatableDataObject.updateData() );

			// a successful update resets the error counters used to check the communication condition
			theInvalidResponseCount = 0;
			theCommErrCount = 0;

		} catch (CommunicationException exception) {
			IUPSCapabilities upsCapabilities =
                    DataModelRegistry.getDataModel(IUPSCapabilities.class);

			// The assert checks only when assertions are enabled; both branches below count the
			// failure, and a CommunicationException from Sensitivity on a device reporting
			// sensitivity unsupported is only kept out of the debug log.
			assert upsCapabilities != null;

			// increment communication error counter
			if ( 	updatableDataObject.getClass().getName().equals(
					"com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.Sensitivity" ) &&
					!upsCapabilities.isSensitivitySupported()
			)
				theCommErrCount++;
			else
			{
				theLogger.debug( "CommunicationException while polling: " + updatableDataObject.getClass().getName());
				theLogger.debug( exception );
                theCommErrCount++;
            }

		} catch ( InvalidValueException exception ) {
			// increment invalid count
			String n = updatableDataObject.getClass().getName();
			// Failures from OutputVoltageSelection skip the error log but are still counted.
			if ( !n.equals ( "com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device.OutputVoltageSelection" ) )
			{
				theLogger.error(exception + n);
			}

			theInvalidResponseCount++;
		} catch ( Exception exception ) {
			theLogger.error("exception " + exception.toString());

			// Any other exception, such as a ClassCastException in reportChanges, counts as an
			// invalid response.
			theInvalidResponseCount++;
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}

	private void reportChanges( Vector changes ) {
		if (M11Debug.Invocations)
			M11Debug.enter(this);

		// A null list means nothing changed; each entry is forwarded in list order.
		if ( null != changes )
		for ( Enumeration e = changes.elements(); e.hasMoreElements(); ) {
			DataChange change = (DataChange) e.nextElement();
			theIndependentPowerSource.dataChangeNotify( change.getObjectId(), change.getValue() );
		}

		if (M11Debug.Invocations)
			M11Debug.exit(this);

	}
}
