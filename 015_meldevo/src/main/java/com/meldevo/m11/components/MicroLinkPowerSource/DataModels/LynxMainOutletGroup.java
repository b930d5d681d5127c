/*
 * Models the main outlet group of a MicroLink device. Its turn-off, stay-off and turn-on countdown
 * settings are held locally and persisted, while the live status and the turn-on countdown are
 * read from or written to the device. The constructor restores the persisted settings and then
 * loads value ranges from the device's usage descriptors. Usage names are resolved through
 * getFullFQUN against the FQUNs found by discoverFQUNs. Outlet status is derived from the UPS
 * status bit field. The getters and setters are synchronized on the instance.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.IMainOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumerationUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.debug.M11Debug;

/**
 * Defines the Lynx main MicroLink outlet group
 */
public class LynxMainOutletGroup extends AbstractOutletGroup implements IMainOutletGroup, IMicroLinkOutletSupport
{
	/**
	 * collectionTemplate
	 */
	private static final String kMOGFQUNTemplate = "%s.%s";
	/**
	 * Set by discoverFQUNs; getFullFQUN returns it for any usage name containing a dot.
	 */
	private String theUPSStatusFQUN = null;//Fully Qualified UPSStatus Usage
	
	/**
	 * Defaults kept until a persisted Integer replaces them in the constructor or a setter changes
	 * them.
	 */
	private int theTurnOffCountdownSetting = 30;
	private int theStayOffCountdownSetting = 8;
	private int theTurnOnCountdownSetting = 0;
	/**
	 * Last value passed to setStayOffCountdown; it starts at 0, so a first call with 0 writes
	 * nothing.
	 */
	private int theStayOffCountdown = 0;
		
    /**
     * 
     * @param aMicroLinkSlave
     * @param aPermanentStorageDevice
     * @param aComponentId
     */
    public LynxMainOutletGroup(IMicroLinkSlave aMicroLinkSlave, IPermanentStorage aPermanentStorageDevice, ComponentID aComponentId)
    {
    	super(aMicroLinkSlave, aPermanentStorageDevice, aComponentId, 0);
    	theOutletGroup = ISwitchedOutletGroup.OutletGroup.MOG;
		
    	Object obj;
    		
    	// A stored value that is missing or not an Integer leaves the default in place; the keys
    	// match those written by the setters below.
    	obj = readData("TurnOff");
		if(obj != null && obj instanceof Integer)
		{
			theTurnOffCountdownSetting = ((Integer)obj).intValue();
		}
		obj = readData("StayOff");
		if(obj != null && obj instanceof Integer)
		{
			theStayOffCountdownSetting = ((Integer)obj).intValue();
		}
		obj = readData("TurnOn");
		if(obj != null && obj instanceof Integer)
		{
			theTurnOnCountdownSetting = ((Integer)obj).intValue();
		}
		
		// Runs after the settings are restored, because the ranges come from the device rather
		// than from storage.
		updateMinMaxValues();
    }
	
	/*
	 * @see com.meldevo.datamodel.IOutletGroup#getOutletGroupIndex()
	 */
	public synchronized int getOutletGroupIndex()
	{
		return theIndex;
	}

	public String getOutletLabel()
	{
		return super.getOutletLabel("MainOutletGroupLabel");
	}
	
	public synchronized String getOutletName()
	{
		return "";
	}
	
	public synchronized int getOutletStatus()
	{
		// Reads the UPS status usage on every call and caches the translated bits in
		// theOutletStatus before returning them.
		theOutletStatus = translateUPSStatusToOutletStatus(getData(theUPSStatusFQUN).toInteger());
		return theOutletStatus;
	}
		
	public synchronized int getStayOffCountdownSetting()
	{
		return theStayOffCountdownSetting;
	}

	public synchronized int getTurnOffCountdownSetting()
	{
		return theTurnOffCountdownSetting;
	}
	
	public synchronized int getTurnOnCountdown()
	{
		// The turn-on countdown is not cached, unlike the countdown settings: it is read from and
		// written to usage 2F on the device each time.
		return getData("2F").toInteger();
	}
		
	public synchronized int getTurnOnCountdownSetting()
	{
		return theTurnOnCountdownSetting;
	}
	
	public boolean isLoadShedding_supported()
	{
		return false;
	}
	
	public boolean isOutletNameSupported()
	{
		return false;
	}
	
	public synchronized boolean isMainOutlet()
	{
		return true;
	}
	
	public synchronized boolean ispcbeOutlet()
	{
		return true;
	}

	public synchronized void setOutletName(String aName)
	{
		
	}

	public synchronized void setPCBEOutlet(boolean aPCBEOutlet)
	{
		
	}
	
	public synchronized void setStayOffCountdown(int aStayOffCountdown)
	{
		// Each setter writes to storage only when the value differs from the one held, so
		// repeating the same value causes no write.
		if(aStayOffCountdown != theStayOffCountdown)
		{
			theStayOffCountdown = aStayOffCountdown;
			writeData("StayOffCountdown",theStayOffCountdown);
		}
	}

	public synchronized void setStayOffCountdownSetting(int aStayOffCountdownSetting)
	{
		if(aStayOffCountdownSetting != theStayOffCountdownSetting)
		{
			theStayOffCountdownSetting = aStayOffCountdownSetting;
			writeData("StayOff",theStayOffCountdownSetting);
		}
	}
	
	public synchronized void setTurnOffCountdownSetting(int aTurnOffCountdownSetting)
	{
		if(aTurnOffCountdownSetting != theTurnOffCountdownSetting)
		{
			theTurnOffCountdownSetting = aTurnOffCountdownSetting;
			writeData("TurnOff",theTurnOffCountdownSetting);
		}
	}	
	
	public synchronized void setTurnOnCountdownSetting(int aTurnOnCountdownSetting)
	{
		if(aTurnOnCountdownSetting != theTurnOnCountdownSetting)
		{
			theTurnOnCountdownSetting = aTurnOnCountdownSetting;
			writeData("TurnOn",theTurnOnCountdownSetting);
		}
	}
	
	/**
	 * Set Turn-On CountDown
	 * @param theTurnOnCountdown
	 */
	public synchronized void setTurnOnCountdown(int theTurnOnCountdown)
	{
		setData("2F",theTurnOnCountdown);
	}
	
	/*
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.DataModels.AbstractOutletGroup#discoverFQUNs()
	 */
	protected void discoverFQUNs()
	{
		try
		{
			// Only the first FQUN returned by each query is used; any failure, including an empty
			// result, is logged and leaves the remaining fields unchanged.
			theCollectionFQUN = theMicroLinkSlave.getFQUN("//collection[@name='OutputSystem']/fqun")[0];
			theUPSStatusFQUN = theMicroLinkSlave.getFQUN("//usage[@name='UPSStatus_BF']/fqun")[0];
		} 
		catch(Exception e)  
		{
			M11Debug.log("There was an error while querying the device for FQUNs: "+e);
		}
	}

	protected String getFullFQUN(String aUsage)
	{
		String result = "";
	    // Any name containing a dot maps to the UPS status FQUN, whatever the rest of the name is.
	    // Other names are joined to the collection FQUN with a dot, so usage 2D in collection C
	    // gives C.2D.
	    if (aUsage.contains("."))
	    {
	    	result = theUPSStatusFQUN;
	    }
	    else
	    {
	    	result = String.format(kMOGFQUNTemplate, new Object[] { theCollectionFQUN, aUsage });
	    }
		return result;
	}
		
	protected void updateMinMaxValues()
	{
		try
		{
	    	// The stay-off setting range is fixed at 8 to 300 rather than taken from a descriptor.
	    	theMinStayOffCountdownSetting = 8;
			theMaxStayOffCountdownSetting = 300;
			
	    	String fqun;
	    	IEnumerationDescriptor ed	 = null;
	    	IBinaryPointIntegerDescriptor bpid = null;
	    	
	    	fqun = getFullFQUN("2D");
			// Each range is applied only when the device returns a descriptor. A
			// CommunicationException skips all later lookups and leaves those limits as they were.
			ed = (IEnumerationDescriptor)theMicroLinkSlave.getUsageDescriptor(fqun);
			if(ed != null)
			{
				// For usage 2D only the end index is used, as the maximum for both the turn-off
				// setting and the countdown.
				theMaxTurnOffCountdownSetting = ed.getEnumRange().getEndIndex(); 
				theMaxTurnOffCountdown = ed.getEnumRange().getEndIndex();
			}

			fqun = getFullFQUN("2E");
			ed = (IEnumerationDescriptor)theMicroLinkSlave.getUsageDescriptor(fqun);
			if(ed != null)
			{
				theMinStayOffCountdown = ed.getEnumRange().getStartIndex(); 
				theMaxStayOffCountdown = ed.getEnumRange().getEndIndex();
			}
			
			fqun = getFullFQUN("AD");
			ed = (IEnumerationDescriptor)theMicroLinkSlave.getUsageDescriptor(fqun);
			if(ed != null)
			{
				theMaxTurnOnCountdownSetting = ed.getEnumRange().getEndIndex();
				theMinTurnOnCountdown = ed.getEnumRange().getStartIndex(); 
				theMaxTurnOnCountdown = ed.getEnumRange().getEndIndex();
			}
			
			// Usage 30 has a binary-point integer descriptor; casting its min and max to int drops
			// any fraction, so 12.75 becomes 12.
			fqun = getFullFQUN("30");
			bpid = (IBinaryPointIntegerDescriptor)theMicroLinkSlave.getUsageDescriptor(fqun);
			if(bpid != null)
			{
				theMinMinimumReturnRuntimeSetting = (int)bpid.getMin();
				theMaxMinimumReturnRuntimeSetting = (int)bpid.getMax();
			}			
			// A zero maximum name length matches getOutletName returning an empty string and
			// isOutletNameSupported returning false.
			theMaxNameLength = 0;
		}
		catch(CommunicationException ce)
		{
			M11Debug.log("Problem retrieving descriptor for min and max values: "+ce);
		}
	}
	
	/*
     * @see com.meldevo.m11.components.MicroLinkPowerSource.DataModels.IMicroLinkOutletSupport#getStayOffDelay()
     */
    public IUsageData getStayOffDelay()
    {
    	// Each delay wraps the locally held setting, not a device reading, with the descriptor of
    	// its countdown usage. These are 2E for stay-off, 2D for turn-off and AD for turn-on, the
    	// same usages updateMinMaxValues reads.
    	return getDelay("2E",theStayOffCountdownSetting);
    }
    
    /*
     * @see com.meldevo.m11.components.MicroLinkPowerSource.DataModels.IMicroLinkOutletSupport#getTurnOffDelay()
     */
    public IUsageData getTurnOffDelay()
    {
    	return getDelay("2D",theTurnOffCountdownSetting);
    }
    
    /*
     * @see com.meldevo.m11.components.MicroLinkPowerSource.DataModels.IMicroLinkOutletSupport#getTurnOnDelay()
     */
    public IUsageData getTurnOnDelay()
    {
    	return getDelay("AD",theTurnOnCountdownSetting);
    }
    
    /**
     * getDelay
     * Wraps a delay setting with the enumeration descriptor of the given usage.
     * @return The delay, or null if the descriptor could not be fetched
     */
    private IUsageData getDelay(String fqun, int setting)
    {
    	MicroLinkEnumerationUsageData data = null;
    	try
    	{
    		String fullFQUN = getFullFQUN(fqun);
    		// A CommunicationException leaves data null, so callers receive null instead of an
    		// exception.
    		data = new MicroLinkEnumerationUsageData(setting, (IEnumerationDescriptor)theMicroLinkSlave.getUsageDescriptor(fullFQUN));
    	}
    	catch (CommunicationException e) 
    	{
    		//Problem fetching the descriptor so return null
    	}
    	return data;
    }
	
    private int translateUPSStatusToOutletStatus(int upsStatus){

        int value = 0;
        try {

            // Any one of bits 0x0002, 0x0004 or 0x0008 gives STATE_ON; if none of them is set, the
            // value stays 0.
            if ((upsStatus & 0x0002) == 0x0002){
            	value = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            }else if ((upsStatus & 0x0004) == 0x0004){
            	value = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            }else if ((upsStatus & 0x0008) == 0x0008){
            	value = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            }

            // Bit 0x0200 adds PENDING_OFF_DELAY on top of the state. For example, 0x0202 gives
            // STATE_ON plus PENDING_OFF_DELAY, and 0x0200 alone gives only PENDING_OFF_DELAY.
            if ((upsStatus & 0x0200) == 0x0200){
            	
            	// Only the exact value 0x0244 is excluded: it still yields STATE_ON through bit
            	// 0x0004 but no pending flag, whereas 0x0246 gets both.
            	if (upsStatus == 0x0244){
            		//This exact status is not reported as power off pending
            	}
            	else{
            		//Power off pending is on 
            		value +=ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_OFF_DELAY.getuLBitFieldValue();
            	}
            }

            return value;
        }
        catch (RuntimeException e) {
            
            M11Debug.log("Error translating UPSStatus_BF to OutletStatus_BF");
            // Runtime errors are logged and then rethrown unchanged to the caller.
            throw e;
        }
    }
	
}
