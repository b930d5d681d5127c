package com.meldevo.pcns.simplivity;

import com.meldevo.m11.components.webserver.util.virtualization.simplivity.SimplivityUtils;

import java.util.concurrent.BlockingQueue;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used at the OVC Shutdown code to consume elements from 
 * a BlockingQueue from the configuration mode that maps to what ovc id will be taken down.
 * Pulls an element from the queue and shuts down the OVC described by its SimplivityDetails.
 * SimplivityCluster --> list of SimplivityHost --> list of SimplivityDetails mapping to each OVC
 */
public class OvcShutdownQueueConsumer implements Runnable {
	/**
	 * Each instance handles exactly one queue element per run, so one task must be submitted per
	 * OVC that should be shut down.
	 */
	private static final Logger log = LogManager.getLogger(OvcShutdownQueueConsumer.class);
	private BlockingQueue<SimplivityDetails> shutdownQueue;
	private SimplivityUtils simplivityUtils;
	
	/**
	 * Constructor - initialize member variables.
	 */	
	public OvcShutdownQueueConsumer(@NonNull SimplivityUtils simplivityUtils, @NonNull BlockingQueue<SimplivityDetails> shutdownQueue) {
		this.simplivityUtils = simplivityUtils;
		this.shutdownQueue= shutdownQueue;
	}

	/**
	 * Takes one OVC from the queue and shuts it down.
	 */
	@Override
	public void run() {
		// All failures are logged here rather than thrown, so an executor running this never sees
		// an exception from a failed shutdown.
		try {
			log.debug("run() - Starting OVC Shutdown Queue Processing.");
			SimplivityDetails simplivityDetails = null;
			// shutdownQueue.take() blocks until an element is available
			simplivityDetails = shutdownQueue.take();
			// this is a preventative measure in case we get a null reference on the queue
			if (null != simplivityDetails) {
				if (log.isDebugEnabled())
					log.debug("run() - Shutting down OVC: {}", simplivityDetails.getOvcName());
				// Runs in the calling thread; how long this blocks depends on
				// SimplivityUtils.shutdownOVC.
				simplivityUtils.shutdownOVC(simplivityDetails);
			} else  //cater for the getting a null reference from the queue for some reason	
				log.debug("run() - Skipping a null reference on the OVC shutdown queue.");	
		}
		catch (InterruptedException e) {
			// Ensure the cancellation status of the thread is preserved in case we get this exception
			log.warn("run() - InterruptedException: {}", e);
    	    // Restores the interrupt flag that take() cleared, so the thread's owner can still see
    	    // the cancellation.
    	    Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			// Ensure we're not just eating exceptions
			log.warn(e);
		}
	}
	
}
