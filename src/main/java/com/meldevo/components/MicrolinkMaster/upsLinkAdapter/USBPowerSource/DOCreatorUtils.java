/*
 * Derives a USB features bit mask for a UPS from its firmware version and model name.
 * getUPSFeaturesMask picks one base bit by testing the firmware's leading integer against fixed
 * ranges in a set order. isXL may then OR in an extra bit that depends on the base bit chosen, and
 * every range test goes through isInRange.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.utils.TranslatorUtils;
import com.meldevo.m11.debug.M11Debug;

public class DOCreatorUtils
{
	private static final String BACK_UPS = "BACK-UPS";
	
	private DOCreatorUtils()
	{
		
	}

	/**
	 * Returns 0 when no branch matches, e.g. a null or dot-less firmware string with a model name
	 * lacking "BACK-UPS".
	 */
	public static int getUPSFeaturesMask(String modelNum, String fwVersion, String modelName)
	{
		int usbFeaturesMask = 0x00000000;
		
		boolean isBackUPS = (modelName != null && (modelName.toUpperCase().contains(BACK_UPS))) ? true:false;
		
		if (isSU36G(fwVersion))
		{
			usbFeaturesMask = 0x00000100;
		}
		else if (isSUStallion(fwVersion))
		{
			usbFeaturesMask = 0x00000400;
		}
		else if (isSU4G(fwVersion))
		{
			usbFeaturesMask = 0x00002000; 
		}
		else if ((isSmartUPSCougar(fwVersion) || isSUGoldenCat(fwVersion)) && 
		         !isBackUPS && !"APC ES 500".equals(modelName))
		{
			// Firmware 800-809 also lies in the Back-UPS range 800-999, so a non-Back-UPS model
			// with "805.x" gets this bit because this branch is tested first.
			usbFeaturesMask = 0x00008000;
		}
		else if (isBackUPS(fwVersion) || isBackUPS)
		{
			TranslatorUtils.parseFWPlatform(fwVersion);
			usbFeaturesMask = 0x00000001;
		}

		
		// Worked example: "640.1" matches 600-649, giving 0x00000100, and 640 lies within 630-649,
		// so isXL adds 0x00000080 for a result of 0x00000180.
		if (isXL(usbFeaturesMask,fwVersion))
		{
			usbFeaturesMask |= 0x00000080;
		}
		
		if (M11Debug.Development)
		{
			M11Debug.log("USB Features Mask: "+usbFeaturesMask);
		}
		
		return usbFeaturesMask;
	}
	


	private static boolean isSUStallion(String firmwareVersionNumber)
	{
		return isInRange(firmwareVersionNumber, 700, 725);
	}

	private static boolean isSU36G(String firmwareVersionNumber)
	{
		return isInRange(firmwareVersionNumber, 600, 649);
	}

	private static boolean isSU4G(String firmwareVersionNumber)
	{
		return isInRange(firmwareVersionNumber, 650, 699);
	}
	
	/**
	 * Checks if the UPS is Golden Cat: can be in range 466-470 
	 * or 807-808.
	 */
	private static boolean isSUGoldenCat(String firmwareVersionNumber)
	{
		return isInRange(firmwareVersionNumber, 466, 470) || 
	           isInRange(firmwareVersionNumber, 807, 808);
	}
	
	/**
	 * Checks if the UPS is Cougar: can be in range 800-809.
	 * This includes Golden Cat as well.
	 */
	private static boolean isSmartUPSCougar(String firmwareVersionNumber)
	{
		return isInRange(firmwareVersionNumber, 800, 809);
	}

	private static boolean isBackUPS(String firmwareVersionNumber)
	{
		return 
				isInRange(firmwareVersionNumber, 800, 999) ||
				isInRange(firmwareVersionNumber, 1, 24) ||
				isInRange(firmwareVersionNumber, 27, 30);
					
	}
	
	/**
	 * Checks if the UPS which has the USBFeaturesMask is an XL model.
	 */
	private static boolean isXL(int mask, String firmwareVersionNumber)
	{
		boolean isXL = false;
		
		// Only one base bit is set beforehand, so this chain tests which family was chosen; masks
		// 0x00000001 and 0 never get the extra bit.
		if ((mask & 0x00000100) != 0)
		{
			// Check fw version range
			isXL = isInRange(firmwareVersionNumber, 630, 649);
		}
		else if ((mask & 0x00000400) != 0)
		{
			// All 700-725 firmware counts as XL, while the other families need a sub-range or, for
			// 0x00008000, firmware outside the Golden Cat ranges.
			isXL = true;
		}
		else if ((mask & 0x00002000) != 0)
		{
			// Check fw version range
			isXL = isInRange(firmwareVersionNumber, 680, 699);
		}
		else if ((mask & 0x00008000) != 0)
		{
			// Check fw version range
			isXL = !isSUGoldenCat(firmwareVersionNumber);
		}
		
		return isXL;
	}

	private static boolean isInRange(String fwVersion, int lowerBound,
			int higherBound)
	{
		boolean result = false;
		if (fwVersion != null)
		{
			int index = fwVersion.indexOf('.');
			if (index != -1)
			{
				// Only the digits before the first dot are compared, e.g. "652.18" yields 652. A
				// non-numeric prefix makes Integer.valueOf throw NumberFormatException.
				Integer first = Integer.valueOf(fwVersion.substring(0, index));
				if (first >= lowerBound && first <= higherBound)
				{
					result = true;
				}
			}
		}
		return result;
	}
}
