/*
 * Runs MicroLink monitoring for one device by owning at most one MicroLinkSlaveMonitorClient at a
 * time. Start, stop, pause, resume, detection and value writes all go to it under the shared
 * mutex. Each stop advances an execution counter, and each monitor client is built with the
 * counter value current when it starts. The client asks shouldIRun whether that number still
 * matches, so an older client learns it has been replaced. Pause keeps the comm parameters and the
 * identity held by the running client, so resume can rebuild a client without new input.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink;

import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolTranslatorClient;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.BaseProtocolTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.multi.ISubprotocolTranslator;
import com.meldevo.m11.debug.M11Debug;

public class MicroLinkProtocolTranslator extends BaseProtocolTranslator implements ISubprotocolTranslator, MicroLinkSlaveClient.IMicroLinkSlaveClientRunner
{

    /**
     * Passed to the base constructor as its configuration sub-key argument.
     */
    private final static String kMicrolinkProtocolM11CfgSubKeyName = "Microlink";
	protected final static int kMonitoringDevice = 0;
	protected final static int kMonitoringNotStarted = 1;
	protected final static int kMonitoringStopped = 2;
	/**
	 * Starts as not-started, becomes monitoring on start or resume, and becomes stopped on stop;
	 * the read and write helpers below act only while it is monitoring.
	 */
	protected int theMonitoringState = kMonitoringNotStarted;
	protected MicroLinkSlaveMonitorClient theMonitoringThread;
	/**
	 * Generation number of the current monitor client; see shouldIRun.
	 */
	protected long theExecutionCounter = 0;
    protected ICommParameters theCommParameters;
    protected MicroLinkDeviceIdentity theDeviceIdentity;
    private IProtocolResourceLoader theResourceLoader;

    public MicroLinkProtocolTranslator (IProtocolTranslatorClient theClient, IPermanentStorage thePersistentStorage, ComponentID theComponentId, Object theConfigurationData, IProtocolResourceLoader theResourceLoader)
    {
        super (theClient, thePersistentStorage, theComponentId, theConfigurationData, kMicrolinkProtocolM11CfgSubKeyName, true);
        this.theResourceLoader = theResourceLoader;
    }
    
	@Override
	public void startMonitoring (ICommParameters theCommParameters, IDeviceIdentity theIdentity)
	{
		if( M11Debug.Development ) M11Debug.log(theExecutionCounter + ":Starting Monitoring");

		if( M11Debug.Development ) M11Debug.log ("Obtaining Lock");
		synchronized (theMutex)
		{
			if( M11Debug.Development ) M11Debug.log ("Lock Obtained");
			// Java monitors are reentrant, so calling stopMonitoring while holding theMutex is
			// allowed. It retires any previous client and advances the counter before the new
			// client captures it.
			stopMonitoring ();	// stop anything going on before starting a new monitoring 
			theMonitoringState = kMonitoringDevice;
			this.theCommParameters = theCommParameters;
			// Any other identity type is dropped, and the new client is started with a null
			// identity.
			if (theIdentity instanceof MicroLinkDeviceIdentity)
			{
				theDeviceIdentity = (MicroLinkDeviceIdentity) theIdentity;
			}
			else
			{
				theDeviceIdentity = null;
			}
			theMonitoringThread = new MicroLinkSlaveMonitorClient (theExecutionCounter, theMutex, this, theClient, thePermanentStorage, theComponentId, this.theCommParameters, theDeviceIdentity, theResourceLoader);
			theMonitoringThread.startProcessing ();
			if( M11Debug.Development ) M11Debug.log(theExecutionCounter + ":Monitoring Started");
		}
		if( M11Debug.Development ) M11Debug.log ("Lock Released");
	}
	
	@Override
	public void stopMonitoring ()
	{

		if( M11Debug.Development ) M11Debug.log ("Obtaining Lock");
		// The new counter is set inside the synchronized block.
		synchronized (theMutex)
		{
		    if( M11Debug.Development ) M11Debug.log ("Lock Obtained");
		    // Wraps to 0 instead of overflowing to a negative value, so after Long.MAX_VALUE the
		    // next generation is 0. The counter advances even when no client exists, so a repeated
		    // stop still changes it.
		    if (theExecutionCounter == Long.MAX_VALUE)
		    	theExecutionCounter = 0;
		    else
		    	theExecutionCounter++;
			if (theMonitoringThread != null)
			{
				if( M11Debug.Development ) M11Debug.log(theExecutionCounter + ":Stopping Monitoring");
				// The state is marked stopped only when a client was running; a stop before any
				// start leaves kMonitoringNotStarted.
				theMonitoringState = kMonitoringStopped;
				theMonitoringThread.stopProcessing ();
				theMonitoringThread = null;
				if( M11Debug.Development ) M11Debug.log(theExecutionCounter + ":Monitoring Stopped");
			}
		}
		if( M11Debug.Development ) M11Debug.log ("Lock Released");
	}

	@Override
	public IDeviceIdentity detectDevice (ICommParameters theCommParameters)
	{
		if( M11Debug.Development ) M11Debug.log ("Entering");
	    IDeviceIdentity theIdentity = null;
	    
		if( M11Debug.Development ) M11Debug.log ("Obtaining Lock");
        synchronized (theMutex)
        {
    		if( M11Debug.Development ) M11Debug.log ("Lock Obtained");
            // The lock is held for the whole detection, so no start, stop or value write can
            // interleave with it; the detect client is stopped after detectDevice returns.
            MicroLinkSlaveDetectClient theDetectThread = new MicroLinkSlaveDetectClient (theMutex, thePermanentStorage, theComponentId, theCommParameters, theResourceLoader);
    		theDetectThread.startProcessing ();
    		theIdentity = theDetectThread.detectDevice ();
    		theDetectThread.stopProcessing ();
        }
        if( M11Debug.Development ) M11Debug.log ("Lock Released");
		if( M11Debug.Development ) M11Debug.log ("detectDevice completed: " + theIdentity);
		return theIdentity;

	}
		
    /**
     * This method sets an ObjectId+Object combination where the
     * Object's type is dependent on the ObjectId.
     * 
     * @param theOID     The ObjectId to be set
     * @param theObjToBeSet    The object to be set given the ObjectId
     * 
     */
    @Override
    public int setValue (ObjectId theOID, Object theObjToBeSet)
    {
    	// Stays -11 and is returned unchanged when no monitor is running; otherwise the client's
    	// own result code is returned.
    	int resultCode = -11;
			if( M11Debug.Development ) M11Debug.log ("Obtaining Lock");
			synchronized (theMutex)
			{
				if( M11Debug.Development ) M11Debug.log ("Lock Obtained");
				if (theMonitoringState == kMonitoringNotStarted || theMonitoringState == kMonitoringStopped || theMonitoringThread == null)
		    	{
				}
				else
				{
					resultCode = theMonitoringThread.setValue (theOID, theObjToBeSet);
		    	}
			}
    	if( M11Debug.Development ) M11Debug.log ("Lock Released");
    	return resultCode;
    }
    
	@Override
	public void pauseMonitoring ()
	{
		if( M11Debug.Development ) M11Debug.log ("Obtaining Lock");
		synchronized (theMutex)
		{
			if( M11Debug.Development ) M11Debug.log ("Lock Obtained");
			if (theMonitoringThread != null)
			{
				if( M11Debug.Development ) M11Debug.log(theExecutionCounter + ":Pausing Monitoring");
				// Saves the identity the client currently holds, which may differ from the one
				// given to startMonitoring, so that resume restarts with it. stopMonitoring then
				// advances the counter.
				theDeviceIdentity = theMonitoringThread.getDeviceIdentity ();
				stopMonitoring ();
			}
		}
		if( M11Debug.Development ) M11Debug.log ("Lock Released");
	}
	
	@Override
	public boolean resumeMonitoring ()
	{
		boolean theRetVal = false;
		if( M11Debug.Development ) M11Debug.log ("Obtaining Lock");
		synchronized (theMutex)
		{
			if( M11Debug.Development ) M11Debug.log ("Lock Obtained");
			if( M11Debug.Development ) M11Debug.log(theExecutionCounter + ":Resuming Monitoring");
			// Needs comm parameters from an earlier startMonitoring and no running client. The new
			// client takes the counter value already advanced by the pause, so the paused client
			// stays retired. For example, start gives generation 1, pause moves the counter to 2,
			// and resume builds a client with 2.
			if (theMonitoringThread == null && theCommParameters != null)
			{
				theRetVal = true;
				theMonitoringState = kMonitoringDevice;
				theMonitoringThread = new MicroLinkSlaveMonitorClient (theExecutionCounter, theMutex, this, theClient, thePermanentStorage, theComponentId, this.theCommParameters, theDeviceIdentity, theResourceLoader);
				theMonitoringThread.startProcessing ();
				if( M11Debug.Development ) M11Debug.log(theExecutionCounter + ":Monitoring Resumed");
			}
			else
			{
				if( M11Debug.Development )
				{
					// In this branch a null client means no comm parameters were ever stored.
					if (theMonitoringThread == null)
					{
						M11Debug.log(theExecutionCounter + ":Monitoring never active");
				    }
					else
					{
						M11Debug.log(theExecutionCounter + ":Monitoring already active");
					}
				}
			}
		}
		if( M11Debug.Development ) M11Debug.log ("Lock Released");
		return theRetVal;
	}

    @Override
    public boolean shouldIRun(long theThreadNumber)
    {
    	// Called by monitor clients; it returns false once a stop has moved the counter past the
    	// number the client was built with.
    	return (theThreadNumber == theExecutionCounter);
    }

	public String[] getFQUN (String theXPath)
	{
		// Returns an empty array, not null, when no monitor is active or the path is null.
		String[] theFQUNs = new String[0];
		if( theMonitoringThread != null && theXPath != null && theMonitoringState == kMonitoringDevice)
		{
			theFQUNs = theMonitoringThread.getFQUN (theXPath);
		}
		return theFQUNs;
	}

	/**
	 * This getter and the two methods below return null or do nothing unless a client exists, the
	 * name is non-null and the state is monitoring.
	 */
	public IUsageDescriptor getUsageDescriptor (String theFQUN)
	{
		IUsageDescriptor theUsageDescriptor = null;

		if( theMonitoringThread != null && theFQUN != null && theMonitoringState == kMonitoringDevice)
		{
			theUsageDescriptor =  theMonitoringThread.getUsageDescriptor (theFQUN);
		}
		
		return theUsageDescriptor;
	}

	public IUsageData getData (String theFQUN)
	{
		IUsageData theUsageData = null;

		if( theMonitoringThread != null && theFQUN != null && theMonitoringState == kMonitoringDevice)
		{
			theUsageData =  theMonitoringThread.getData (theFQUN);
		}
		
		return theUsageData;
	}

	public void setData (String theFQUN, Object theNewValue) throws MicroLinkWriteException, InvalidValueException
	{
		// Skipped without error when not monitoring; failures from the client's write propagate as
		// MicroLinkWriteException or InvalidValueException.
		if( theMonitoringThread != null && theFQUN != null && theMonitoringState == kMonitoringDevice)
		{
			theMonitoringThread.setData (theFQUN, theNewValue);
		}
	}

	public void addDataUpdateListener (IDataUpdateListener iDataUpdateListener)
	{
		// The listener is registered on the current client only; nothing here hands it to a client
		// created later by startMonitoring or resumeMonitoring. With no client, a critical message
		// is logged and the listener is dropped.
		if (null != theMonitoringThread)
		{
			theMonitoringThread.addDataUpdateListener (iDataUpdateListener);
		}
		else
		{
			M11Debug.log (M11Debug.kSeverityCritical,"Could not add DataUpdateListener, theMonitoringThread = null");
		}
	}
}
