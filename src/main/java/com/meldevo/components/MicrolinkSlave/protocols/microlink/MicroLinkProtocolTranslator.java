package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IDeviceIdentity;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolTranslatorClient;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.protocols.BaseProtocolTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.multi.ISubprotocolTranslator;
import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * MicroLinkProtocolTranslator is an implementation of ISubProtocolTranslator.
 * 
 * It detects a Microlink UPS and runs a monitoring client, which monitors the UPS on a discrete
 * cycle, reading values for Usages.
 * 
 * @see MicroLinkSlaveClient
 * @see MicroLinkSlaveMonitorClient
 */
public class MicroLinkProtocolTranslator extends BaseProtocolTranslator
                                         implements ISubprotocolTranslator ,
                                         MicroLinkSlaveClient.IMicroLinkSlaveClientRunner
{

	/**
	 * Define logger in the usual manner.
	 */
	private static final Logger theLogger = Logger.getLogger(MicroLinkProtocolTranslator.class);

	/**
	 * Constant used to represent monitoring state with run execution counter.
	 */
    static protected final int kMonitoringDevice = 0;

	/**
	 * Constant used to represent monitoring state 
	 * when monitoring has not been started.
	 */
    static protected final int kMonitoringNotStarted = 1;

	/**
	 * Constant used to represent monitoring state 
	 * when monitoring has been completed.
	 */
    static protected final int kMonitoringStopped = 2;
    
    /**
     * NO_DEVICE
     * Device not found or not responding.
     *
     */
    public static final int kNoDevice = -11;  
    
	/**
	 * The starting state is monitoring not started,
	 * but we need know can differentiate between a
	 * stopped and a non-started state.
	 */
    protected int theMonitoringState = kMonitoringNotStarted;

	/**
	 * The currently running monitor client, or null if monitoring is not active.
	 */
	protected MicroLinkSlaveMonitorClient theMonitoringThread;

	/**
	 * The execution counter is used to allow asynchronous API calls to test
	 * if they still apply when returned.  This is used to stop asynchronous
	 * calls from being processed after the device has been stopped and a new
	 * monitor thread has started.
	 */
	protected long theExecutionCounter;

	/**
	 * Communications parameters used to communicate ths UPS
	 */
	protected ICommParameters theCommParameters;

	/**
	 * Device identity information
	 * provided by detectDevice method
	 */
	protected MicroLinkDeviceIdentity theDeviceIdentity;

	/*
	 * MicroLink resource loader 
	 */
	private IProtocolResourceLoader theResourceLoader;
	

	/**
	 * This map is passed unchanged to every monitor client this translator creates.
	 */
	private Map<String,Serializable> theMicrolinkUsageMap;
	
	
	private IAgentHsm theAgentHsm;

    /*
     * List of all interested clients within the System who want to be notified and 
     * register for updates from the UPS
     */
    private CopyOnWriteArrayList<IDataUpdateListener> theDataUpdateListeners = new CopyOnWriteArrayList<IDataUpdateListener>();
    
	/**
	 * MicroLink suprotocol translator constructor.
	 * 
	 * @param pClient Pointer to the client's message point for asynchronous operations
	 * @param pContainer not used.
     * @param pResourceLoader   The resource loader used by each microlink client.
	 * @param pMicrolinkUsageMap usage map handed to each monitor client
	 * @param pAgentHsm agent HSM handed to each monitor client
	 */
	public MicroLinkProtocolTranslator(
	   IProtocolTranslatorClient pClient, 
	   Object pContainer,
	   IProtocolResourceLoader pResourceLoader, 
	   Map<String,Serializable> pMicrolinkUsageMap,
	   IAgentHsm pAgentHsm)
	{			
		/*
		 * Pass paremters up to view base class
		 */
		super(pClient,pContainer,true);	
     	theResourceLoader = pResourceLoader;
     	theMicrolinkUsageMap = pMicrolinkUsageMap;
     	theAgentHsm = pAgentHsm;
	}


		
	/**
	 * This method is called to startup monitoring
	 * of the UPS.
	 */
	public void startMonitoring(
		ICommParameters pCommParameters,
		IDeviceIdentity pIdentity)
	{
		// This reads theExecutionCounter outside the lock, so the logged value can be stale.
		if (theLogger.isDebugEnabled()) theLogger.debug(theExecutionCounter + ":Starting Monitoring");
		
		/*
		 * Enter Critical Section
		 */
		if (theLogger.isDebugEnabled()) theLogger.debug("Obtaining Lock");
		// Java monitors are reentrant, so calling stopMonitoring while holding theMutex does not
		// deadlock.
		synchronized (theMutex)
		{
			if (theLogger.isDebugEnabled()) theLogger.debug("Lock Obtained");
			
			/*
			 * Stop any prior monitor
			 */
			stopMonitoring();
			// The state is set after stopMonitoring, because stopMonitoring sets it to
			// kMonitoringStopped when a thread existed.
			theMonitoringState = kMonitoringDevice;

			/*
			 * Save the communications parameters used
			 * to find this device for future reference
			 */
			theCommParameters = pCommParameters;
			// An identity of any other type is replaced by null, so the monitor client has to
			// discover the device itself.
			if(pIdentity instanceof MicroLinkDeviceIdentity)
			{
			    theDeviceIdentity = (MicroLinkDeviceIdentity)pIdentity;
			}
			else
			{
			    theDeviceIdentity = null;
			}

			/*
			 * Start a new monitor process
			 */
			theMonitoringThread = new MicroLinkSlaveMonitorClient(
				theExecutionCounter, theMutex, this, theClient, theMicrolinkUsageMap,
				theCommParameters, theDeviceIdentity,theResourceLoader, theAgentHsm);
			// Only listeners registered so far are handed to this client. Ones added later reach
			// the next client that starts.
			theMonitoringThread.addDataUpdateListeners(theDataUpdateListeners);
			theMonitoringThread.startProcessing();

			if (theLogger.isDebugEnabled()) theLogger.debug(theExecutionCounter + ":Monitoring Started");
		}
		/*
		 * Leave Critical Section
		 */
		if (theLogger.isDebugEnabled()) theLogger.debug("Lock Released");
	}
	
	
    
	/**
	 * Stop the monitoring process.  This has to be 
	 * done before a new device can be assigned
	 */
	public void stopMonitoring()
	{
		/*
		 * Enter Critical Section
		 */
		if (theLogger.isDebugEnabled()) theLogger.debug("Obtaining Lock");
		// Each stop bumps the counter, so shouldIRun returns false for work started under the old
		// value. At Long.MAX_VALUE it wraps to 0 instead of overflowing to a negative number.
		synchronized (theMutex)
		{
			if (theLogger.isDebugEnabled()) theLogger.debug("Lock Obtained");
			
			/*
			 * Increment the execution counter
			 * If the execution counter hit's the max
			 * value, reset to 0
			 */
			if(theExecutionCounter == Long.MAX_VALUE)
			{
				theExecutionCounter = 0;
			}
			else
			{
				theExecutionCounter++;
			}
			
			/*
			 * If we were have a monitor thread have
			 * something to do here ...
			 */
			if(theMonitoringThread != null)
			{
				if (theLogger.isDebugEnabled()) theLogger.debug(theExecutionCounter + ":Stopping Monitoring");
				
				/*
				 * Set the tracking variable, and ask the thread
				 * to be stopped.  Then clear the reference to allow
				 * it to get cleaned up.
				 */
				theMonitoringState = kMonitoringStopped;
				// The state is set to stopped before the thread is asked to stop, so any later
				// setValue in this lock fails fast with kNoDevice.
				theMonitoringThread.stopProcessing();
				theMonitoringThread = null;
			
				if (theLogger.isDebugEnabled()) theLogger.debug(theExecutionCounter + ":Monitoring Stopped");
			}
		}
		/*
		 * Leave Critical Section
		 */
		if (theLogger.isDebugEnabled()) theLogger.debug("Lock Released");
	}
	


	
	/**
	 * Detect device check method
	 * 
	 * @param pCommParameters  The communications parameters used to reach the device
	 * 
	 * @return IDeviceIdentity 
	 */
	public IDeviceIdentity detectDevice(ICommParameters pCommParameters)
	{
		if (theLogger.isDebugEnabled()) theLogger.debug("Entering");
		
		//this is going to get returned
		IDeviceIdentity rc = null;

		/*
		 * Enter Critical Section
		 */
		if (theLogger.isDebugEnabled()) theLogger.debug("Obtaining Lock");
		// Detection holds theMutex for its whole run, so start, stop, setValue and other
		// detections wait until it finishes.
		synchronized (theMutex)
		{
			if (theLogger.isDebugEnabled()) theLogger.debug("Lock Obtained");			
			/*
			 * Device detection must be run on the similar thread as the other devices
			 * have been so they play nice with eachother.  First start up a detection
			 * client that will run just the detection methods.
			 */
			MicroLinkSlaveDetectClient aClient = 
				new MicroLinkSlaveDetectClient(theMutex, pCommParameters, theResourceLoader);
			// The detection client is started and stopped inside this one call. Its detectDevice
			// result, possibly null, is returned as it is.
			aClient.startProcessing();

			/*
			 * We need to wait until the thread is at a barrier point
			 * and then run device detection on this thread.  We are
			 * still within the context of whichever thread called this
			 * method which is bad.  The monitoring thread could have 
			 * issues/aborts if this function takes any time away 
			 * from it by.  All events are based on getTimeLeft from
			 * the main thread.  With no cpu, they will never get called.
			 * Still need to work out how to do this.
			 */
			rc = aClient.detectDevice();

			/*
			 * Detection is complete so clean up the detection thread.
			 */
			aClient.stopProcessing();
			
			// Leave Critical Section
		}
		if (theLogger.isDebugEnabled()) theLogger.debug("Lock Released");
		
		if (theLogger.isDebugEnabled()) theLogger.debug("detectDevice completed: " + rc);
		return rc;
	}

	/**
	 * MicroLink set value
	 * This method is called by clients to set values from
	 * each device.  This method has to allow overlapping
	 * calls with different values or different devices as
	 * well.  This method is called from contexts other
	 * than the monitoring thread to set values on
	 * the device.
	 * 
	 * @param pOid - object id to set
	 * @param pValue - data to set
	 * 
	 * @return int return value of pass/fail
	 */	
	public int setValue(ObjectId pOid, Object pValue){
		
		/*
		 * Default to a bad return value used when
		 * no monitor is running.
		 */
		int rc = kNoDevice;

		if (theLogger.isDebugEnabled()) theLogger.debug("Obtaining Lock");
		synchronized (theMutex)
		{
			if (theLogger.isDebugEnabled()) theLogger.debug("Lock Obtained");
			
			// Any non-running state, or a missing thread, returns kNoDevice without contacting the
			// device.
			if(theMonitoringState == kMonitoringNotStarted || 
				theMonitoringState == kMonitoringStopped ||
				theMonitoringThread == null)
			{
				/*
				 * No monitoring device yet to assign this value
				 * to.  So fail immediately and let somebody else
				 * worry about it.
				 */
			}
			else
			{
				/*
				 * Pass along to the monitoring thread
				 */
				rc = theMonitoringThread.setValue(pOid,pValue);
			}
			
			// Leave Critical Section
		}
        if (theLogger.isDebugEnabled()) theLogger.debug("Lock Released");
		return rc;
	}

	/**
	 * Pause the monitor
	 */
	public void pauseMonitoring()
	{
		/*
		 * Enter Critical Section
		 */
		if (theLogger.isDebugEnabled()) theLogger.debug("Obtaining Lock");
		// Before stopping, the identity the running client found is kept, so resumeMonitoring can
		// hand it to the new client.
		synchronized (theMutex)
		{
			if (theLogger.isDebugEnabled()) theLogger.debug("Lock Obtained");
			
			/*
			 * If we were have a monitor thread have
			 * something to do here ...
			 */
			if(theMonitoringThread != null)
			{
				if (theLogger.isDebugEnabled()) theLogger.debug(theExecutionCounter + ":Pausing Monitoring");
				
				/*
				 * Save the device identity that was found
				 * and then stop the thread.
				 */
				theDeviceIdentity = theMonitoringThread.getDeviceIdentity();

				// stopMonitoring also bumps the execution counter, so work queued by the paused
				// client is rejected after a resume.
				stopMonitoring();
			}
			
			// Leave Critical Section
		}
        if (theLogger.isDebugEnabled()) theLogger.debug("Lock Released");
	}

	/**
	 * Resume the monitor
	 */
	public boolean resumeMonitoring()
	{
		boolean rc = false;

		/*
		 * Enter Critical Section
		 */
		if (theLogger.isDebugEnabled()) theLogger.debug("Obtaining Lock");
		// A resume needs an earlier startMonitoring, because theCommParameters is only set there.
		// A resume while a thread is running does nothing and returns false.
		synchronized (theMutex)
		{
			if (theLogger.isDebugEnabled()) theLogger.debug("Lock Obtained");
			
			if (theLogger.isDebugEnabled()) theLogger.debug(theExecutionCounter + ":Resuming Monitoring");

			/*
			 * Only start the monitor back up if we are not
			 * currently running and if we have had a start 
			 * called for us once in the past that means
			 * we have our comm parameters stored off.
			 */
			if(theMonitoringThread == null && theCommParameters != null)
			{
				/*
				 * We can start up
				 */
				rc = true;
				// The counter is not bumped here. The new client inherits the value that the
				// preceding stop already advanced.
				theMonitoringState = kMonitoringDevice;

				/*
				 * Start a new monitor process
				 */
				theMonitoringThread = new MicroLinkSlaveMonitorClient(
					theExecutionCounter, theMutex, this, theClient, theMicrolinkUsageMap,
					theCommParameters, theDeviceIdentity,
					theResourceLoader, theAgentHsm);
				theMonitoringThread.addDataUpdateListeners(theDataUpdateListeners);
				theMonitoringThread.startProcessing();

				if (theLogger.isDebugEnabled()) theLogger.debug(theExecutionCounter + ":Monitoring Resumed");
			}
			else if(theLogger.isDebugEnabled())
			{ 
				/*
				 * Just some debug messages about what had happened
				 */
				if(theMonitoringThread == null)
				{
					if (theLogger.isDebugEnabled()) theLogger.debug(theExecutionCounter + ":Monitoring already active");
				}
				else
				{
					if (theLogger.isDebugEnabled()) theLogger.debug(theExecutionCounter + ":Monitoring never active");
				}
			}
				
			
			// Leave Critical Section
		}
        if (theLogger.isDebugEnabled()) theLogger.debug("Lock Released");
        
		return rc;
	}

	/**
	 * This method is used to test whether
	 * a function is allowed to continue
	 * to execute or not.
	 * 
	 * @param pExecutionCounter - counter to test
	 * 
 	 * @return boolean should this thread continue to run
	 */
	public boolean shouldIRun(long pExecutionCounter)
	{
		boolean rc = false;
		// Only the current generation may run. A value from before any stop or start, including
		// one that wrapped, returns false.
		if(pExecutionCounter == theExecutionCounter)
		{
			rc = true;
		}
		return rc;
	}
		
	/**
	 * XPaths
	 * E.G. -  //collection[@name='BatterySystem1']/usage[@name='BatteryStatus']/fqun
	 * E.G. - //collection[@name='BatterySystem1']/usage[@name='BatteryStatus']
	 * 
	 * @param pXPATH
	 * @return String[] if not found, return is zero length, or if null is passed, returned length is zero.
	 */
	public String[] getFQUN(String pXPATH)
	{
		String[] rc = new String[0];
		/*
		 * If we are not monitoring a device
		 * don't even bother trying anything.
		 * Also make sure someone is creatively
		 * not trying to call us with null.
		 */
		if(theMonitoringThread != null && 
			pXPATH != null &&
			theMonitoringState == kMonitoringDevice)
		{
			/*
			 * Map directly ot the methodc of the monitoring
			 * thread, by leaving it's data usage detail black boxed
			 */
			rc = theMonitoringThread.getFQUN(pXPATH);
		}
		return rc;
	}
	
	/**
	 * Get the usage descriptor for a FQUN
	 * @param pFQUN
	 * @return Usage Descriptor or null if there is none that is unique
	 */
	public IUsageDescriptor getUsageDescriptor(String pFQUN)
	{
		/*
		 * If we are not monitoring a device
		 * don't even bother trying anything.
		 * Also make sure someone is creatively
		 * not trying to call us with null.
		 */
		IUsageDescriptor rc = null;
		if(theMonitoringThread != null && 
			pFQUN != null &&
			theMonitoringState == kMonitoringDevice)
		{
			/*
			 * Map directly ot the methodc of the monitoring
			 * thread, by leaving it's data usage detail black boxed
			 */
			rc = theMonitoringThread.getUsageDescriptor(pFQUN);
		}
		return rc;
	}
	
	/**
	 * Get the data from the data map to the best of it's abbility.
	 * @param pFQUN fqun of usage to get value for
	 * @return Object value of the usage as specified by pFQUN
	 * null is returned if the fqun cannot be found.
	 */
	public IUsageData getData(String pFQUN) {
	    /*
	     * Like other methods only call into the monitor
	     * if all systems go.  Use fast fail rules.
	     */
	    IUsageData rc = null;
		// getData returns null when monitoring is not active or pFQUN is null.
		if(theMonitoringThread != null && 
			pFQUN != null &&
			theMonitoringState == kMonitoringDevice)
		{
	        rc = theMonitoringThread.getData(pFQUN);
		}
	    return rc;
	}
	
	
	/**
	 * Set the data in the map to the best of it's abilbity.
	 * @param pFQUN
	 * @param pValueObject
	 */
	public void setData(String pFQUN, 
	                    Object pValueObject) 
	        throws MicroLinkWriteException, 
	               InvalidValueException, CommunicationException {

	    // When not monitoring, the call returns without error and writes nothing. Exceptions come
	    // only from the monitor client.
	    if(theMonitoringThread != null && 
	       pFQUN != null &&
		   theMonitoringState == kMonitoringDevice)
		{
	        theMonitoringThread.setData(pFQUN,pValueObject);
		}
	}

    
    /**
     * Register a listener that is handed to every monitor client started afterwards.
     */
    public void addDataUpdateListener(IDataUpdateListener pDataUpdateListener)
    {
    	// The list is copy-on-write, so adding a listener while a client walks the list is
    	// allowed.
    	if (theDataUpdateListeners != null){
    		theDataUpdateListeners.add(pDataUpdateListener);    	
    	}
    }
    
    /**
     * When shutdown has started, we need to populate data cache with the saved uL results so that 
     * meds can retrieve the result even thought it is not currently being monitored
     */
	public void sendShutdownStartedSignal() {
		// The signal is dropped when no monitor client exists. This runs without theMutex.
		if (theMonitoringThread != null) {
			theMonitoringThread.sendShutdownStartedSignal();
		}
	}

}
