package com.meldevo.m11.components.MicroLinkPowerSource.protocols.multi;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IMicroLinkUpdatablePublicDataCache;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolTranslatorClient;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReasonStateValue;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ITaskRunner;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.BaseProtocolTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.DeviceDetectionException;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.InitializingCommStateTask;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.MicroLinkProtocolTranslator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Timer;

/**
 * Routes calls to one subprotocol translator chosen from theSupportedPTs, and drives the
 * monitoring states through an InitializingCommStateTask that shares theMutex with this class.
 */
public abstract class BaseMultiProtocolTranslator extends BaseProtocolTranslator
	implements IProtocolTranslator, IProtocolTranslatorClient, ITaskRunner

{	
	// PROTOCOL ID NUMBERS
	//
	// The protocol ids double as indexes into theSupportedPTs.
	//
	protected static final String kMultiProtocolM11CfgSubKeyName = "Multi";
	/**
	 * Stored as a string and parsed with Integer.parseInt in the constructor, so a non-numeric
	 * stored value throws there rather than falling back to the default.
	 */
	protected static final String kProtocolIdKey = "Multi.ProtocolId";

	/**
	 * These ids are array indexes, so each must stay below nProtocols (4); a new protocol needs
	 * both a new id and a larger nProtocols.
	 */
	public static final int kProtocolUnknown = 0;
	public static final int kProtocolUpsLink = 1;
	public static final int kProtocolMicroLink = 2;
	public static final int kProtocolUSBHid = 3;
	/**
	 * Used when no protocol id has been stored yet.
	 */
	protected static final int kProtocolIdDefault = kProtocolMicroLink;


	// Protocol ids
	//
	protected int protocolId;

	// array of Supported protocols
	//
	protected static final int nProtocols = 4;
		
	/**
	 * Stays null only when no subprotocol is supported; every use below checks for null or uses
	 * instanceof.
	 */
	protected ISubprotocolTranslator theCurrentPT;
	protected ISubprotocolTranslator [] theSupportedPTs;
		
	// Device info
	//
	protected ICommParameters theCommParameters;
	protected IDeviceIdentity theDeviceIdentity;
	
	// -------------- Monitoring ----------------------

	private Timer theMonitoringThread;
	private InitializingCommStateTask theMonitoringTask;
	
		// Monitoring state identification
		private static final int kDeviceCommEst = 0;
		private static final int kDeviceCommNotEst = 1;
		private static final int kDeviceCommLost = 2;
		// State value of a data update that reports comm lost (CommunicationStateDO)
		private static final int kCommLostStateValue = 3;
		
		/**
		 * Values 0, 2 and 3 are set directly below: 0 while monitoring, 2 after stopMonitoring, 3
		 * after a failed connection; setValue and the data accessors act only in state 0 or 3, or
		 * only in 0.
		 */
		private int theMonitoringState = kDeviceCommNotEst;
	
		// Device Comm state
		//
		private int theDeviceCommState = kDeviceCommNotEst;		
		
		// Model Data
		//
		protected NoCommUpdatablePublicDataCache theNoCommModelDataCache = null;
	/**
	 * Generation number for monitoring tasks: stopMonitoring bumps it, and shouldIRun lets only a
	 * task created with the current value run, so tasks from an earlier start do nothing.
	 */
	protected long theExecutionCounter = 0;

	// Timeout values for INIT state and COMM LOST monitoring state
	//
	protected static final long kStartCommDetectInterval = 30 * 1000;
	/**
	 * Both intervals are 30 seconds, in milliseconds (30 * 1000 = 30000).
	 */
	protected static final long kCommLostDetectInterval = 30 * 1000;
		
	// Task names...
	private static final String kInitializingCommStateTask = "InitializingCommStateTask";


	//
	// Constructor
	//
	public BaseMultiProtocolTranslator (IProtocolTranslatorClient client,
									IPermanentStorage storage,
										ComponentID cid,
										Object m)
	{
		super (client, storage, cid, m, kMultiProtocolM11CfgSubKeyName, true);
		
		// Reset monitoring
		//
		theCurrentPT = null;

		// Must run before protocolId is used as an index, because subclasses fill their slots
		// here; any slot left empty stays null.
		theSupportedPTs = initSupportedPTs();

		// initialize the protocol to use
		//
		protocolId = Integer.parseInt (readValue (kProtocolIdKey,
												  Integer.toString (kProtocolIdDefault)));
		//
		// now point at the supported PT with this Id
		//
		theCurrentPT = theSupportedPTs [protocolId];

		// If the protocol that needs to be supported is notsupported
		//   fall back to the first supported one; If none supported
		//   then declare it not supported
		//
		if (theCurrentPT == null)
		{
			// Falls back to the lowest-numbered supported protocol, e.g. slot 2 when only
			// MicroLink is present.
			for (int i = 0; i < theSupportedPTs.length; i++)
			{
				if (theSupportedPTs [i] != null)
				{
					theCurrentPT = theSupportedPTs [i];
					break;
				}
			}
		}

		if (theCurrentPT == null)
		{
			// When no slot is filled, the translator reports itself as unsupported.
			theIsProtocolSupportedFlag = false;
		}
	}
	
	/**
	 * Subclasses override this method, call super, and fill slots by protocol id. It runs from the
	 * base constructor, so subclass field initializers have not run yet.
	 */
	protected ISubprotocolTranslator [] initSupportedPTs()
	{	// The subclass may want to add more handlers.
		//
		return new ISubprotocolTranslator [nProtocols];
	}
	

	//
	protected String readValue (String key, String defaultValue)
	{
		// Also returned unchanged when the read throws, so storage errors become the default
		// value.
		String theValue = defaultValue;

		try
		{
            // The cast assumes the stored value is a String; a ClassCastException is caught like
            // any other failure.
            theValue = (String)thePermanentStorage.readData (theComponentId, key);
		}
		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log ("Exception while reading " + key + " " + e);
		}

		return theValue;
	}

	/**
	 * Returns false instead of throwing, so callers must check the result.
	 */
	protected boolean writeValue (String key, String value)
	{
		boolean isOk = false;

		try
		{
            thePermanentStorage.writeData (theComponentId, key, value);
            isOk = true;
		}
		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log ("Exception while writing " + key + "=" + value +
							  "exception: " + e);
		}

		return isOk;
	}

	
	//
	// detectDevice
	// 
	@Override
	public IDeviceIdentity detectDevice (ICommParameters commParameters)
	{
		IDeviceIdentity idid = null;

		if (M11Debug.Development)
			M11Debug.log ("Obtaining Lock");
		
		synchronized (theMutex)
		{
			if (M11Debug.Development)
				M11Debug.log ("Lock Obtained");
			
			// loop through all supported protocol translators and
			//   try to detect a connected device...
			//
			for (int p = 0; p < theSupportedPTs.length; p++)
			{
				if (theSupportedPTs [p] != null)
				{
					if (M11Debug.Development)
						M11Debug.log ("Detect for " + theSupportedPTs [p]);

					// The first protocol that answers wins, so array order sets the detection
					// priority.
					idid = theSupportedPTs [p].detectDevice (commParameters);
					
					if (idid != null)
					{
						if (M11Debug.Development)
							M11Debug.log ("Device found = " + idid.getUPSModelName() +
										  " " + idid.getUPSSerialNumber());
							
						// OK, some device was found under the specified communication parameters.
						// (Note: this does not mean it is the same one we are monitoring...)
						//
						break;						
					}
				}
			}			
		}
		
		if (M11Debug.Development)
			M11Debug.log ("Lock Released");
		
		return idid;
	}

	//
	// setValue
	// 
	@Override
	public int setValue (ObjectId oid, Object oldValue)
	{
		// -11 is returned whenever the value is not forwarded.
		int status = -11;

		if (M11Debug.Development)
			M11Debug.log ("Obtaining Lock");
		
		synchronized (theMutex)
		{
			if (M11Debug.Development)
				M11Debug.log ("Lock Obtained");
			
			// Forward only while monitoring is neither in state 1 nor stopped (2)
			// and device communication is established
			//
			if ((theMonitoringState != 1) &&
				(theMonitoringState != 2) &&
				(theDeviceCommState == kDeviceCommEst) &&
				(theCurrentPT != null))
			{
				status = theCurrentPT.setValue (oid, oldValue);
			}
		}
		

		if (M11Debug.Development)
			M11Debug.log ("Lock Released");
		
		return status;
	}

	//
	// startMonitoring
	// 
	@Override
	public void startMonitoring (ICommParameters theCommParameters,
								 IDeviceIdentity theDeviceIdentity)
	{
		if (M11Debug.Development)
			M11Debug.log ("Obtaining Lock");
		
		synchronized (theMutex)
		{
			if (M11Debug.Development)
			{
				M11Debug.log ("Lock Obtained");
				M11Debug.log (theExecutionCounter + ":Starting Monitoring");
			}
				
			// Bumps theExecutionCounter, so any task still pending from an earlier start stops
			// running before the new task is built with the new value.
			stopMonitoring ();
			theMonitoringState = 0;
			this.theCommParameters = theCommParameters;
			this.theDeviceIdentity = theDeviceIdentity;


			// Start monitoring INIT
			//
			// Start monitoring device or looking for a device
			//
			theMonitoringTask =
				new InitializingCommStateTask (theExecutionCounter,
											   theMutex, this,
											   kStartCommDetectInterval);
			// Runs while theMutex is held; the task is given the same mutex object.
			theMonitoringTask.executeTask();

			if (M11Debug.Development)
				M11Debug.log (theExecutionCounter + ":Monitoring Started");
		}
			
		if (M11Debug.Development)
			M11Debug.log ("Lock Released");
	}

	//
	// stopMonitoring
	// 
	@Override
	public void stopMonitoring ()
	{
		if (M11Debug.Development)
			M11Debug.log ("Obtaining Lock");
		
		synchronized (theMutex)
		{
			if (M11Debug.Development)
				M11Debug.log ("Lock Obtained");
			
			// Wraps to 0 instead of overflowing into negative values.
			if (theExecutionCounter == Long.MAX_VALUE)
			{
				theExecutionCounter = 0;
			}
			else
			{
				theExecutionCounter++;
			}
				

			// Only the counter bump happens when monitoring is not running; the state fields are
			// left as they are.
			if ((theMonitoringThread != null) ||
				((theMonitoringState != 1) && (theMonitoringState != 2)))
			{
				if (M11Debug.Development)
					M11Debug.log (theExecutionCounter + ":Stopping Monitoring");
				
				theMonitoringState = 2;
				theDeviceCommState = kDeviceCommNotEst;
				if (theMonitoringTask != null)
				{
					theMonitoringTask.cancel ();
					theMonitoringTask = null;
				}
				if (theMonitoringThread != null)
				{
					theMonitoringThread.cancel ();
					theMonitoringThread = null;
				}

				if (theCurrentPT != null)
					theCurrentPT.stopMonitoring ();
				
				if (M11Debug.Development)
					M11Debug.log (theExecutionCounter + ":Monitoring Stopped");
			}
		}
			
		if (M11Debug.Development)
			M11Debug.log ("Lock Released");						 
	}
	
	
	//
	// interface IProtocolTranslatorClient implementation...
	//
	
	//-------------------------------------------------------------------------
	//
	// updateData = interface IProtocolTranslatorClient method implementation
	//
	@Override
	public void updateData (IPublicDataCache theModelData)
	{
		// Data of any other type is dropped without being forwarded.
		if ( ! (theModelData instanceof IMicroLinkUpdatablePublicDataCache) )
		{	
			// Only IMicroLinkUpdatablePublicDataCache instances are handled;
			// anything else is logged and ignored.
			
			if (M11Debug.Development)
			{
				M11Debug.log ("passed in IPublicDataCache is not an " +
					"instanceof IMicroLinkUpdatablePublicDataCache");
			}
			
			return;
		}


		if (theDeviceCommState == kDeviceCommEst)
		{
			
			// device is {now, still} communicating
			//

			theDeviceIdentity = theModelData.getDeviceIdentity();
			// Only forwarded while comm is established; otherwise the client gets only the no-comm
			// cache from taskCommNotEstablished.
			theClient.updateData (theModelData);

			// read the comm state value of the update
			//

			IReasonStateValue commStateValue = null;

			commStateValue = ((IMicroLinkUpdatablePublicDataCache)
							  theModelData).getCommStateValue();

			if ((commStateValue != null) &&
				(commStateValue instanceof IReasonStateValue) &&
				(commStateValue.getStateValue().intValue() == kCommLostStateValue))
			{
				// Comm lost: stop forwarding; taskDetectDevice then does a resume
				//
				theDeviceCommState = kDeviceCommLost;
			}
		}

		else
		{
			// do not forward "theModelData" b/c comm is not established
			//
			if (M11Debug.Development)
				M11Debug.log (theExecutionCounter	+
							  ":Not forwarding model update because not Comm Established");
		}
	}
	

	
	// -----------------------------------------------------------------------------------
	//	  
	// getProtocolMonitoringState = interface IProtocolTranslator method implementation
	//	  
	@Override
	public int getMonitoringState() 
	{
		return theMonitoringState;
	} 

	/**
	 * The task needs to check that it is proper for it to run, before it runs.
	 */
	@Override
	public boolean shouldIRun	( long theTaskExecutionCounter )
	{
		// A task whose counter is older than the current generation must not run.
		return (theTaskExecutionCounter == theExecutionCounter);
	}
	
	
	/**
	 *  Starts or resumes monitoring on the current protocol translator.
	 */
	@Override
	public IDeviceIdentity taskDetectDevice ()
		throws DeviceDetectionException
	{
		// Stays null, so the subprotocol is started with no identity and the task receives null.
		IDeviceIdentity validTaskDi = null;
			
		if (theDeviceCommState == kDeviceCommLost)
		{
			// Do a resume
			//
			theDeviceCommState = kDeviceCommEst;
			// Tries a resume after a comm loss; a full start is done only if the resume fails.
			if (theCurrentPT != null &&
				!theCurrentPT.resumeMonitoring())
			{
				// Oh No ... we have to start again
				//
				theCurrentPT.startMonitoring (theCommParameters,
											  validTaskDi);
			}																	  
		}
		else
		{
			theDeviceCommState = kDeviceCommEst;	
			if (theCurrentPT != null)
			{
				theCurrentPT.startMonitoring (theCommParameters,
											  validTaskDi);
			}
		}
			
		return validTaskDi;		
	}
		

	/**
	 * Task informs that device comm is established.
	 */
	@Override
	public void taskCommEstablished (IDeviceIdentity validTaskDi)
	{
		theMonitoringState = 0;
		theMonitoringTask = null;	
	}

	
	/**
	 *  Task informs that device comm couldn't be established.
	 */
	@Override
	public void taskCommNotEstablished (boolean getParameters,
										Integer errorFlag)
	{
		// Model Data
		//
		if (theDeviceCommState == kDeviceCommNotEst)
		{
			// A new cache marks the device as changed; the copy constructor keeps the previous
			// cache's parameters and marks the device as unchanged.
			if (getParameters)
			{			
				theNoCommModelDataCache = 
					new NoCommUpdatablePublicDataCache (theCommParameters,
														errorFlag);
			}
			else
			{
				theNoCommModelDataCache = 
					new NoCommUpdatablePublicDataCache (theNoCommModelDataCache,
														errorFlag);
			}
			// Send data to IP
			//
			theMonitoringState = 3;

			// Only runs while comm is not established, so a failure that arrives later does not
			// replace live data.
			theClient.updateData (theNoCommModelDataCache);
		}	
	}

	/**
	 * This method routes independent device requests to the
	 * theCurrentPT microlink protocol translator
	 * 
	 * @throws CommunicationException
	 */
	public String[] getFQUN(String zoneID) throws CommunicationException
	{
		// Returned empty when the current translator is not MicroLink.
		String[] fields = new String[0];
		
		if (theDeviceCommState != kDeviceCommEst)
		{
			throw new CommunicationException(
				"theDeviceCommState != kDeviceCommEst");
		}
	
		if (theMonitoringState != 0)
		{
			throw new CommunicationException(
				"theMonitoringState != kMonitoringDevice");
		}
		
		// Only MicroLink supports these zone and usage requests; for other protocols the default
		// value is returned.
		if (theCurrentPT instanceof MicroLinkProtocolTranslator)
		{
			fields = ((MicroLinkProtocolTranslator)theCurrentPT).
						getFQUN(zoneID);
		}
	
		return fields;
	}


	public IUsageDescriptor getUsageDescriptor(String oid) 
		throws CommunicationException
	{
		IUsageDescriptor descriptor = null;
	
		if (theDeviceCommState != kDeviceCommEst)
		{
			throw new CommunicationException(
				"theDeviceCommState != kDeviceCommEst");
		}
	
		if (theMonitoringState != 0)
		{
			throw new CommunicationException(
				"theMonitoringState != kMonitoringDevice");
		}

		if (theCurrentPT instanceof MicroLinkProtocolTranslator)
		{
			descriptor = ((MicroLinkProtocolTranslator)theCurrentPT).
								getUsageDescriptor(oid);
		}
		
		return descriptor;
	}

	
	
	public IUsageData getData(String oid) throws CommunicationException
	{
		IUsageData data = null;
		
		if (theDeviceCommState != kDeviceCommEst)
		{
			throw new CommunicationException(
				"theDeviceCommState != kDeviceCommEst");
		}
	
		if (theMonitoringState != 0)
		{
			throw new CommunicationException(
				"theMonitoringState != kMonitoringDevice");
		}
		
		if (theCurrentPT instanceof MicroLinkProtocolTranslator)
		{
			data = ((MicroLinkProtocolTranslator)theCurrentPT).getData(oid);
		}
		
		return data;
	}



	public void setData(String oid, Object data)
			throws CommunicationException, 
			MicroLinkWriteException,
			InvalidValueException
	{
		if (theDeviceCommState != kDeviceCommEst)
		{
			throw new CommunicationException(
				"theDeviceCommState != kDeviceCommEst");
		}
	
		if (theMonitoringState != 0)
		{
			throw new CommunicationException(
				"theMonitoringState != kMonitoringDevice");
		}

		if (theCurrentPT instanceof MicroLinkProtocolTranslator)
		{
			((MicroLinkProtocolTranslator)theCurrentPT).setData(oid, data);
		}
	}



	public void addDataUpdateListener (IDataUpdateListener l)
	{
		// Has no state check, and the listener is dropped when the current translator is not
		// MicroLink.
		if (theCurrentPT instanceof MicroLinkProtocolTranslator)
		{
			((MicroLinkProtocolTranslator)theCurrentPT).
					addDataUpdateListener (l);
		}
	}	
}
