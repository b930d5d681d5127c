package com.meldevo.components.MicrolinkSlave.Device;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBinaryPointIntegerDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumRange;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumerationDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.MicroLinkUsageData;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumRange;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptorFactory;
import com.meldevo.lib.microlink.Usage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds per-usage descriptors from a master map keyed by "EN:nn:U" pairs, copying type-specific
 * fields from the master template and taking size, limits and bit mask from the live Usage.
 */
public class UsageDescriptorFactory implements IUsageDescriptorFactory
{

	//$JL-LOGGER$
	private static final Logger theLogger = LogManager.getLogger(UsageDescriptorFactory.class);

	private static final int kSizeOfByte = 8;
	
	/**
	 * Key used by setVersion to store the version string in the master map, so the map holds
	 * values that are not IUsageDescriptor; readers filter with instanceof.
	 */
	public static final String kVersion = "Version";

	// Bootstrap loaded FQUN -> IUsageDescriptor mapping
	private Map<String, Serializable> theMasterUsageMap;

	/**
	 * Creates the factory with an empty usage/descriptor map.
	 */
	public UsageDescriptorFactory()
	{
		theMasterUsageMap = new HashMap<String, Serializable>();
	}

	/**
	 * An alternate constructor providing a pre-constructed usage/descriptor map.
	 * 
	 * @param pMasterUsageMap
	 *        - Mapping of FQUN -> UsageDescriptor.
	 */
	public UsageDescriptorFactory(Map<String, Serializable> pMasterUsageMap)
	{
		// The supplied map is kept by reference, so later additions through this factory show up
		// in the caller's map and vice versa.
		theMasterUsageMap = pMasterUsageMap;
	}

	/***************************************************************************
	 * Used to add to the master usage template
	 */
	public void addUsageTemplate(String aFQUN, Serializable aUsageDescriptor)
	{
		theMasterUsageMap.put(aFQUN, aUsageDescriptor);
	}

	public Map<String, Serializable> getMasterUsageMap()
	{
		return theMasterUsageMap;
	}

	/***************************************************************************
	 * Return a reference to the master usage descriptor for the given fully qualified usage name. An {@code fqun}
	 * passed in as {@code null} will result in a return value of {@code null}. If a {@code fqun} is passed in that
	 * doesn't map to a {@code usage descriptor} in the {@code master usage map}, a {@code null} is returned. A return
	 * value from this method is hopefully never an error, simply a case where the usage does not exist.
	 */
	private IUsageDescriptor getUsageDescriptor(String fqun)
	{
		IUsageDescriptor usageDesc = null;

		if (fqun != null)
		{
			// The map is keyed by the shortened namespace/usage pair, not the full FQUN, so two
			// FQUNs with the same last segments resolve to the same descriptor.
			String namespaceUsagePair = createNamespaceUsageIDPair(fqun);
			Serializable s = theMasterUsageMap.get(namespaceUsagePair);

			// Entries that exist but are not descriptors, such as the version string, give null
			// here without the debug message, which only fires on a missing key.
			if (s instanceof IUsageDescriptor)
			{
				usageDesc = (IUsageDescriptor)s;
			}
			if (s == null)
			{
				// $JL-ERROR_HANDLING$
				if (theLogger.isDebugEnabled())
				{
					theLogger.debug("Could not retrieve descriptor for NamespaceUsagePair: " + namespaceUsagePair);
				}
			}
		}

		return usageDesc;
	}

	/***************************************************************************
	 * Return a map of fqun -> name for all entries in the internal usage map.
	 */
	@Override
	public Map<String, String> getUsageNamemap()
	{
		Map<String, String> nameMap = new HashMap<String, String>();

		// Only a map passed as null to the second constructor can make this null; other methods
		// would throw in that case.
		if (theMasterUsageMap != null)
		{
			for (String fqun : theMasterUsageMap.keySet())
			{
				Serializable rval = theMasterUsageMap.get(fqun);
				if (rval instanceof IUsageDescriptor)
				{
					// OK, this is an actual IUsageDescriptor, which means it could have a name.
					String name = ((IUsageDescriptor)rval).getName();
					if (name != null)
					{
						nameMap.put(fqun, name);
					}
				}
			}
		}
		return nameMap;
	}

	/**
	 * Factory method that generates a <code>IUsageDescriptor</code> from a <code>Usage</code>, using the master
	 * dictionary descriptor registered for the usage as a template.
	 * 
	 * <p>
	 * A map of fully qualified usage names (FQUN) may be passed to override the min/max values of a Binary Point
	 * Integer type usage. An entry is only used when it contains exactly two values (min, max). The map may be
	 * <code>null</code> when not used.
	 * 
	 * @param aUsage
	 *        The usage to create the descriptor for.
	 * @param aOverrideMap
	 *        FQUN -> [min, max] overrides, or <code>null</code>.
	 * 
	 * @return A <code>IUsageDescriptor</code> object, or <code>null</code> if none could be created.
	 * 
	 */
	@Override
	public IUsageDescriptor createUsageDescriptor(Usage aUsage, HashMap<String, ArrayList<char[]>> aOverrideMap)
	{
		IUsageDescriptor returnUsageDescriptor = null;
		IUsageDescriptor masterDictionaryDescriptor = null;

		if (aUsage == null)
		{
			// $JL-ERROR_HANDLING$
			theLogger.debug("Null aBlobDescriptorData passed in returning null.");
			return null;
		}

		// A null FQUN or one that cannot be split still yields a lookup, with the empty-string
		// key, which normally finds nothing.
		masterDictionaryDescriptor = getUsageDescriptor(aUsage.getFQUN());

		if (masterDictionaryDescriptor == null)
		{
			// $JL-ERROR_HANDLING$
			theLogger.debug("No master dictionary descriptor returning null.");
			return null;
		}

		if (masterDictionaryDescriptor instanceof IBinaryPointIntegerDescriptor)
		{
			IBinaryPointIntegerDescriptor tempBPIDescriptor = (IBinaryPointIntegerDescriptor)masterDictionaryDescriptor;

			//get the size and the min/max values from aUsage and create a new MicroLinkBinaryPointIntegerDescriptor
			int size = aUsage.getSize();
			char[] minValue = aUsage.getMinValue();
			char[] maxValue = aUsage.getMaxValue();
			
			if(aOverrideMap != null)
			{
				List<char[]> overridesList = aOverrideMap.get(aUsage.getFQUN());
				// Lists of any length other than two are ignored and the usage's own min and max
				// are kept.
				if(overridesList != null && overridesList.size() == 2)
				{
					minValue = overridesList.get(0);
					maxValue = overridesList.get(1);

					if(theLogger.isDebugEnabled()) 
					{
						theLogger.debug("Overriding Min/Max values for: " +aUsage.getFQUN());
					}
				}
			}

			MicroLinkBinaryPointIntegerDescriptor bPIDescriptor = new MicroLinkBinaryPointIntegerDescriptor(size, tempBPIDescriptor.getSignedFlag(),
					tempBPIDescriptor.getBinPointLocation(), tempBPIDescriptor.getUnits(),
					tempBPIDescriptor.getDisplayDecPointLocation(), minValue, maxValue);

			returnUsageDescriptor = bPIDescriptor;
		}
		else if (masterDictionaryDescriptor instanceof IBitFieldDescriptor)
		{
			IBitFieldDescriptor theDictionaryBitFieldDescriptor = (IBitFieldDescriptor)masterDictionaryDescriptor;

			int size = aUsage.getSize();

			MicroLinkBitFieldDescriptor bitFieldDescriptor = new MicroLinkBitFieldDescriptor(size, theDictionaryBitFieldDescriptor
					.getExclusiveFlag(), theDictionaryBitFieldDescriptor.getValueList(), aUsage.getBitMask());

			returnUsageDescriptor = bitFieldDescriptor;
		}
		else if (masterDictionaryDescriptor instanceof IEnumerationDescriptor)
		{
			IEnumerationDescriptor theDictionaryEnumerationDescriptor = (IEnumerationDescriptor)masterDictionaryDescriptor;

			int size = aUsage.getSize();
			int min_Value = 0;
			int max_Value = 0;
			
			char[] xMinValue = aUsage.getMinValue();
			char[] xMaxValue = aUsage.getMaxValue();

			IEnumRange range = theDictionaryEnumerationDescriptor.getEnumRange();

			// Both limits must be present to use them; if only one is present the full signed
			// range for the size is used instead.
			if (xMinValue != null && xMaxValue != null) 
			{
				try
				{
					// On a conversion failure the log is the only trace; whichever limit was not
					// yet converted stays 0, so the range may collapse to [0, 0] or [min, 0].
					min_Value = charArrayToInt(xMinValue);
					max_Value = charArrayToInt(xMaxValue);
				}
				catch (InvalidValueException exception)
				{
					if(theLogger.isDebugEnabled()) 
					{
						theLogger.debug("createUsageDescriptor() (IEnumerationDescriptor) - charArrayToInt() failed"); 
					}
				}
			}
			else
			{
				// calculate min & max as signed integer values based on the length of the Enum:
				min_Value = -(int) (Math.pow(2, size*kSizeOfByte-1)-1);
				max_Value = (int) (Math.pow(2, size*kSizeOfByte-1)-1);
			}

			MicroLinkEnumerationDescriptor enumerationDescriptor = new MicroLinkEnumerationDescriptor(size,
					theDictionaryEnumerationDescriptor.getValueList(),
					new MicroLinkEnumRange(min_Value, max_Value, range.getDescription()));

			returnUsageDescriptor = enumerationDescriptor;
		}
		else if (masterDictionaryDescriptor instanceof IStringDescriptor)
		{
			IStringDescriptor theDictionaryStringDescriptor = (IStringDescriptor)masterDictionaryDescriptor;

			int size = aUsage.getSize();
			MicroLinkStringDescriptor stringDescriptor = new MicroLinkStringDescriptor(size, theDictionaryStringDescriptor
					.getEncoding());

			returnUsageDescriptor = stringDescriptor;

		}
		else
		{
			// Unknown type
			return null;
		}

		// Set the common properties
		if (returnUsageDescriptor != null)
		{
			// Access and name are always taken from the master template, never from the usage.
			returnUsageDescriptor.setAccess(masterDictionaryDescriptor.getAccess());
			returnUsageDescriptor.setName(masterDictionaryDescriptor.getName());
		}

		return returnUsageDescriptor;
	}

	/*******************************************************************************
	 * Implementation specific method for adding the version to the usage map.
	 */
	public void setVersion(String aVersion)
	{
		// Stored under the same map as descriptors; getUsageDescriptor and getUsageNamemap skip it
		// because it is not an IUsageDescriptor.
		theMasterUsageMap.put(kVersion, aVersion);
	}

	/**
	 * charArrayToInt Conversion
	 * 
	 * @param pCharArray
	 *                containing the value to be converted.
	 */

	private int charArrayToInt(char[] pCharArray) throws InvalidValueException
	{
		int iSize = 0;

		// Read as signed with no binary point, then truncated toward zero by the int cast.
		double value = MicroLinkUsageData.convertToDouble(pCharArray, true, 0);

		iSize = (int) value;

		return iSize;
	}

	// Return a "EN:FF:U" style paired string used as the key in the master usage map.
	private String createNamespaceUsageIDPair(String aFQUN)
	{
		// Every rejected input returns "", so callers see a failed split as a lookup that misses.
		String emptyString = "";
		String usageID = emptyString;
		String namespaceID = emptyString;

		if (aFQUN == null)
		{
			return emptyString;
		}

		try
		{
			// Find the last :
			int index = aFQUN.lastIndexOf(':');
			if (index < 0)
			{
				return emptyString;
			}

			// Split into namespace part and usage ID part.
			namespaceID = aFQUN.substring(0, index);
			usageID = aFQUN.substring(index + 1);

			if (namespaceID.length() == 0 || usageID.length() == 0)
			{
				return emptyString;
			}

			index = usageID.lastIndexOf('.');
			if (index == -1) // not found
			{
				if (usageID.length() > 0)
				{
					usageID = usageID;
				}
				else
				{
					return emptyString;
				}
			}
			// When no '.' is found the index is -1, so substring(0) keeps the whole ID; otherwise
			// only the part after the last '.' is kept.
			usageID = usageID.substring(index + 1);

			index = namespaceID.lastIndexOf('.');
			if (index == -1) // not found
			{
				if (namespaceID.length() > 0)
				{
					namespaceID = namespaceID;
				}
				else
				{
					return emptyString;
				}
			}
			else
			{
				namespaceID = namespaceID.substring(index + 1);
			}

			// Single-character parts are zero-padded so "E:F" and "0E:0F" give the same key, e.g.
			// "x.E:y.5" becomes "0E:05:U".
			if (namespaceID.length() == 1)
			{
				namespaceID = "0" + namespaceID;
			}

			if (usageID.length() == 1)
			{
				usageID = "0" + usageID;
			}
		}
		catch (Exception e)
		{
			return emptyString;
		}

		return namespaceID + ":" + usageID + ":U"; // EN:nn:U where nn is the usage ID.
	}

}
