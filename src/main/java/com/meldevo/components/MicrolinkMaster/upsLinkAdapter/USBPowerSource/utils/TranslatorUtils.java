package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for translators.
 */
public class TranslatorUtils 
{
	private static final Logger theLogger = LogManager.getLogger(TranslatorUtils.class);
	
	// Min/max value with array indices
	public static final int MIN_INDEX = 0;
	public static final int MAX_INDEX = 1;
	
	// Flag used to indicated when singleton values have been initialised
	private static boolean isInitialised = false;
	
	// Cache product type
	private static boolean isBackUPS = false;
	
	// Cache platform of different products running/pulling data from the components
	// Platform code is the character right after the first period. Eg: 01.q01.001.
	private static String fwPlatform = "";
	
	/**
	 * Initialisation of min/max value needed for various data translators
	 * 
	 * @param inDevice a ups device
	 * @param inFQUID The FQUID to retrieve the min/max for
	 * @param inMinMax Array to store the min/max values at indices {@link #MIN_INDEX} and {@link #MAX_INDEX}
	 * 
	 * @return	true if min/max values retrieved from the device correctly (stored in <code>inMinMax</code>)
	 */
	public static boolean initMinMax(IUsbUps inDevice, String inFQUID, Integer[] inMinMax)
	{
		// Has the retrieval of min/max values been successful
		boolean minMaxFound = true;
		
       	// Only null slots are filled, so values already cached in the caller's array are kept
       	// across calls.
       	if (null == inMinMax[MIN_INDEX])
    	{
       		// Argument 0 asks the device for the minimum and 1 for the maximum, matching MIN_INDEX
       		// and MAX_INDEX.
       		inMinMax[MIN_INDEX] = inDevice.getRange(inFQUID, 0);
        	if (inMinMax[MIN_INDEX] == null)
        	{
        		minMaxFound = false;
        	}
    	} 
    	else 
    	{
    		// No need to reinitialise min value
    		theLogger.debug("already have min value for " + inFQUID + ": " + inMinMax[MIN_INDEX]);
    	}
        
    	// When the minimum could not be read, the maximum is not requested and false is returned.
    	if (minMaxFound && null == inMinMax[MAX_INDEX])
    	{
    		inMinMax[MAX_INDEX] = inDevice.getRange(inFQUID, 1);
        	if (inMinMax[MAX_INDEX] == null)
        	{
        		minMaxFound = false;
        	}
    	}
    	else if (minMaxFound)
    	{
    		// No need to reinitialise max value
    		theLogger.debug("already have max value for " + inFQUID + ": " + inMinMax[MAX_INDEX]);
    	}

    	return minMaxFound;
	}
	
	// ****************************************** Class-level Singletons ******************************************
	
	/**
     * Return cached is BackUPS booleans
     * 
     * @return If IUPSCapabilities unavailable, will return the cached value (false until initialised); 
     *         if DM available, will return DM's values 
     */
    public static boolean isBackUPS()
    {
        // Do we need to initialise is Product Type value?
        if (!isInitialised)
        {
        	// This logs on every call until the data model is registered, because the flag stays
        	// unset until then.
        	theLogger.info("Using DM to check if BackUPS");
            
            // Only mark as initialised once the DM has provided a value
            IUPSCapabilities dataModel = DataModelRegistry.getDataModel(IUPSCapabilities.class);
            // If no data model is registered yet, false is returned without caching, and the next
            // call tries again.
            if (null != dataModel)
            {
            	isBackUPS = dataModel.isBackUPS();
            	isInitialised = true;
            }
        }
        
        return isBackUPS;
    }
	
	// ****************************************** Class-level Helpers ******************************************
	
	/**
	 * Static method checking whether Microlink Master's component is part of Yari2
	 * The platforms "q" and "v" are linked to Yari2 hardware.
	 *  
	 * @return	a boolean, 'true' when it is linked to Yari2, 'false' otherwise
	 */
	public static boolean isYari2()
	{
		// Checking all the Yari2 platforms; no memory of previous state is kept
		boolean isYari2 = fwPlatform.equals("q") || fwPlatform.equals("v");
		// The result depends on the last value set by parseFWPlatform; before any parse the
		// platform is empty and this is false.
		theLogger.info("isYari2: {}", isYari2);
		return isYari2;
	}
	
	/**
	 * Static method checking whether Microlink Master's component is a BackUPS on the long run platform
	 * The platform "g" is linked to that hardware.
	 *  
	 * @return	a boolean, 'true' when it is a BackUPS on platform "g", 'false' otherwise
	 */
	public static boolean isBackUPSLongRun()
	{
		// Checking the long run platform; no memory of previous state is kept
		boolean isBackUPSLongRun = isBackUPS() && fwPlatform.equals("g");
		theLogger.info("isBackUPSLongRun: {}", isBackUPSLongRun);
		return isBackUPSLongRun;
	}
	
	/**
	 * Parse the FW platform value for a given FW version number.
	 * Entry point for the MicroLink Master component to retrieve FW platform.
	 * 
	 * @param inFWVersion the FW version number, may be null
	 */
	public static void parseFWPlatform(String inFWVersion)
	{
		String outFirmwarePlatform = "";
		
		if (inFWVersion != null)
		{
			// Platform => next character after period
			int periodIndex = inFWVersion.indexOf(".");
			// A period that is the last character gives no platform, which resets the cached value
			// to empty.
			if (periodIndex != -1 && periodIndex < inFWVersion.length() - 1)
			{
				// One character only: "01.q01.001" gives "q".
				outFirmwarePlatform = inFWVersion.substring(periodIndex + 1, periodIndex + 2) ;
			}
		}

		// Always overwrites the cached platform, so a null or malformed version clears it.
		fwPlatform = outFirmwarePlatform;
	}

	/**
	 * The usage through which a Back-UPS takes its shutdown: the first of its shutdown
	 * usages that the UPS answers.
	 *
	 * @param inDevice the UPS
	 * @return the usage, or null if the UPS answers none of them
	 */
	public static String getBackUPSShutDownUsage(IUsbUps inDevice)
	{
		for (String usage : new String[] { "0xff86:0x05:0xff86:0x7C", "0xff86:0x05:0xff86:0x7D",
				"0x84:0x1C:0xff86:0x7D", "0x84:0x24:0x84:0x57", "0x84:0x1C:0x84:0x57" })
		{
			try
			{
				if (inDevice.get(usage, 1) != null)
				{
					return usage;
				}
			}
			catch (Exception e)
			{
				theLogger.debug("getBackUPSShutDownUsage - {} not answered: {}", usage, e.getMessage());
			}
		}
		return null;
	}
}
