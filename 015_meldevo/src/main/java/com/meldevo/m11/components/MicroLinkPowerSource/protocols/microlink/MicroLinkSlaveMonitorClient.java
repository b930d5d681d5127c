/*
 * Keeps a live data model of the attached MicroLink device and hands it to a protocol translator
 * client after every update. The constructor loads the master dictionary from permanent storage
 * and builds the DOM from it; without a dictionary the DOM stays null and startProcessing()
 * refuses to start. Each update from the inherited run loop goes through processUpdate(), which
 * either derives a new data cache from the previous one or, when the identity changed, repopulates
 * the DOM and rebuilds every data object, then updates them and publishes the cache. getData()
 * shares theModelDataCacheLock with processUpdate(), while setData() turns a value into typed
 * usage data and writes it through the slave engine.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink;

import com.meldevo.lib.microlink.Usage;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageDescriptorFactory;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBinaryPointIntegerUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumerationUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkStringUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolTranslatorClient;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.dataobjects.CommunicationStateDO;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.dataobjects.MicroLinkDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.SerializationCompressUtil;
import com.meldevo.m11.debug.M11Debug;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MicroLinkSlaveMonitorClient extends MicroLinkSlaveClient
{
	private IProtocolTranslatorClient thePTClient;
	/**
	 * Filled by the data objects' reset() calls during a rebuild; its values become theUpdateList.
	 */
	private Map<String, IMicroLinkDataObject> theFqunDataObjectMap;
	/**
	 * Rebuilt on identity change: slot 0 holds the communication state object, and slots 1 to n
	 * hold one object per FQUN from the DOM.
	 */
	private IMicroLinkDataObject[] theDataObjectList;
	private MicroLinkUpdatablePublicDataCache theModelDataCache = null;
	/**
	 * The cache reference is swapped by processUpdate() and read by getData() only while this lock
	 * is held.
	 */
	private Object theModelDataCacheLock = new Object();
	private MicroLinkDeviceIdentity theDeviceIdentity = null;
	private List<IMicroLinkDataObject> theUpdateList = new ArrayList<IMicroLinkDataObject>();
	
	private MicroLinkDOM theMicroLinkDOM;
	/**
	 * Becomes true at the first DOM population; until then only updates with comm state 3 are
	 * processed.
	 */
	private boolean theIsDOMInited = false;

	//Listener handed to each new data cache built from a previous one.
	private IDataUpdateListener theDataUpdateListener;
	
	/**
	 * When the dictionary cannot be read, returns early, leaving theMicroLinkDOM, thePTClient and
	 * theDeviceIdentity null and theXmlInterpreter as the default factory set by the superclass.
	 */
	public MicroLinkSlaveMonitorClient(long theExecutionCounter, Object theCommStateTaskMutex, IMicroLinkSlaveClientRunner theRunner, IProtocolTranslatorClient thePTClient, IPermanentStorage theStorage, ComponentID theComponentID, ICommParameters theParameters, MicroLinkDeviceIdentity theDeviceIdentity, IProtocolResourceLoader theResourceLoader)
	{
		super(theExecutionCounter, theCommStateTaskMutex, theRunner, theStorage, theComponentID, theParameters, theResourceLoader);
		Map<String, Serializable> theDictionary = null;
		try
		{
			Object theDictionary2 = theStorage.readData(new ComponentID("MicroLinkPowerSource"), "MasterDictionary");
			// The dictionary is stored either as a byte array, which SerializationCompressUtil
			// turns back into the map and which is logged with its version and MD5, or as the map
			// itself.
			if (theDictionary2 instanceof byte[])
			{
				theDictionary = (Map<String, Serializable>) SerializationCompressUtil.byteArray2object((byte[])theDictionary2);
				M11Debug.log(String.format("Version: %s(%s)", getDictVersion(theDictionary), toHashString((byte[])theDictionary2)));
			}
			else
			{
				theDictionary = (Map<String, Serializable>) theDictionary2;
			}
		}
		catch (Exception theException)
		{
			M11Debug.log(M11Debug.kSeverityCritical, "Exception retrieving 'MasterDictionary' from Config file. Skipping DOM creation!!." + theException);
			return;
		}

		theXmlInterpreter = new UsageDescriptorFactory(theDictionary);
		theMicroLinkDOM = new MicroLinkDOM(theXmlInterpreter);
		
		this.thePTClient = thePTClient;
		this.theDeviceIdentity = theDeviceIdentity;
	}
	
	/**
	 * Returns the dictionary's "Version" entry when it is a String, otherwise the fixed label "<
	 * 22".
	 */
	private Object getDictVersion(Map<String, Serializable> theDictionary)
	{
		String aRet = "< 22";
		Object aVersion = theDictionary.get("Version");
		if (aVersion instanceof String)
		{
			aRet = (String)aVersion;
		}
		return aRet;
	}
	
	/**
	 * Hex digest of the dictionary bytes for the log: the 16 MD5 bytes become 32 upper-case hex
	 * characters, or "n/a" if MD5 is unavailable.
	 */
	private String toHashString(byte[] theBytes)
	{
		String aRet = "n/a";
		StringBuilder aBuf = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(theBytes);
			byte[] aDigest = md.digest();
			aBuf = new StringBuilder();
			for (byte aByte : aDigest)
			{
				// %02X on a Byte prints negative values as unsigned, so byte -1 gives "FF" rather
				// than a sign-extended value.
				aBuf.append(String.format("%1$02X", aByte));
			}
		}
		catch (NoSuchAlgorithmException theException)
		{
			M11Debug.log("Exception thrown during digest computation of MasterDictionary: " + theException);
		}
		if (aBuf != null)
		{
			aRet = aBuf.toString();
		}
		return aRet;
	}

	/**
	 * Skips starting entirely when the constructor could not build the DOM, so such an instance
	 * never gets an update thread or a slave engine.
	 */
	public void startProcessing()
	{
		if (theMicroLinkDOM != null)
		{
			super.startProcessing();
		}
		else
		{
			M11Debug.log(M11Debug.kSeverityCritical, "DOM was not created -> NOT starting MicroLink processing.");
		}
	}
	
	public int setValue(ObjectId theId, Object theValue)
	{
		return -11;
	}
	
	public MicroLinkDeviceIdentity getDeviceIdentity()
	{
	   return theDeviceIdentity;
	}

	/**
	 * Runs on the update thread. Because theModelDataCacheLock is held for the whole update,
	 * getData() sees either the previous cache or the new one after it has been fully updated.
	 */
	protected void processUpdate(IMicrolinkUpdate theMicrolinkUpdate)
	{
		if (theActiveFlag && theMicrolinkUpdate != null)
		{
			synchronized (theModelDataCacheLock)
			{
				//Comm state 3: communication established
				boolean isCommEstablished = theMicrolinkUpdate.getCommState() == 3;
		
				// Example: a first update with comm state 3, serial "A" and no stored identity
				// yields mask 1, which forces a rebuild.
				int aChangedIdentityMask = changedIdentity(theMicrolinkUpdate, isCommEstablished);
		
				if (!theIsDOMInited && !isCommEstablished)
				{
					if (M11Debug.Development) M11Debug.log("MicroLinkSlaveMonitorClient.processUpdate() - ignoring update not inited yet.");
				}
				else
				{
					// With mask 0 but no cache yet, for instance comm state 3 with a null serial
					// and no identity, the rebuild branch below still runs.
					if (aChangedIdentityMask == 0 && theModelDataCache != null)
					{				   
				      //Identity unchanged: derive the new cache from the previous one
				      theModelDataCache = new MicroLinkUpdatablePublicDataCache(theModelDataCache, theDataUpdateListener);
					}
					else
					{
				      theDeviceIdentity = new MicroLinkDeviceIdentity(theCommParameters, theMicrolinkUpdate.getSerialNumber(), theMicrolinkUpdate.getModelName());
		
				      // This fresh cache is built without theDataUpdateListener; only caches
				      // derived in the branch above are given it.
				      theModelDataCache = new MicroLinkUpdatablePublicDataCache(theDeviceIdentity, aChangedIdentityMask);
		
				      Map<String, IMicroLinkDataObject> aMap = new HashMap<String, IMicroLinkDataObject>();
		
						if (theMicroLinkDOM == null)
						{
							M11Debug.log(M11Debug.kSeverityCritical, "MicroLinkSlaveMonitorClient.processUpdate - MicroLinkDOM == null!!");
							// theDeviceIdentity and theModelDataCache have already been replaced
							// when this return is taken, and nothing is published.
							return;
						}

						theMicroLinkDOM.populate(theMicrolinkUpdate);
						theIsDOMInited = true;
						
						// Reading aFqunList[0] below requires the DOM to report at least one FQUN.
						String[] aFqunList = theMicroLinkDOM.getAllUsageFQUNs();
						
				      //We're going to use an array so we can change the order of the elements;
				      theDataObjectList = new IMicroLinkDataObject[aFqunList.length + 1];
				      //Place the comm state at the start of the array
				      theDataObjectList[0] = new CommunicationStateDO(false, theMicroLinkDOM.getUsageDescriptor(aFqunList[0]));
		
				      // Example: FQUNs [a, b, c] give [comm state for a, a, b, c], so the first
				      // FQUN's descriptor is used by both slot 0 and slot 1.
				      for (int i = 1; i < theDataObjectList.length; i++)
				      {
							theDataObjectList[i] = new MicroLinkDataObject(aFqunList[i-1], false, theMicroLinkDOM.getUsageDescriptor(aFqunList[i-1]));
				      }
		
				      // Reset runs in array order, so the communication state object in slot 0
				      // handles the report before the per-FQUN objects.
				      for (int i = 0; i < theDataObjectList.length; i++)
				      {
				      		//Here the data objects will consume the first set of data from the report and update their internal state.
							theDataObjectList[i].reset(aMap, isCommEstablished, theMicrolinkUpdate, theModelDataCache);
				      }
				      
				      theFqunDataObjectMap = aMap;
							// From here on only the map's values are updated, so a data object
							// that is in theDataObjectList but not in the map receives no further
							// update() calls.
							theUpdateList = new ArrayList<IMicroLinkDataObject>(theFqunDataObjectMap.values());
				      
				      theModelDataCache.setIsLynxDSP(theMicroLinkDOM.getIsLynxDSP());
				      theModelDataCache.setMicrolinkSeriesID((theMicroLinkDOM.getMicrolinkSeriesID()));
					}
		
			      //Afterwards, we will consume the remaining data and send the entire set
			      for (IMicroLinkDataObject theDataObject : theUpdateList)
			      {				
			      	if (theDataObject != null)
			         {  			
			      		theDataObject.update(theMicrolinkUpdate, theModelDataCache);
  			         }  	
			        }
					
			        // The runner check and the send both happen under the mutex passed in by the
			        // creator, so other holders of that mutex cannot run between a positive check
			        // and updateData().
			        synchronized(theCommStateTaskMutex)
			        {
			            if (theActiveFlag && theRunner.shouldIRun(theAssociatedExecutionCounter))
			            {
			              	thePTClient.updateData(theModelDataCache);
			            }
			            else
			            {
			                if (M11Debug.Development) M11Debug.log(theAssociatedExecutionCounter +
			                    ":Not sending model update because I am stopped.");
			            }
			        }
				}
			}
		}
	}

	//Determines whether the object model has to be recreated; the returned
	//mask has bit 1 set when the device identity changed.
	private int changedIdentity(IMicrolinkUpdate theMicrolinkUpdate, boolean isCommEstablished )
	{
		// Value 1 is the only flag set here, and any nonzero mask sends processUpdate() into a
		// rebuild.
		int aChangedIdentityMask = 0;

		if (isCommEstablished)
		{
			//If we have no model, than something changed
			String aUpsSerialNumber = theMicrolinkUpdate.getSerialNumber();
			boolean isUPSChanged = false;
			if (theDeviceIdentity == null)
			{
				isUPSChanged = aUpsSerialNumber != null;
				if (M11Debug.Development) M11Debug.log(theAssociatedExecutionCounter + ":Comm Established - No current device identity");
			}
			else
			{
                String aCurrentSerialNumber = null;
				// A stored identity without a UPS is treated as having a null serial number.
				if (theDeviceIdentity.isUPSPresent())
				{
					aCurrentSerialNumber = theDeviceIdentity.getUPSSerialNumber();
				}
				else 
				{
					if (M11Debug.Development) M11Debug.log(theAssociatedExecutionCounter + ":Comm Established - No current UPS present");
				}
				
				// Example: stored null and new "B" counts as a change, stored null and new null
				// does not, and stored "A" with new null counts as a change through equals().
				if (aCurrentSerialNumber == null)
				{
					isUPSChanged = aUpsSerialNumber != null;
				}
				else
				{
					isUPSChanged = !aCurrentSerialNumber.equals(aUpsSerialNumber);
				}
				
				if (isUPSChanged && M11Debug.Development) M11Debug.log(theAssociatedExecutionCounter + ":Comm Established - Current UPS SN=" + aCurrentSerialNumber + "  New UPS SN=" +
                  		aUpsSerialNumber);
			}
			if (isUPSChanged)
			{
				aChangedIdentityMask |= 1;
				if (M11Debug.Development) M11Debug.log(theAssociatedExecutionCounter + ":Comm Established - UPS identity changed");
			
			}
		}
		else
		{
			// Without comm, the mask is 1 only when there is no identity yet, and processUpdate()
			// still ignores such an update until the DOM is inited.
			if (theDeviceIdentity == null)
			{
				if (M11Debug.Development) M11Debug.log(theAssociatedExecutionCounter + ":Comm Not Established - full identity change");

				aChangedIdentityMask |= 1;
			}
			else
			{
				//Comm was lost; the identity stays as it is.
				if (M11Debug.Development) M11Debug.log(theAssociatedExecutionCounter + ":Comm Lost - no identity changed");
			}
		}
		return aChangedIdentityMask;
	}


	protected void init()
	{
	}

	protected void term()
	{
	}

	protected String getThreadName()
	{
		return "MicroLinkSlaveMonitorClient #" + theAssociatedExecutionCounter;
	}
	
	/**
	 * Returns an empty array, never null, when the DOM was not built or the request is null.
	 */
	public String [] getFQUN(String theRequestedFQUN)
	{
		String[] aFQUN;
		
		if ((theMicroLinkDOM != null) && (theRequestedFQUN != null))
		{
			aFQUN = theMicroLinkDOM.getFQUN(theRequestedFQUN);
		}
		else
		{
			aFQUN = new String[0];
		}
		return aFQUN;
	}

    /**
     * Returns null when the DOM was not built or the request is null.
     */
    public IUsageDescriptor getUsageDescriptor(String theRequestedFQUN)
    {
    	IUsageDescriptor aRet = null;
    	if ((theMicroLinkDOM != null) && (theRequestedFQUN != null))
    	{
    		aRet = theMicroLinkDOM.getUsageDescriptor(theRequestedFQUN);
    	}
        return aRet;
    }
    
		/**
		 * Reads under theModelDataCacheLock, so the value never comes from a cache that
		 * processUpdate() is still filling. Returns null before the first cache exists or for a
		 * null request.
		 */
		public IUsageData getData(String theRequestedFQUN)
		{
			IUsageData aRet = null;
			synchronized (theModelDataCacheLock)
	    {
				if ((theModelDataCache != null) && (theRequestedFQUN != null))
	    	{
	        aRet = theModelDataCache.getValue(theRequestedFQUN);
	    	}
	    }
	    return aRet;
		}
		
	/**
	 * Checks the arguments, the descriptor and the Usage in turn, raising InvalidValueException on
	 * each failure, then picks the usage data class that matches the descriptor's kind.
	 */
	public void setData(String theRequestedFQUN, Object theDataToSet) throws MicroLinkWriteException , InvalidValueException
	{
		if (theRequestedFQUN == null || theDataToSet == null)
		{
			if (M11Debug.Development) M11Debug.log("null passed in");
			throw new InvalidValueException("MicroLinkSlaveMonitorClient.setData() - null passed in");
		}
		IUsageDescriptor aDescriptor = getUsageDescriptor(theRequestedFQUN);
		if (aDescriptor == null)
		{
			if (M11Debug.Development) M11Debug.log("No IUsageDescriptor found for fqun: " + theRequestedFQUN);
			throw new InvalidValueException("MicroLinkSlaveMonitorClient.setData() - getUsageDescriptor(" + theRequestedFQUN + ") returned null");
		}
	
		Usage aUsage = theMicroLinkDOM.getUsage(theRequestedFQUN);
	
		if (aUsage == null)
		{
			if (M11Debug.Development) M11Debug.log("No Usage found for fqun: " + theRequestedFQUN);
			throw new InvalidValueException("MicroLinkSlaveMonitorClient.setData() - No Usage found for fqun: " + theRequestedFQUN);
		}
	
		IUsageData anIUsageData = null;
	
		if (aDescriptor instanceof IBinaryPointIntegerDescriptor)
		{
			anIUsageData = new MicroLinkBinaryPointIntegerUsageData(theDataToSet, (IBinaryPointIntegerDescriptor)aDescriptor);
		}
		else if (aDescriptor instanceof IEnumerationDescriptor)
		{
			anIUsageData = new MicroLinkEnumerationUsageData(theDataToSet, (IEnumerationDescriptor)aDescriptor);
		}
		else if (aDescriptor instanceof IBitFieldDescriptor)
		{
			anIUsageData = new MicroLinkBitFieldUsageData(theDataToSet, (IBitFieldDescriptor)aDescriptor);
		}
		else if (aDescriptor instanceof IStringDescriptor)
		{
			anIUsageData = new MicroLinkStringUsageData(theDataToSet, (IStringDescriptor)aDescriptor);
		}
	
		// Writes through theSlaveEngine, which startProcessing() creates and stopProcessing()
		// clears.
		anIUsageData.writeMicroLinkData(aUsage, theSlaveEngine);
	}

	/**
	 * Keeps a single listener, replacing any earlier one; it reaches a cache only when
	 * processUpdate() derives that cache from the previous one.
	 */
	public void addDataUpdateListener(IDataUpdateListener theDUL)
	{
		theDataUpdateListener = theDUL;
		if (M11Debug.Development) M11Debug.log(String.format("addDataUpdateListener(%s) called", theDUL.getClass().getName()));
	}

}
