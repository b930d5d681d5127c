package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.components.WebServer.model.VMPriority;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used to run long and potentially blocking methods about shutting down 
 * vapps, which will be called by the shutting down the VApps threads.
 **/
public class VAppShutdownRunnable implements Runnable {

	private static final Logger logger =
			LogManager.getLogger(VAppShutdownRunnable.class);
	private ExecuteSupportedVirtualizationFeatures parent;
	private VMPriority thisPriority;
	
	/**
	 * Constructor.
	 */
	VAppShutdownRunnable(
		ExecuteSupportedVirtualizationFeatures parent,
		VMPriority priority)	{
		logger.debug(
			"VAppShutdownRunnable() - priority: " + priority);
		
		this.parent = parent;
		this.thisPriority = priority;
	}

 

	/**
	 * The run method contains the calls made by the priority-related thread, which
	 * may be included blocking calls to shutdown VApps. This will allow other threads
	 * to terminate independently, which keeps the our shutdown code simple.
	 * This will also include code to terminate the thread after the calls are made
	 * to the ExecuteSupportedVirtualizationFeatures class.
	 */
	@Override
	public void run() {
		
		logger.debug("run() - priority: " + this.thisPriority);
		try	{
			// Exceptions from the shutdown call are logged at debug level and do not end the
			// thread early; it still waits for an interrupt.
			this.parent.shutdownVApps(this.thisPriority);
		}
		catch (Exception e) {
			logger.debug("run() - Exception: " + e);
		}
		try	{
			logger.debug("run() - wait for thread to be interrupted");
			// The thread stays alive after shutdown completes and exits only when interrupted,
			// either through this flag check or an InterruptedException from sleep.
			while (!Thread.currentThread().isInterrupted()) {
				// Sleeping in 500 ms steps means an interrupt that lands between checks is still
				// seen within half a second.
				Thread.sleep(500);
			}
			logger.debug("run() - shutdown thread interrupted");
		}
		catch (InterruptedException ex) {
			// Someone called the interrupt() method, so we'll terminate by return()'ing
		}
	}
}
