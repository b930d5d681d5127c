/*
 * Creates and wires the MicroLink slave pieces. startSlaveEngine builds a tick-driven QF service,
 * a MicroLinkTranslator bound to this engine, and a MicroLinkSlaveHSM. The ticker thread starts
 * only if the HSM confirms it was added; any failure calls stopSlaveEngine. The fields set at
 * start are shared with queueMessage, sendShutdownStartedSignal and stopSlaveEngine. Those later
 * calls act on the HSM only after a successful start.
 */
package com.meldevo.lib.microlink;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.lib.microlink.interfaces.IMicroLinkSlaveClient;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;
import com.melrerio.qf.QEvent;
import com.melrerio.qf.QFJManager;
import com.melrerio.qf.QFJService;
import com.melrerio.qf.TickGenerator;

import org.apache.log4j.Logger;

/**
 * Used to facilitate access to the MicroLinkSlaveEngine
 *
 */
public class SlaveEngine 
{
	private static final Logger theLogger = Logger.getLogger(SlaveEngine.class);

	// Tick period of the HSM timer, in milliseconds
	private static final int kMillisPerTick = 10;

	/**
	 * Null means no ticker thread is running. startTimer creates one only while this is null, and
	 * stopSlaveEngine resets it so a later start can create a new thread.
	 */
	private Thread theHsmTimerThread = null;
	private QFJService theQFMicroLinkService = null;
	private TickGenerator theTicker;
	private MicroLinkSlaveHSM theMicroLinkSlaveHSM = null;
	
	private IMicroLinkSlaveClient theUpdateClient;
	private IMicroLinkTranslator theMicroLinkTranslator;
	/**
	 * Constructor
	 */
	public SlaveEngine(IMicroLinkSlaveClient theUpdateClient)
	{
		this.theUpdateClient = theUpdateClient;
	}

	private void startTimer()
	{
		if (theHsmTimerThread == null)
		{
			// Start the HSM timer thread
			theHsmTimerThread = new Thread(theTicker);
			theHsmTimerThread.setName("MicroLinkSlave HSM Timer Ticker");
			theHsmTimerThread.start();
		}
	}
	
	/**
	 * <code>startSlaveEngine</code>
	 * 
	 * @param theCommParams
	 * @param theResourceLoader
	 */
	public void startSlaveEngine(ICommParameters theCommParams,
		IProtocolResourceLoader theResourceLoader)
	{
	    boolean started = false;
	    
	    if(theLogger.isDebugEnabled())theLogger.debug("startSlaveEngine() - called");
	    
		final int kNumQEvents = 120;
	    final int kNumEventPools = 10;
	
	    // The same kMillisPerTick (10 ms) drives the ticker and is passed to the HSM below, so HSM
	    // timing is counted in the ticks this generator produces.
	    theTicker = new TickGenerator(kMillisPerTick);
	    theQFMicroLinkService = new QFJManager(theTicker);
	    
	    theQFMicroLinkService.init(MicroLinkHSMSignals.MAX_SIG, kNumQEvents);
	    theQFMicroLinkService.initPool(QEvent.class, kNumEventPools);
	
	    try
	    {
	    	
			theMicroLinkTranslator = new MicroLinkTranslator(theQFMicroLinkService, this, theCommParams, theResourceLoader);
			theMicroLinkSlaveHSM = new MicroLinkSlaveHSM(theMicroLinkTranslator, theQFMicroLinkService, kMillisPerTick, theUpdateClient);

			if (theLogger.isDebugEnabled()) theLogger.debug("Created the MicroLinkSlaveHSM, attempting to start...");
			
			// Only a true result starts the ticker and marks the engine started. Otherwise the
			// engine is torn down again by stopSlaveEngine further down.
			if (theMicroLinkSlaveHSM.waitForAdd() == true)
			{
				startTimer();
	
				// It started
				started = true;
			}

			// start the watchdog - only for non-Linux installs
			if (theCommParams.getProtocolId() == 4 && !theMicroLinkTranslator.getIsLinuxInstall())
			{
				// The watchdog starts only for protocol id 4 on a non-Linux install. This check
				// runs whether or not the HSM reported being added.
				if(theLogger.isDebugEnabled())theLogger.debug("Starting HSM watchdog");
				theMicroLinkSlaveHSM.startHsmWatchDog();
			}
			else
			{
				if(theLogger.isDebugEnabled())theLogger.debug("NOT starting HSM watchdog");
			}
	    }
	    catch(Exception e)
	    {
	    	// Exceptions from building the translator or HSM end up here. started stays false, so
	    	// the cleanup below still runs.
	    	theLogger.error(e.toString());
	    }

		if (started == false)
		{
		    theLogger.error("Create Slave HSM failed. ");
		    stopSlaveEngine();
		}
		else
		{
			if(theLogger.isDebugEnabled())theLogger.debug("MicroLinkSlaveHSM started OK");
		}
		
	}	//	startSlaveEngine
    
	 
	/**
	 * <code>stopSlaveEngine</code>
	 */
	public void stopSlaveEngine()
	{
	    // Each step checks for null so stop works after a partial start or a repeated stop.
	    if (theTicker != null && theQFMicroLinkService != null)
	    {
	    	theTicker.unRegisterService(theQFMicroLinkService);
	    }

	    if (theMicroLinkSlaveHSM != null)
	    {
	    	theMicroLinkSlaveHSM.stopAndCleanup();
            theMicroLinkSlaveHSM = null;
	    }
	
	    if (theHsmTimerThread != null)
	    {
		    // Interrupting asks the ticker thread to end. Clearing the field lets startTimer
		    // create a fresh thread.
		    theHsmTimerThread.interrupt();
	    	theHsmTimerThread = null;
	    }

	}	//	stopSlaveEngine
	 

	/**
	 * <code>queueMessage</code>
	 * 
	 * @param theMessage
	 */
	public void queueMessage(MicroLinkSetMessage theMessage)
	{
		if (theMicroLinkSlaveHSM != null)
		{
			theMicroLinkSlaveHSM.queueMessage(theMessage);
		}
		else if (theMessage != null)
		{
			// With no HSM the message is never queued, so it is marked failed at once with code 2.
			theMessage.setSuccessful(false, 2);
		}
	
	}	// queueMessage


	public void sendShutdownStartedSignal()
	{
		// This needs a started engine, because theMicroLinkSlaveHSM is null before start and after
		// stop.
		theMicroLinkSlaveHSM.sendShutdownStartedSignal();
	}
}
