package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.debug.M11Debug;

/**
 * This class provides a central place to store the features masks that define
 * what data objects are supported by any particular UPS. The set of these data
 * objects is known as the feature set for the UPS. Here in one place
 * are the list of masks and the functions to determine each one. 
 */
public class DOCreatorUtils
{
    /**
     * This UPS is a SmartUPS XL.
     */
    public final static int kSmartUPSXL = 0x80;

    /**
     * This UPS is a SmartUPS 3.6g.
     */
    public final static int kSmartUPS36G = 0x100;

    /**
     * This UPS is a SmartUPS Stallion.
     */
    public final static int kStallion = 0x400;

    
    /**
     * This UPS is a SmartUPS 4G.
     */
    public final static int kSmartUPS4G = 0x2000;

    
    /**
     * This UPS is a SmartUPS Cougar.
     */
    public final static int kSmartUPSCougar = 0x8000;

    
    /**
     * This is the mask for all the known UPSs
     */
    public final static int kAllUPSs = kSmartUPS36G | kSmartUPS4G | kStallion | kSmartUPSCougar;

    /**
     * Bit set in the accessory mask when the accessory code passes isEnvCard.
     */
    private final static int kEnvCard = 0x1;

    /**
     * Don't allow construction.
     *  
     */
    private DOCreatorUtils()
    {}

	/**
	 * Determine the Accessory features mask
	 * 
	 * @param inAccessoryCode
	 * @return the features mask of the accessory
	 */
    public static int getAccessoryFeaturesMask(String inAccessoryCode)
    {
    		int theReturnVal = 0;
    	
    		if (isSupportedAccessory(inAccessoryCode))
    		{
    			if (isEnvCard(inAccessoryCode))
    				theReturnVal |= kEnvCard;
    		}
    		
    		return theReturnVal;
    }

	private static boolean isSupportedAccessory(String inAccessoryCode)
	{
		boolean theReturnVal = false;
		
		// Reads characters 0 and 2, so a non-null code shorter than three characters throws
		// StringIndexOutOfBoundsException.
		if (inAccessoryCode != null && inAccessoryCode.charAt(0) == '4' && inAccessoryCode.charAt(2) == 'x')
			theReturnVal = true;
		
		return theReturnVal;
	}
	
	private static boolean isEnvCard(String inAccessoryCode)
	{
		boolean theReturnVal = false;
		
		// The second character is compared by char value, so every character from 'J' upward
		// counts, lowercase letters included.
		if (inAccessoryCode != null && inAccessoryCode.charAt(1) >= 'J')
			theReturnVal = true;
		
		return theReturnVal;
	}
	
    /**
     * Major version 615 gives kSmartUPS36G (0x100), and 640 gives 0x100 | kSmartUPSXL = 0x180. An
     * unmatched version gives 0. inModelCode is not read.
     */
    public static int getUPSFeaturesMask(String inModelCode, String inVersion)
    {
        int rFeatureSet = 0;

        if (isSU36G(inVersion))
        {
            rFeatureSet = kSmartUPS36G;
        }
        else if (isSUStallion(inVersion))
        {
            rFeatureSet = kStallion;
        }
        else if (isSU4G(inVersion))
        {
            rFeatureSet = kSmartUPS4G;
        }
        else if (isSmartUPSCougar(inVersion))
        {
            rFeatureSet = kSmartUPSCougar;
        }
        
        // mark XL models as such
        if (isXL(rFeatureSet, inVersion))
        {
            rFeatureSet |= kSmartUPSXL;
        }

        if (M11Debug.Development)
            M11Debug.log("USB Features Mask: " + rFeatureSet);
        return rFeatureSet;
    }

    private static boolean isSUStallion(String inVersion)
    {
        boolean rValue = false;

        // Ranges are inclusive at both ends and do not overlap, so the order of the checks in
        // getUPSFeaturesMask does not change the result.
        rValue = isInRange(inVersion, 700, 725);

        return rValue;
    }

    private static boolean isSU36G(String inVersion)
    {
        boolean rValue = false;

        rValue = isInRange(inVersion, 600, 649);

        return rValue;
    }

    private static boolean isSU4G(String inVersion)
    {
        boolean rValue = false;

        rValue = isInRange(inVersion, 650, 699);

        return rValue;
    }

    private static boolean isSmartUPSCougar(String inVersion)
    {
        boolean rValue = false;

        rValue = isInRange(inVersion, 800, 809);

        return rValue;
    }

    /**
     * Every Stallion and Cougar counts as XL; 3.6g and 4G count as XL only in the upper part of
     * their version range.
     */
    private static boolean isXL(int inFeaturesMask, String inVersion)
    {
        boolean rValue = false;

        if ((inFeaturesMask & kSmartUPS36G) != 0)
        {
            rValue = isInRange(inVersion, 630, 649);
        }
        else if ((inFeaturesMask & kStallion) != 0)
        {
            rValue = true;
        }
        else if ((inFeaturesMask & kSmartUPS4G ) != 0)
        {
            rValue = isInRange(inVersion, 680, 699);
        }
        else if ((inFeaturesMask & kSmartUPSCougar) != 0)
        {
            rValue = true;
        }

        return rValue;
    }

    /**
     * Only the text before the first '.' is parsed; "652.x" gives 652. A version with no dot is
     * never in range, and a non-numeric prefix throws NumberFormatException.
     */
    private static boolean isInRange(String inVersion, int inStart, int inStop)
    {
        boolean rValue = false;
        if (inVersion != null)
        {
            int theIndex = inVersion.indexOf('.');
            if (theIndex != -1)
            {
                Integer theMajorVersion = new Integer(inVersion.substring(0,
                        theIndex));

                if (theMajorVersion.intValue() >= inStart
                        && theMajorVersion.intValue() <= inStop)
                {
                    rValue = true;
                }
            }
        }
        return rValue;
    }
}
