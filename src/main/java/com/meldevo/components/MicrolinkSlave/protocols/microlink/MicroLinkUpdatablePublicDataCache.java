package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.lib.microlink.UsageNameDictionary;
import com.meldevo.components.MicrolinkSlave.Interfaces.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBinaryPointIntegerUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumerationUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.IAllowedValues;
import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IDeviceIdentity;
import com.meldevo.components.MicrolinkSlave.Interfaces.IMicroLinkUpdatablePublicDataCache;
import com.meldevo.components.MicrolinkSlave.Interfaces.IPublicDataCache;
import com.meldevo.components.MicrolinkSlave.Interfaces.IReasonStateValue;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.dataobjects.CommunicationStateDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains the cached information received from the uLink API's. Provides
 * methods to access and update this data.
 */
public class MicroLinkUpdatablePublicDataCache 
	implements IPublicDataCache, IMicroLinkUpdatablePublicDataCache
{

	/**
	 * No identity has changed
	 */
	public static final int kNoIdentityChanged = 0;
	
	/**
	 * Ups identity has changed
	 */
	public static final int kUpsIdentityChanged = 1;
	
	/**
	 * The identity is shared by reference with any instance built from this one by the copy
	 * constructor.
	 */
	private IDeviceIdentity theDeviceIdentity;
	//mutable.
	private Map<String,IUsageData> theDataValues = new HashMap<String, IUsageData>();
	/**
	 * Values from the previous cache instance; empty for a cache built by the first constructor,
	 * so no update events are raised from it.
	 */
	private Map<String,IUsageData> theOldDataValues = new HashMap<String, IUsageData>();
	
	/**
	 * Allowed values, access masks and formatters are carried over to the next instance by shallow
	 * copy, so the entries themselves are shared.
	 */
	private Map theAllowedDataValues = new HashMap();
	private Map<String,Integer> theDataAccessValues = new HashMap<String, Integer>();
	private Map theDataFormatterValues = new HashMap();
	
	/**
	 * Only the first constructor sets this; an instance built from an old one always reports
	 * false.
	 */
	private boolean theUPSChangedFlag = false;
	
	/**
	 * Starts as Unknown until CommunicationStateDO reports a state, and is not carried over by the
	 * copy constructor.
	 */
	private IReasonStateValue theCommStateValue = CommunicationStateDO.kUnknownReasonStateValue;
	private boolean theIsLynxDSP = false;
	private int theMicrolinkSeriesID = 0;

	/**
	 * Null for a cache built by the first constructor, so setValue never notifies from such an
	 * instance.
	 */
	private List<IDataUpdateListener> theDataUpdateListeners;

	private int theMicrolinkSeriesDataVersion = 0;

	/**
	 * Constructor
	 * @param theDeviceIdentity
	 * @param changedFlags bit 0 set: UPS identity changed
	 */
	public MicroLinkUpdatablePublicDataCache(IDeviceIdentity theDeviceIdentity, int changedFlags)
	{
		this.theDeviceIdentity = theDeviceIdentity;
		// Only bit 0 is tested; for example flags 3 gives true and flags 2 gives false.
		this.theUPSChangedFlag = (changedFlags & kUpsIdentityChanged) == kUpsIdentityChanged;
	}
	
	/**
	 * A new instance of this class can be created from the old instance of this class and listener object;
	 * this new instance will be used to communicate the data change events to the registered listener.
	 * The data values of the old instance are kept as the previous values to compare against.
	 * 
	 * @param anOldInstance
	 * @param theDataUpdateListeners
	 */
	public MicroLinkUpdatablePublicDataCache(MicroLinkUpdatablePublicDataCache anOldInstance, List<IDataUpdateListener> theDataUpdateListeners) {
		// The new instance starts with empty current values, so every value must be set again
		// before getValue returns it.
		this.theDataUpdateListeners = theDataUpdateListeners;

		//objects reused
		this.theDeviceIdentity = anOldInstance.theDeviceIdentity;
		this.theAllowedDataValues.putAll(anOldInstance.theAllowedDataValues);
		this.theDataAccessValues.putAll(anOldInstance.theDataAccessValues);
		this.theDataFormatterValues.putAll(anOldInstance.theDataFormatterValues);
		this.theIsLynxDSP = anOldInstance.isLynxDSP();
		this.theMicrolinkSeriesID = anOldInstance.getMicrolinkSeriesID();
		this.theMicrolinkSeriesDataVersion = anOldInstance.getMicrolinkSeriesDataVersion();
		// The old instance's map is taken by reference, not copied, so later writes to the old
		// instance show up as previous values here.
		this.theOldDataValues = anOldInstance.theDataValues;
	}

	public IDeviceIdentity getDeviceIdentity()
	{
		return this.theDeviceIdentity;
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#isUPSChanged()
	 */
	public boolean isUPSChanged()
	{
		return this.theUPSChangedFlag;
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#isEMUPSChanged()
	 */
	public boolean isEMUPSChanged()
	{
		return false;
	}
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#isEMUPSSubDeviceChanged()
	 */
	public boolean isEMUPSSubDeviceChanged()
	{
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#getValue(com.meldevo.m11.arch.ObjectId)
	 */
	public Object getValue(ObjectId oid)
	{
		// The map is keyed by FQUN strings, so the lookup finds a value only if the ObjectId
		// matches an FQUN key by equals and hashCode.
		return this.theDataValues.get(oid);
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#getAllowedValues(com.meldevo.m11.arch.ObjectId)
	 */
	public IAllowedValues getAllowedValues(ObjectId oid)
	{
		// The same key rule applies to the maps of allowed values, access masks and formatters.
		return (IAllowedValues)this.theAllowedDataValues.get(oid);
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#getAccessMask(com.meldevo.m11.arch.ObjectId)
	 */
	public Integer getAccessMask(ObjectId oid)
	{
		return this.theDataAccessValues.get(oid);
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#getValueFormatter(com.meldevo.m11.arch.ObjectId)
	 */
	public IFormatter getValueFormatter(ObjectId oid)
	{
		return (IFormatter)this.theDataFormatterValues.get(oid);
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#isUPSPresent()
	 */
	public boolean isUPSPresent()
	{
		return this.theDeviceIdentity.isUPSPresent();
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#isEMUPSPresent()
	 */
	public boolean isEMUPSPresent()
	{
		return this.theDeviceIdentity.isEMUPSPresent();
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#isDevicePresent(com.meldevo.m11.arch.ObjectId)
	 */
	public boolean isDevicePresent(ObjectId deviceId)
	{
		return this.theDeviceIdentity.isDevicePresent(deviceId);
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPublicDataCache#getCommParameters()
	 */
	public ICommParameters getCommParameters()
	{
		return this.theDeviceIdentity.getCommParameters();
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity#getUPSSerialNumber()
	 */
	public String getUPSSerialNumber()
	{
		return this.theDeviceIdentity.getUPSSerialNumber();
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity#getUPSModelName()
	 */
	public String getUPSModelName()
	{
		return this.theDeviceIdentity.getUPSModelName();
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity#isValueSupported(com.meldevo.m11.arch.ObjectId)
	 */
	public boolean isValueSupported(ObjectId anOid)
	{
		return this.theDeviceIdentity.isValueSupported(anOid);
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity#getUPSIdentityUID()
	 */
	public long getUPSIdentityUID()
	{
		return this.theDeviceIdentity.getUPSIdentityUID();
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity#getEMUPSIdentityUID()
	 */
	public long getEMUPSIdentityUID()
	{
		return this.theDeviceIdentity.getEMUPSIdentityUID();
	}
	
	public String toString()
	{
		if (this.theDeviceIdentity != null)
		{
			return this.theDeviceIdentity.toString();
		}
		else
		{
			return "no MicroLinkDeviceIdentity";
		}
	}

	public void setAccessMask(String aFQUN, Integer anAccess)
	{
		this.theDataAccessValues.put(aFQUN, anAccess);
	}
	
	public Integer getAccessMask(String aFQUN)
	{
		return this.theDataAccessValues.get(aFQUN);
	}

	/**
	 * Registers the data value against the FQUN and, for usages monitored by the data update
	 * listener, notifies it of the new and previous values.
	 */
	public void setValue(String aFQUN, IUsageData aValue)
	{
		// The value is stored before any check, so types that raise no event are still cached.
		this.theDataValues.put(aFQUN, aValue);

		// The namespace and usage pair is what gets matched against the monitored list, not the
		// full FQUN.
		String theUsageId = UsageNameDictionary.createNamespaceUsageIDPairFromFQUN(aFQUN, null);
		// each listener is told of the usages it monitors (all of them when it names none), named
		// by their FQUN or by their namespace and usage pair
		if(null != theDataUpdateListeners)
		for(IDataUpdateListener theDataUpdateListener : theDataUpdateListeners){
		ArrayList<String> theNotifiableUsagesList = theDataUpdateListener.getUsagesToBeMonitored();
		
		// This condition guards the whole block below; it is non-null in both constructors.
		if(null != theOldDataValues)
		if(null == theNotifiableUsagesList || theNotifiableUsagesList.contains(aFQUN) || theNotifiableUsagesList.contains(theUsageId)){
			IUsageData old_data = theOldDataValues.get(aFQUN);
			// The first value for an FQUN, with no previous value, raises no event. An event is
			// sent even when the old and new values are equal.
			if(null != old_data && null != aValue) {
				Object oldValue = old_data.toString(), newValue = aValue.toString(); 
				// numeric types are compared by their long value
				if(aValue instanceof MicroLinkBitFieldUsageData 
						  || aValue instanceof MicroLinkBinaryPointIntegerUsageData 
						  || aValue instanceof MicroLinkEnumerationUsageData)  {
					// For a bit field value of 5 whose previous value was 4, the listener receives
					// 5L and 4L rather than strings.
					oldValue = old_data.toLong();
					newValue = aValue.toLong();
				}
				theDataUpdateListener.dataUpdate(aFQUN, theUsageId, newValue, oldValue);
			}
		}
		}
	}
	
	public IUsageData getValue(String aFQUN)
	{
		return this.theDataValues.get(aFQUN);
	}

	public void setCommStateValue(IReasonStateValue aCommStateValue)
	{
		this.theCommStateValue = aCommStateValue;
	}

	public IReasonStateValue getCommStateValue()
	{
		return this.theCommStateValue;
	}

	/**
	 * @return isLynxDSP
	 */
	public boolean isLynxDSP()
	{
		return theIsLynxDSP;
	}

	/**
	 * @param aIsLynxDSP set isLynxDSP
	 */
	public void setIsLynxDSP(boolean aIsLynxDSP)
	{
		this.theIsLynxDSP = aIsLynxDSP;
	}

	/**
	 * @return microlinkSeriesID
	 */
	public int getMicrolinkSeriesID()
	{
		return theMicrolinkSeriesID;
	}

	public void setMicrolinkSeriesID(int aMicrolinkSeriesID)
	{
		this.theMicrolinkSeriesID = aMicrolinkSeriesID;
	}

	public int getMicrolinkSeriesDataVersion()
	{
		return theMicrolinkSeriesDataVersion;
	}

	public void setMicrolinkSeriesDataVersion(int aMicrolinkSeriesDataVersion)
	{
		this.theMicrolinkSeriesDataVersion = aMicrolinkSeriesDataVersion;
	}

}
