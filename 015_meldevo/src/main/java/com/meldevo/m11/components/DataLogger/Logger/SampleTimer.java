package com.meldevo.m11.components.DataLogger.Logger;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.services.dataLoggingGroup.ExplicitSample;

import org.apache.log4j.Logger;

//Timer to automatically collect samples.
public class SampleTimer extends Thread {

	private static final Logger theLogger=Logger.getLogger(SampleTimer.class);
	
	// The rate at which to log	
	private int theRate;
	
	// The current datasource
	private IDataSource theDataSource;
	
	// Flag to indicate if the timer thread has been stopped
	private boolean theContinueLogger = true;
	
	// pause flag.
	private boolean thePauseLoggingFlag = true;
	
	//reset flag
	private boolean theResettingFlag = false;
	
	// locking object for stopping the timer thread
	private Locker theLock = new Locker();
	
	// Name of the class 
	private final static String kClassName = "Sample Timer";
	 
	// Constructor; logging starts paused unless enableLogging is true
	public SampleTimer(IDataSource theDataSource, int theRate,Boolean enableLogging) {
		this.theDataSource = theDataSource;
		this.theRate = theRate;
		thePauseLoggingFlag=!enableLogging;
		setName("DataLoggerSampleTimer");
		setDaemon(true);		
	}	
	
	public void start() {
		super.start();
		theLogger.info("SampleTimer.start() - About to start SampleTimer...");
		
		// Wait for timer to really start 
		theLock.block(20000);
		theLogger.info("SampleTimer.start() - SampleTimer started");
	}

	// The main timer loop 
	public synchronized void run() {
		
		// Sleep initially to make sure the initial lock release works 
		try {
			// Gives start() time to enter block() before the release below. Otherwise the notify
			// could arrive before anyone is waiting.
			sleep(1000);
		} catch (Exception e) {}		
		theLock.release();
		theLogger.warn("DataLogger timer started.");
				
		while (theContinueLogger) {
			
			// If we have to pause then just wait until we have to continue
			// otherwise do the regular wait code
			if (thePauseLoggingFlag) {
				try {
					// A paused timer sleeps until some notifyAll: resume, stop, reset, pause, or a
					// rate change.
					this.wait();
					if(theResettingFlag) {
						theResettingFlag = false;
						// After a reset, sampling is held off for up to 20 s, unless another
						// notify arrives first.
						this.wait(20000);
					} 
				} catch (InterruptedException e) {}
			} else {
				// special pause point for resetting 				
				try {
					// A notify, for example from a rate change, ends this wait early, so a sample
					// is taken immediately, before the new rate applies.
					this.wait(theRate);					
					if(theResettingFlag) {						
						theResettingFlag = false;
						this.wait(20000);
					} 
					logSample();
				} catch (InterruptedException e) {}
			}
						
		}	
			
		// Release the locker - the loop has finished
		theLock.release();
	}
	
	//This gets called when the logger is to be shutdown
	public void stopLogging() {
		synchronized (this) {
			theContinueLogger = false;
			this.notifyAll();
		}
		// Waits with no timeout for run() to finish. If the loop is already finished, this never
		// returns.
		theLock.block();		
	}
	
	// This is called when the timer is being reset	 
	public synchronized void reset() {
		theResettingFlag = true;		
		this.notifyAll();
	}

	public synchronized void pauseLogging() {
		// only pause if we haven't already				
		if (!thePauseLoggingFlag) {
			thePauseLoggingFlag = true;
			this.notifyAll(); // wakeup the sleeping thread, so that it can stop
		}
	}

	public synchronized void resumeLogging() {
		// only continue if we are already paused
		if (thePauseLoggingFlag) {
			thePauseLoggingFlag = false;
			this.notifyAll();
		}
	}
	
	//This is called when the rate of explicit sampling is changed
	public synchronized void setSampleRate(int theRate) {
		if (theRate != this.theRate) {
			this.theRate = theRate;
			this.notifyAll();
		}
	}
	 
	// Do sampling
	private void logSample() {
		try {
			theLogger.debug("logSample() - called");
			theDataSource.set(ExplicitSample.kOid,new Object());
		} catch (Exception e) {
			theLogger.warn("logSample failed");
		}
		
	}
	
	
	/**
	 *
	 * A thread stopping class,..  The thread that wishes to block
	 * will call the block command.  The thread that is wanting to
	 * release another blocked thread will call release.
	 *
	 * It is possible to have a block timeout,  in this case when the 
	 * block milliseconds pass, the blocked call just returns.
	 *
	 */
	class Locker {
		// a method that blocks until the other thread is ready
		public synchronized void block() {
			this.block(0); 
		}
		
		// a method that blocks until the other thread is ready
		// or a time has been reached.
		public synchronized void block(int milliseconds) {
			// A timeout of 0 means wait until notified, with no time limit.
			try { this.wait(milliseconds); } catch (Exception e) { }
		}

		// a method that releases another thread
		public synchronized void release() {
			try { this.notifyAll(); } catch (Exception e) { }
		}
	}
}
