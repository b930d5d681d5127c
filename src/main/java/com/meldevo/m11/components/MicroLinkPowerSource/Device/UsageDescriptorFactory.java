package com.meldevo.m11.components.MicroLinkPowerSource.Device;

import com.meldevo.lib.microlink.Usage;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBinaryPointIntegerDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumRange;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumerationDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkStringDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumRange;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptorFactory;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IValue;
import com.meldevo.m11.debug.M11Debug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds per-device usage descriptors by combining the raw Usage data with template descriptors
 * held in a master map. That map is keyed by "namespace:usageID:U", and the "Version" string is
 * stored in the same map.
 */
public class UsageDescriptorFactory implements IUsageDescriptorFactory
{
	private Map<String, Serializable> theMasterUsageMap;
	private final static int kSizeOfByte = 8;
	
	// Known keys within theMasterUsageMap
	public static final String kVersion = "Version";
	
	/**
	 * The default constructor for the usage map creates a blank hashmap
	 */
    public UsageDescriptorFactory()
    {
        theMasterUsageMap = new HashMap<String, Serializable>();
    }
    
    /**
     * This constructor allows a developer to build the usage map or reference
     * an existing one
     * 
     * @param theUsageMap
     * 		A prebuilt Usage Map
     */
	public UsageDescriptorFactory(final Map<String, Serializable> theUsageMap)
	{
		// The given map is kept by reference, not copied, so later additions through this factory
		// are visible to its other holders. A null map makes adding templates and lookups throw
		// NullPointerException, although getUsageNamemap handles it.
		theMasterUsageMap = theUsageMap;
	}
	
	/**
	 * Add a usage descriptor to the map
	 * 
	 * @param key
	 * 		The key
	 * @param descr
	 * 		The template
	 */
	public void addUsageTemplate(final String key, final Serializable descr)
	{
		theMasterUsageMap.put(key, descr);
	}
	
	/**
	 * Return a reference to the master usage map
	 * 
	 * @return theMasterUsageMap
	 * 		The master usage map
	 */
	public Map<String, Serializable> getMasterUsageMap()
	{
		// Callers receive the live map, so any change they make alters later lookups.
		return this.theMasterUsageMap;
	}

	/**
	 * Look up the usage descriptor for a fully qualified usage name
	 * 
	 * @param aNamespaceUsageIDPair
	 * 		The fully qualified usage name
	 * @return The usage descriptor. Returns null on error.
	 */
    private IUsageDescriptor getUsageDescriptor(final String aNamespaceUsageIDPair)
    {
    	IUsageDescriptor theDescr = null;
    	
     	if(aNamespaceUsageIDPair == null)
            return theDescr;
    	
    	// An unparseable name yields "", which normally misses and returns null. An entry stored
    	// under "" would be returned instead.
    	String aKey = createNamespaceUsageIDPair(aNamespaceUsageIDPair);
    	Serializable mapObj = theMasterUsageMap.get(aKey);
    	
    	// Entries that are not descriptors, such as the version string, give null here without
    	// being logged, because only a missing key is logged.
    	if(mapObj instanceof IUsageDescriptor)
    	{
    		theDescr = (IUsageDescriptor)mapObj;
    	}
    	
    	if (mapObj == null)
    	{
    		if (M11Debug.Development) M11Debug.log("Could not retrieve descriptor for "
    	                                    + "NamespaceUsagePair: " +aKey);
    	}
    	
    	return theDescr;
    }

	/**
	 * Gets the map of NamespaceUsagePairs to usageNames
	 * that are in the dictionary
	 * 
	 * @return A Map (HashMap) with each element consisting
	 *         of a NamespaceUsagePair key and the
	 *         corresponding usageName.
	 */
	public Map<String, String> getUsageNamemap()
	{
		Map<String, String> theMap = new HashMap<String, String>();
		
		if (null == theMasterUsageMap)
		{
			return theMap;
		}
		
		Set<String> keys = theMasterUsageMap.keySet();
		Iterator<String>it = keys.iterator();
		
		while(it.hasNext())
		{
			String theKey = it.next();
			Serializable obj = theMasterUsageMap.get(theKey);
			// Only descriptor entries with a non-null name are included, which excludes the
			// version entry.
			if(obj instanceof IUsageDescriptor)
			{
				IUsageDescriptor theDescr = (IUsageDescriptor)obj;
				String aUsageName = theDescr.getName();
				if(aUsageName != null)
				{
					theMap.put(theKey, aUsageName);
				}
			}	
		}
		return theMap;
	}

	/**
	 * Factory Method that creates the usage descriptor based on the Usage blob data
	 * 
	 * @param aUsageData
	 * 			the Usage data object to create the descriptor for
	 * @param minMaxOverRidesMap
	 * 			optional min/max overrides keyed by FQUN
	 * @return
	 * 			the usage descriptor that corresponds to the Usage data
	 */
	public IUsageDescriptor createUsageDescriptor(final Usage aUsageData, HashMap<String, ArrayList<char[]>> minMaxOverRidesMap)
	{
		IUsageDescriptor theDescr = null;       //pointer to final returned descriptor
		IUsageDescriptor genericDescr = null;   //pointer to generic descriptor

		if (aUsageData == null )
		{
			M11Debug.log("Null aBlobDescriptorData passed in returning null.");
			return theDescr;
		}
		
		// The FQUN is reduced to its "namespace:usageID:U" key before lookup, so only the last
		// dotted segment of each half matters.
		genericDescr = this.getUsageDescriptor(aUsageData.getFQUN());
		
		if (genericDescr == null )
		{
	        M11Debug.log("No master dictionary descriptor returning null.");
	        return theDescr;
		}

		if (genericDescr instanceof IBinaryPointIntegerDescriptor)
        {			
	        int    aSize                    = 0;          //IN:  size of descriptor in bytes
	        boolean aSignedFlag              = true;       //IN:  true if signed, false if unsigned
	        int    aBinPointLocation        = 0;          //IN: Number of places to left of binary point
	        String aUnits                   = "";         //IN: units for descriptor
	        int    aDisplayDecPointLocation = 0;          //IN: decimal location for display purposes
	        char[] aMinValue                = null;       //IN: min value for this descriptor
	        char[] aMaxValue                = null;       //IN: max value for this descriptor
	        
            IBinaryPointIntegerDescriptor theBPIDescr =
                (IBinaryPointIntegerDescriptor)genericDescr;
            
            // The size and limits come from the device's Usage data, while sign, binary point,
            // units and display precision come from the master dictionary entry.
            aSize                    = aUsageData.getSize();
            aSignedFlag              = theBPIDescr.getSignedFlag();
            aBinPointLocation        = theBPIDescr.getBinPointLocation();
            aUnits                   = theBPIDescr.getUnits();
            aDisplayDecPointLocation = theBPIDescr.getDisplayDecPointLocation();
            aMinValue                = aUsageData.getMinValue();
            aMaxValue                = aUsageData.getMaxValue();
            
            // Check to see if this item has an override for the MinMax limit
            if((minMaxOverRidesMap != null) && (minMaxOverRidesMap.size() > 0))
            {
            	List<char[]> minMaxLimits = minMaxOverRidesMap.get(aUsageData.getFQUN());
            	// An override applies only when exactly two entries are present: index 0 is the
            	// minimum and index 1 the maximum. Lists of any other length are ignored and the
            	// device's own limits stay in place.
            	if((minMaxLimits != null) && (minMaxLimits.size() == 2))
            	{
            		aMinValue = minMaxLimits.get(0);
                	aMaxValue = minMaxLimits.get(1);
                	if (M11Debug.Development)
    				{
                		M11Debug.log("Overriding Min/Max values for: " + aUsageData.getFQUN());
    				}
            	}
            }

            theDescr =
	            new MicroLinkBinaryPointIntegerDescriptor(aSize,
	                                                      aSignedFlag,
	                                                      aBinPointLocation,
	                                                      aUnits,
	                                                      aDisplayDecPointLocation,
	                                                      aMinValue,
	                                                      aMaxValue);
        }
		else if (genericDescr instanceof IBitFieldDescriptor)
        {
	        int aSize = 0;  //IN size of descriptor in bytes
	        boolean aExclusiveFlag = false;  //IN: indicates if entry is for exclusive flag
	        List aValueList = null;      //IN: List containing MicroLinkBitFieldDescriptorEntry
	        long aBitMask = 0L;

            IBitFieldDescriptor theBitFieldDescr =
                (IBitFieldDescriptor)genericDescr;

            aSize          = aUsageData.getSize();
            aExclusiveFlag = theBitFieldDescr.getExclusiveFlag();
            aValueList     = theBitFieldDescr.getValueList();
            aBitMask	   = aUsageData.getBitMask();

            theDescr =
                new MicroLinkBitFieldDescriptor(aSize,
                                                aExclusiveFlag,
                                                new ArrayList<IValue>(aValueList),
                                                aBitMask);
        }
		else if (genericDescr instanceof IEnumerationDescriptor)
        {
	        int    aSize           = 0;      //IN size of descriptor in bytes
	        List   aValueList      = null;   //IN: List containing the enumeration entries
	        IEnumRange 	aEnumRange 	   = null;
	        char[] aMinValue 	   = null;	 //IN: min value for the Enum range
	        char[] aMaxValue 	   = null;   //IN: max value for the Enum range
            
            IEnumerationDescriptor theEnumDescr =
                (IEnumerationDescriptor)genericDescr;
            
            aSize           = aUsageData.getSize();
            aValueList      = theEnumDescr.getValueList();
            aEnumRange		= theEnumDescr.getEnumRange();
            aMinValue   	= aUsageData.getMinValue();
            aMaxValue  		= aUsageData.getMaxValue();
            int aMinimum 		= 0;
            int aMaximum		= 0;
            
            if((aMinValue != null) && (aMaxValue != null))
            {
                // If either conversion fails, both bounds keep whatever was assigned before the
                // throw. A failure on the max value leaves a converted minimum with a maximum of
                // 0.
                try
                {
                	aMinimum 		= charArrayToInt(aMinValue);
                	aMaximum		= charArrayToInt(aMaxValue);
                }
                catch(InvalidValueException e)
                {
    				if (M11Debug.Development)
    				{
    					M11Debug.log("createUsageDescriptor() (IEnumerationDescriptor) - charArrayToInt() failed");
    				}          	
                }
            }
            else
            {
            	// When no min/max is supplied, the range is the symmetric signed range of the
            	// field width. For aSize 1 this gives 2^7 - 1, so -127..127; for aSize 2 it gives
            	// -32767..32767. From aSize 4 upward the double exceeds int range and the cast
            	// clamps to Integer.MAX_VALUE.
            	aMinimum = -(int)(Math.pow(2, (aSize * kSizeOfByte)-1) - 1);
            	aMaximum = (int)(Math.pow(2, (aSize * kSizeOfByte)-1) - 1);
            			
            }
            
            // aEnumRange comes from the master descriptor and is only used here for its
            // description. A null range from getEnumRange() throws NullPointerException at this
            // point.
            aEnumRange = new MicroLinkEnumRange(aMinimum, aMaximum, aEnumRange.getDescription());
 
            theDescr =
            	new MicroLinkEnumerationDescriptor(aSize, new ArrayList<IValue>(aValueList), (MicroLinkEnumRange)aEnumRange);
            
        }
		else if (genericDescr instanceof IStringDescriptor)
        {
	        int     aSize     = 0;               //IN  Size of length control field in bytes
	        String  aEncoding = "ASCII";         //IN  the encoding type (default to ASCII)
            
            IStringDescriptor theStringDescr =
                (IStringDescriptor)genericDescr;
            
            aSize = aUsageData.getSize();
            aEncoding = theStringDescr.getEncoding();
            
            theDescr =
               new MicroLinkStringDescriptor(aSize, aEncoding);
        }
		
		// Access and name are always copied from the dictionary entry, because the new descriptor
		// is built only from type-specific fields. theDescr stays null when the dictionary entry
		// matches none of the four descriptor types.
		if (null != theDescr)
		{
			theDescr.setAccess(genericDescr.getAccess());
			theDescr.setName(genericDescr.getName());
		}
		return theDescr;
	}
	
	/**
	 * Sets the version number
	 * (Usually a part of the usage string)
	 * 
	 * @param aVersion
	 * 		A string with the version
	 */
	public void setVersion(final String aVersion)
	{
		// The version is stored under a fixed key alongside the descriptors, so a descriptor key
		// must never be "Version".
		theMasterUsageMap.put(kVersion, aVersion);
	}
	
	/**
	 * Convert a char array to an integer value
	 * 
	 * @param aByteArray
	 * 			The character array
	 * @return
	 * 			the integer value of the byte array
	 * @throws InvalidValueException
	 */
	private int charArrayToInt(final char[] aByteArray) throws InvalidValueException
	{
		// Converts the raw limit as a signed value with no binary point. The fractional part is
		// truncated by the int cast.
		return (int)MicroLinkUsageData.convertToDouble(aByteArray, true, 0);
	}
	
	/**
	 * Utility function to recreate namespaceUsage pair with leading 
	 * zeroes...
	 * @param fqun the fully qualified usage name
	 * @return the "namespace:usageID:U" key, or an empty string if fqun can't be parsed
	 */
	private String createNamespaceUsageIDPair(final String fqun)
	{
        String retStr = "";         
        String aNamespace = "";
        String aUsageID = "";
        
        // Return value if "bad"...
        if(fqun == null)
        	return retStr;

        try
		{
	    	// Parse out the NamespaceUsageIDPair
	    	int aRet = fqun.lastIndexOf(':');
	    	if(aRet < 0)
	    		return retStr;
	    	
	    	aNamespace = fqun.substring(0, aRet);
	    	aUsageID = fqun.substring(aRet + 1);
	
	    	// A colon at either end leaves an empty half, and such a name is treated as
	    	// unparseable.
	    	if(aNamespace.length() == 0 || aUsageID.length() == 0)
	    		return retStr;
	    	
	    	aRet = aUsageID.lastIndexOf('.');
	    	if(aRet == -1)
	    	{
	    		// No period found, make sure the string is still populated...
	    		if(aUsageID.length() <= 0)
	    			return retStr;
	    	}
	    	// When no period is present, aRet is -1 and substring(0) keeps the whole segment, so
	    	// both branches can share this line.
	    	aUsageID = aUsageID.substring(aRet + 1);
	    	
	    	aRet = aNamespace.lastIndexOf('.');
	    	if(aRet == -1)
	    	{
	    		// No period found, make sure the string is still populated...
	    		if(aNamespace.length() <= 0)
	    			return retStr;
	    	}
	    	
	    	aNamespace = aNamespace.substring(aRet + 1);
	    	
			// Single-character segments are padded to two characters so that, for example,
			// "a.b.5:x.y.7" and "5:07" both map to key "05:07:U". Longer segments are kept as they
			// are.
			if (aNamespace.length() == 1)
			{
				aNamespace = "0"+aNamespace;
			}
	    	       	
	    	if (aUsageID.length() == 1)
	    	{
	    		aUsageID = "0"+aUsageID;
	    	}
	    	
	    	retStr = aNamespace + ":" + aUsageID + ":U";
	    	
		}
		catch(Exception e)
		{
		   return "";
		}
		
        return retStr;
	}
}
