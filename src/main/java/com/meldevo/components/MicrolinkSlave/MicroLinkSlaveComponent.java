/*
 * Manages the link to a UPS through a table of protocol translators indexed by protocol id, and
 * passes data access on to the selected one. The constructor picks a protocol id: 4 for USB and 1
 * for serial, replaced by a stored id when the config has one. It then builds the table and
 * selects a current translator, falling back if that id has none. startTranslator begins
 * monitoring with a comm bundle, and setCommParameters can swap the translator or port while
 * running. updateData receives the public data cache and sets theIsDOMInitialised, which the data
 * getters and setData check before doing anything, so those calls only work after a
 * comm-established update.
 */
package com.meldevo.components.MicrolinkSlave;

import com.meldevo.components.AgentHSM.AgentHsmSignal;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IDeviceIdentity;
import com.meldevo.components.MicrolinkSlave.Interfaces.IMicroLinkUpdatablePublicDataCache;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolTranslator;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolTranslatorClient;
import com.meldevo.components.MicrolinkSlave.Interfaces.IPublicDataCache;
import com.meldevo.components.MicrolinkSlave.Interfaces.IReasonStateValue;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.protocols.CommParameters;
import com.meldevo.components.MicrolinkSlave.protocols.microlink.MicroLinkProtocolTranslator;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.interfaces.IMicrolinkSlaveConfigData;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Acts as the client that the translators are built with (each receives this), so updateData is
 * the way device state gets back into this component.
 */
public class MicroLinkSlaveComponent implements IMicroLinkSlave, IProtocolTranslatorClient
{
	private static final Logger theLogger = Logger.getLogger(MicroLinkSlaveComponent.class);
	
	private static final String kProtocolIdKey = "ProtocolId";
	
	private static final String kSerialPortKey = "SerialPort";
	
	/**
	 * An integer constant that means communications with a UPS device
	 *  have been established.
	 */
	private static final int kDeviceCommEst = 0;
	
    /**
     * Set true only by updateData, once comms are established and both model name and serial
     * number are non-empty. Cleared by stopTranslator and by any update that does not report comms
     * established.
     */
    private boolean theIsDOMInitialised = false;
    
	private IProtocolTranslator  theCurrentPT;
	
	/**
	 * Slots are indexed by protocol id. Several slots can hold the same translator object, and the
	 * unused slots stay null.
	 */
	private IProtocolTranslator[] theSupportedPTs;
	
	/**
	 * One lock object is handed to every translator built in initSupportedPTs, so the serial and
	 * USB instances share it.
	 */
	private Object		theMutexPT = new Object();

	private Map<String, Serializable> theMicrolinkUsageMap;

	private int 		theProtocolId;

	private String		theSerialPort;

	/**
	 * Starting these at empty strings means the first identified device always counts as new,
	 * because updateData only compares names that are non-empty.
	 */
	private String theUPSSerialNumber = "";
	
	private String theUPSModelName = "";
	
	private boolean theIsLynxDSP = false;
	
	/**
	 * A value of -1 means no series is known; it is restored whenever comms are reported lost.
	 */
	private int theMicrolinkSeriesID = -1;
	
	private int theMicrolinkSeriesDataVersion = -1;
	
    /**
     * Copy-on-write lets updateData iterate listeners while addDataUpdateListener adds to the
     * list, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<IDataUpdateListener> theDataUpdateListeners = new CopyOnWriteArrayList<IDataUpdateListener>();
    
    private IAgentHsm      theAgentHSM;
	
	/************************************************************************
	 * STATICS
	 ***********************************************************************/
	
	static
	{	// Initialise the set of supported protocols to none.
		// Runs once, when the class loads, before any instance builds a comm bundle.
		CommParameters.setSupportedProtocols(new int[0]);
	}
	
	/************************************************************************
	 * CONSTRUCTORS
	 ***********************************************************************/
	public MicroLinkSlaveComponent(IMicrolinkSlaveConfigData agent, IAgentHsm theAgentHSM)
	{
		// With null config, the else branch below defaults to USB (id 4) with no usage map.
		if (agent != null)
		{
			this.theMicrolinkUsageMap = agent.getMicrolinkUsageMap();
			this.theSerialPort = agent.getPortName();
			if (agent.getIsUsbDevice())
			{
				theLogger.info("USING USB for UPS Comms");
				this.theProtocolId = 4;
			}
			else
			{
				theLogger.info(String.format("USING Serial port %s for UPS Comms", this.theSerialPort));				
				this.theProtocolId = 1;
			}
			// The protocol the UPS was found on, when stored, is kept: the UPS link protocols reach a
			// UPS that speaks no MicroLink through the master engine (5 and 7 on USB, 2 and 6 serial).
			if (agent.getProtocolId() != null)
			{
				// The stored id is unboxed here; it wins over the USB/serial choice made just
				// above.
				this.theProtocolId = agent.getProtocolId();
			}
		}
		else
		{
			theLogger.error("MicroLinkSlaveComponent() constructor called with null config data!!");
			this.theMicrolinkUsageMap = null;
			this.theSerialPort = "USB";
			this.theProtocolId = 4;
		}
		this.theAgentHSM = theAgentHSM;
		// Must come after the usage map and HSM fields are set, because initSupportedPTs passes
		// both into each translator it creates.
		initProtocolTranslators();
	}
    
	private void initProtocolTranslators()
	{
		theSupportedPTs = initSupportedPTs();
		// Attempt to select the default Protocol Translator...
		theCurrentPT = selectTranslator(theProtocolId);
		
		// Example: a stored id of 3 (empty slot) or 9 (out of range) gives null here, so serial id
		// 1 is tried next.
		if (theCurrentPT == null)
		{	// If that's not possible, attempt to select the Serial Protocol as the PT to use...
			theProtocolId = 1;
			theCurrentPT = selectTranslator(theProtocolId);
			if (theCurrentPT == null)
			{	// If all else fails, just pick the first one that's not null.
				// Returns -1 when every slot is null; theCurrentPT then stays null and
				// startTranslator only logs an error.
				int failover = findTranslator();
				if (failover != -1)
				{
					theProtocolId = failover;
					theCurrentPT = selectTranslator(failover);
				}
			}
		}
	}

	public void startTranslator()
	{	
		if (theCurrentPT != null)
		{
			// The bundle carries theProtocolId, so when ids 5 and 7 share the USB translator, the
			// id in the bundle is what tells them apart.
			theCurrentPT.startMonitoring(makeCommBundle(), null);
			if(theAgentHSM != null)
			{
				// The INITIALISING_COMM event fires only when a translator exists; a null HSM is
				// tolerated.
				theAgentHSM.fireHsmEvent(AgentHsmSignal.INITIALISING_COMM);
			}
		}
		else
		{
			theLogger.error("theCurrentPT == null!!, unable to establish UPS Comms");
		}
		
	}
	
	public void stopTranslator()
	{
		 if (theCurrentPT != null) { theCurrentPT.stopMonitoring();	}
		 // After a stop, every flag-guarded getter throws until a later update reports comms
		 // established again.
		 theIsDOMInitialised = false;
	}
	
	/**
	 * Forwards the shutdown-started signal to the current protocol translator.
	 */
	public void sendShutdownStartedSignal() 
	{
		if (theCurrentPT != null) { theCurrentPT.sendShutdownStartedSignal(); }
	}

	protected int setCommParameters(ICommParameters theCommParameters)
	{
		// Return codes: 0 means applied or nothing to change, -18 means no translator for the
		// requested id, -19 means the port parameters were rejected.
		int rc = 0;
	
		ICommParameters tmpParams  = makeCommBundle();
		int currentProtocolId      = tmpParams.getProtocolId();
		int newProtocolId          = theCommParameters.getProtocolId();
		String serialPort          = theCommParameters.getCommProperty(kSerialPortKey);
		
		// The switch path is also taken when no translator is current, even if the id is
		// unchanged.
		if (currentProtocolId != newProtocolId || theCurrentPT == null)
		{	// attempt to change protocols and ports...
			IProtocolTranslator newPT = selectTranslator(newProtocolId);
			
			if (newPT != null)
			{
				boolean isPortChange = false;
				
				if (serialPort == null)
				{
					isPortChange = true;
					if (serialPort != null)
					{
						this.theSerialPort = serialPort;
					}
				}
				if (isPortChange)
				{	// Here when all is OK to change ports
					this.theProtocolId = newProtocolId;
					
					// so use new settings to turn on the selected PT...
					if (theCurrentPT != null)
					{
						theCurrentPT.stopMonitoring();
					}
					
					// The new translator must be assigned before makeCommBundle runs, so the
					// bundle uses its parameter list and the new id. The old translator was
					// stopped first, so at most one of the two is monitoring.
					theCurrentPT = newPT;
					
					theCurrentPT.startMonitoring(makeCommBundle(), null);
				}
				else
				{ rc = -19; }	// Port parameters were unacceptable.
			}
			else if (newPT == null)
			{	// No translator available for the requested protocol
				rc = -18;
			}
			else
			{ rc = -19; }	// Port parameters were unacceptable.
		}
		else
		{	// Same protocol: restart monitoring if the serial port has changed.
			// Same protocol with no port in the request leaves monitoring untouched and returns 0.
			// theCurrentPT is non-null here, because a null translator sends control to the branch
			// above.
			if (serialPort != null)
			{
				if (!serialPort.equals(tmpParams.getCommProperty(kSerialPortKey)))
				{
					// The field is updated before the restart so the fresh bundle carries the new
					// port.
					this.theSerialPort = serialPort;

					theCurrentPT.stopMonitoring();
				
					theCurrentPT.startMonitoring(makeCommBundle(), null);
				}
				else
				{
					rc = 0;
				}
			}
		}
		return rc;
	}
	
	protected IProtocolTranslator selectTranslator( int ptId)
	{
		IProtocolTranslator newPT = null;
		
		// Ids outside 0..length-1 give null instead of an exception; with the 8-slot table, ids 0
		// and 3 also give null.
		if (ptId >= 0 && ptId < theSupportedPTs.length)
		{
			newPT = theSupportedPTs[ptId];
		}
		
		return newPT;
	}
	
	protected ICommParameters makeCommBundle()
	{
		String[] xportDscrptrs;
		
		if (theCurrentPT != null)
		{
			xportDscrptrs = theCurrentPT.getCommParameterList();
		}
		else
		{
			xportDscrptrs = new String[0];
		}
		// A new bundle is built on each call. The serial port property is set even on USB ids,
		// using whatever theSerialPort holds.
		ICommParameters comms  = CommParameters.getInstance(Integer.toString(theProtocolId), xportDscrptrs);
		comms.setCommProperty(kSerialPortKey, theSerialPort);
		return comms;
	}
	
	protected int findTranslator()
	{
		int failover = -1;
		
		// The lowest filled index wins; with the table built in initSupportedPTs, that is 1.
		for (int i = 0; i < theSupportedPTs.length; i++)
		{
			if (theSupportedPTs[i] != null)
			{
				failover = i;
				break;
			}
		}
		return failover;
	}
	
	/**
	 * Creates the known PT objects (serial and USB), indexed by protocol id.
	 * @return the array of protocol translators
	 */
	@SuppressWarnings("unused")
	protected IProtocolTranslator[] initSupportedPTs()
	{
		int[] supportedPTs = null;
		int cnt = 0;
		// Sized 8 so that index 7 (UPS link on USB) fits; slots 0 and 3 stay null.
		IProtocolTranslator[] possiblePTs = new IProtocolTranslator[8];
		
		// Two separate translator instances are built, one for the serial-side ids and one for the
		// USB-side ids. Both get this component, the shared mutex, the usage map and the HSM.
		possiblePTs[1] 
		       = new MicroLinkProtocolTranslator(this, theMutexPT, null, theMicrolinkUsageMap, theAgentHSM);
		cnt++;
		possiblePTs[4] 
		        = new MicroLinkProtocolTranslator(this, theMutexPT, null, theMicrolinkUsageMap, theAgentHSM);
		cnt++;
		// the same translators serve the UPS link protocols; the comm bundle's id picks the device
		possiblePTs[5] = possiblePTs[7] = possiblePTs[4];
		possiblePTs[2] = possiblePTs[6] = possiblePTs[1];
		cnt += 4;

		
		// Build the array of supported PT entries.
		if (cnt > 0)
		{
			supportedPTs = new int[cnt];
			cnt = 0;
			for (int j = 0; j < possiblePTs.length; j++)
			{
				if (possiblePTs[j] != null)
				{
					supportedPTs[cnt++] = j;
				}
			}
		}
		
		return possiblePTs;
	}
	
	@Override
	public IUsageData getData(String fqun) throws CommunicationException
	{
		IUsageData data = null;
        // The flag is checked before the translator type, so an uninitialised component throws
        // even when the translator could not answer anyway.
        if(theIsDOMInitialised == false)
        {
        	throw new CommunicationException("MicroLink engine has not been inited yet.");
        }
        // Translators that are not MicroLinkProtocolTranslator yield null here rather than an
        // exception.
        if (theCurrentPT instanceof MicroLinkProtocolTranslator)
        {
        	data = ((MicroLinkProtocolTranslator)theCurrentPT).getData(fqun);
        }
		return data;
	}
	

	@Override
	public String[] getFQUN(String entityFullKey) throws CommunicationException
	{
		// The empty array default means callers get a zero-length result, not null, when the
		// translator is of another type.
		String[] data = new String[0];
        if(theIsDOMInitialised == false)
        {
        	throw new CommunicationException("MicroLink engine has not been inited yet.");
        }
        if (theCurrentPT instanceof MicroLinkProtocolTranslator)
        {
        	data = ((MicroLinkProtocolTranslator)theCurrentPT).getFQUN(entityFullKey);
        }
		return data;
	}

	@Override
	public IUsageDescriptor getUsageDescriptor(String entityFullKey) throws CommunicationException
	{
		IUsageDescriptor data = null;
        if(theIsDOMInitialised == false)
        {
        	throw new CommunicationException("MicroLink engine has not been inited yet.");
        }
        if (theCurrentPT instanceof MicroLinkProtocolTranslator)
        {
        	data = ((MicroLinkProtocolTranslator)theCurrentPT).getUsageDescriptor(entityFullKey);
        }
		return data;
	}

	@Override
	public void setData(String fqun, Object data) throws MicroLinkWriteException, CommunicationException
	{
        if(theIsDOMInitialised == false)
        {
        	throw new CommunicationException("MicroLink engine has not been inited yet.");
        }
        if (theCurrentPT instanceof MicroLinkProtocolTranslator)
        {
        	try
			{
        		((MicroLinkProtocolTranslator)theCurrentPT).setData(fqun, data);
			}
			catch (CommunicationException e)
			{
				// A comms failure maps to ERROR_UNKNOWN and an invalid value maps to
				// ERROR_INVALID_VALUE_TYPE. The new exception's cause is the caught exception's
				// own cause, not the caught exception.
				MicroLinkWriteException ex = new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_UNKNOWN);
				ex.initCause(e.getCause());;
				throw ex;
			}
			catch (InvalidValueException e)
			{
				MicroLinkWriteException ex = new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_INVALID_VALUE_TYPE);
				ex.initCause(e.getCause());;
				throw ex;
			}
        }
	}
	
	public void updateData(IPublicDataCache data)
	{
		// data must be non-null; its identity is read before the type check, even though only
		// updatable caches are acted on.
		IDeviceIdentity identity = data.getDeviceIdentity();
		if (data instanceof IMicroLinkUpdatablePublicDataCache)
		{
			Integer stateValue = null;
			IReasonStateValue reasonStateValue = 
			((IMicroLinkUpdatablePublicDataCache)data).getCommStateValue();
			if(reasonStateValue != null && reasonStateValue instanceof IReasonStateValue)
			{
				stateValue = reasonStateValue.getStateValue();
			}
			
			// A null state value, or any value other than kDeviceCommEst, takes the comms-lost
			// branch below.
			if (stateValue != null && kDeviceCommEst == stateValue)
			{
				
				String newModelName   = identity.getUPSModelName();
				String newSerialNum = identity.getUPSSerialNumber();
				// These three fields are refreshed on every established update, whether or not the
				// device identity changed.
				theIsLynxDSP = ((IMicroLinkUpdatablePublicDataCache)data).isLynxDSP();
				theMicrolinkSeriesID = ((IMicroLinkUpdatablePublicDataCache)data).getMicrolinkSeriesID();
				theMicrolinkSeriesDataVersion = ((IMicroLinkUpdatablePublicDataCache)data).getMicrolinkSeriesDataVersion();
				// Example: state 0 with model set but an empty serial number stores the series
				// fields, but leaves the flag and stored identity unchanged. COMMS_EST is still
				// fired below.
				if(newModelName != null && newModelName.length() > 0 && newSerialNum != null && newSerialNum.length() > 0)
				{
			        // Mark the data model as initialised once the device is identified
			        if(theIsDOMInitialised == false)
			        {
			        	theIsDOMInitialised = true;
			        }
			        
					// Now check if it really is a new device.
					if (!newModelName.equals(theUPSModelName) || !newSerialNum.equals(theUPSSerialNumber))
					{	// update instance data with any data that is known new.
						theUPSModelName = newModelName;
						theUPSSerialNumber = newSerialNum;

						theLogger.info(String.format("updateData() - new device discovered: %s / %s", 
								theUPSModelName.trim(), theUPSSerialNumber.trim()));
						if(theLogger.isDebugEnabled())
							theLogger.debug("theIsLynxDSP = " + theIsLynxDSP);
						if(theLogger.isDebugEnabled())
							theLogger.debug("theMicrolinkSeriesID = " + theMicrolinkSeriesID);
						if(theLogger.isDebugEnabled())
							theLogger.debug("theMicrolinkSeriesDataVersion = " + theMicrolinkSeriesDataVersion);
					}
				}
		        // Send an HSM signal to assert this Communications With UPS
		        // device has been established
		        if(theAgentHSM != null)
		        {
		            // With an HSM present, the identity's model name and serial number must be
		            // non-null here, since both are trimmed.
		            this.theAgentHSM.setUPSModelName(identity.getUPSModelName().trim());
		            this.theAgentHSM.setUPSSerialNumber(identity.getUPSSerialNumber().trim());
		        	this.theAgentHSM.fireHsmEvent(AgentHsmSignal.COMMS_EST);
		        }
		    }
			else // theIsDOMInitialised = false when comms are lost
		    {
				this.theIsDOMInitialised = false;
				theIsLynxDSP = false; // Device is not Lynx DSP anymore as comms are lost
				theMicrolinkSeriesID = -1;
				theMicrolinkSeriesDataVersion = -1;
			}
			// Update listeners
			for(IDataUpdateListener listener : theDataUpdateListeners)
			{
				listener.setIsLynxDSP(this.theIsLynxDSP); 
			}
		}
	}
    
    public void addDetectCallbackListener(IDetectCallback callback)
    {
    	// Needs a non-null HSM, although the constructor accepts null.
    	theAgentHSM.addDetectCallbackListener(callback);
    }

    public boolean isLynxDSP() throws CommunicationException
	{
        if(theIsDOMInitialised == false)
        {
            throw new CommunicationException("MicroLink engine has not been inited yet.");
        }
        return theIsLynxDSP;
	}
    
    public int getMicrolinkSeriesID() throws CommunicationException
    {
        if(theIsDOMInitialised == false)
        {
            throw new CommunicationException("MicroLink engine has not been inited yet.");
        }
        return theMicrolinkSeriesID;    	
    }
    
    public int getMicrolinkSeriesDataVersion() throws CommunicationException
    {
        if(theIsDOMInitialised == false)
        {
            throw new CommunicationException("MicroLink engine has not been inited yet.");
        }
        return theMicrolinkSeriesDataVersion;    	
    }

    public void addDataUpdateListener(IDataUpdateListener listener)
    {
    	if(listener != null)
    	{
    		// The listener is kept here for the updates from updateData and is also registered
    		// with the translator current at this moment only. A translator selected later by
    		// setCommParameters does not receive it.
    		theDataUpdateListeners.add(listener);
    		
    		// Also register the listener with the current translator
            if (theCurrentPT instanceof MicroLinkProtocolTranslator)
            {
            	((MicroLinkProtocolTranslator)theCurrentPT).addDataUpdateListener(listener);
            }
    	}
    }
}
