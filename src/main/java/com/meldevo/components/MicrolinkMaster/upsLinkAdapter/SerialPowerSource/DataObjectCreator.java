/*
 * Turns a UPS model string and a firmware revision string into an int bit mask of features.
 * getUPSFeaturesMask first sorts the model into a Smart-UPS group (second character 'W') or a
 * Matrix group (first character '0' or '5'). It then picks at most one family bit from the number
 * before the first dot of the revision. Finally it ORs in the XL and extended-sleep bits, whose
 * tests read the family bit already chosen. The class holds no per-instance state, so one instance
 * can serve any number of calls.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

import com.meldevo.m11.debug.M11Debug;

import java.util.StringTokenizer;

/**
 *	Manages creation of Microlink Supported UPSs.  Used for Serial as well as USB
 */
public class DataObjectCreator
{
	/**
	 * UPS feature mask bits
	 */	
	private static final int kMatrix			= 0x02;
	/**
	 * Each family and feature has its own bit, so the single family bit chosen below can be ORed
	 * with kSmartUPSXL and kExtendedSleep without overlap; for example 0x2000 | 0x80 = 0x2080
	 * reads as 4G plus XL.
	 */
	private static final int kBackUPSPro		= 0x04;	
	private static final int kPowerStack		= 0x08;	
	private static final int kSmartUPS3G		= 0x10;
	private static final int kSmartUPS35G		= 0x20;
	private static final int kSmartUPS420620	= 0x40;
	private static final int kSmartUPSXL		= 0x80;
    private static final int kSmartUPSOL		= 0x200;
	private static final int kSmartUPS36G		= 0x100;
	private static final int kStallion			= 0x400;	
	private static final int kExtendedSleep 	= 0x800;
	private static final int kSmartUPSOLRev2	= 0x1000;
	private static final int kSmartUPSOLRev3	= 0x10000;
	private static final int kSmartUPS4G		= 0x2000;	
	private static final int kSmartUPSFox		= 0x4000;
	private static final int kSmartUPSCougar	= 0x8000;
	/******************************************************************************************
	   Function:	getUPSFeaturesMask
	    Purpose:	Gets a mask of UPS features based on the model number and firmware revision
	    Params:		modelNumber_in = Model #
	   				fwRevision_in  = Firmware #
			default mask:  0		= 00000000 00000000	
			kSmartUPS3G		= 16	= 00000000 00010000 
			kSmartUPS35G	= 32	= 00000000 00100000	
			kSmartUPS420620	= 64	= 00000000 01000000		
			kSmartUPSXL		= 128	= 00000000 10000000	
			kSmartUPSOL		= 512	= 00000010 00000000
			kSmartUPS36G	= 256	= 00000001 00000000
			kStallion		= 1024	= 00000100 00000000 
			kExtendedSleep	= 2048	= 00001000 00000000 
			kSmartUPSOLRev2 = 4096  = 00010000 00000000
			kSmartUPSOLRev3 = 65536 = 00000000 00000001 00000000 00000000
			kSmartUPS4G		= 8192	= 00000000 00000000 00100000 00000000
			kSmartUPSFox	= 16384	= 00000000 00000000 01000000 00000000
	
	 ******************************************************************************************/
	public int getUPSFeaturesMask(String modelNumber_in, String fwRevision_in)
	{
		// Stays 0 when the model matches neither group, or when a Smart-UPS revision prefix falls
		// in a gap such as 0–9, 17–20 or 27–39.
		int mask = 0;
		if(isSupportedSmartUPS(modelNumber_in))
		{		
			// The first matching range wins; for example "652.13.I" gives prefix 652, fails 40–133
			// and 599–649, and matches 650–699, so the mask becomes kSmartUPS4G.
			if(isSU3G(fwRevision_in))
			{
				mask = kSmartUPS3G;	
			}
			else if(isSU36G(fwRevision_in))
			{
				mask = kSmartUPS36G;
			}
			else if(isSU4G(fwRevision_in))
			{
				mask = kSmartUPS4G;
			}
			else if(isSUStallion(fwRevision_in))
			{
				mask = kStallion;
			}
			else if(isBKPro(fwRevision_in))
			{
				mask = kBackUPSPro;
			}
			else if(isPowerStack(fwRevision_in))
			{
				mask = kPowerStack;
			}
			else if(isSU420620(fwRevision_in))
			{
				mask = kSmartUPS420620;
			}
			else if(isSUFox(fwRevision_in))
			{
				mask = kSmartUPSFox;
			}
			else if((isSUCougar(fwRevision_in)) || isMediumOffer(fwRevision_in))
			{	
				mask = kSmartUPSCougar;
			}
			//SU35G and also SU3G Emulation share the same mask
			else if(isSU35G(fwRevision_in) || isSU35GEmulation(fwRevision_in))
			{
				// Reached for 134–199, and through the emulation test for any prefix above 199 not
				// claimed above (such as 500 or 900) and for a revision with no dot; because it
				// catches everything left, it has to stay last.
				mask = kSmartUPS35G;
			}
		}
		else if( isSupportedMatrix(modelNumber_in, fwRevision_in) )
		{						
			// In this branch the Rev2 test already claims 466–470, so only 800–809 can reach the
			// Cougar mask; any other revision, including a null or empty one, ends in kMatrix.
			if( isSUOnLine(fwRevision_in))
			{
				mask = kSmartUPSOL;		
			}
			else if(isSUOnLineRev2(fwRevision_in))
			{
				mask = kSmartUPSOLRev2;		
			}				
			else if(isSUOnLineRev3(fwRevision_in))
			{
				mask = kSmartUPSOLRev3;		
			}
			else if( (isSUCougar(fwRevision_in)) || isMediumOffer(fwRevision_in))
			{
				mask = kSmartUPSCougar;
			}				
			else
			{
				mask = kMatrix;				
			}				
		}		
			
		// Both bits are added after the family choice because their tests branch on the family
		// bit; for example "156.3.I" on a Smart-UPS model gives 0x20, XL adds 0x80 because 156
		// ends in 6, and extended sleep adds 0x800, for a result of 0x8A0.
		if(isXL(mask,fwRevision_in))
			mask |= kSmartUPSXL;		
		
		// This test can also succeed when mask is 0, since its OEM test ignores the mask; a model
		// that matches neither group, with revision "9.1X143.A", returns 0x800 alone.
		if(isSupportedExtendedSleep(mask,fwRevision_in))
			mask |= kExtendedSleep;

		if (M11Debug.Development)
			M11Debug.log("UPS Mask: " + mask);
				
		return mask;
	}
		
	private boolean isSU3G(String fwRevision_in)
	{
		return isInRange(fwRevision_in, 40, 133);				
	}
		
	/**
	 * True for any prefix outside 0–199, and also for a null revision or one with no dot, because
	 * isInRange returns false for those.
	 */
	private boolean isSU35GEmulation(String fwRevision_in)
	{
		return !isInRange(fwRevision_in, 0, 199);				
	}

	private boolean isSU35G(String fwRevision_in)
	{
		return isInRange(fwRevision_in, 134, 199);				
	}
		
	private boolean isSU4G(String fwRevision_in)
	{			
			return isInRange(fwRevision_in, 650, 699);				
	}
	
	private boolean isSUStallion(String fwRevision_in)
	{			
			return isInRange(fwRevision_in, 700, 724);				
	}
	
	/**
	 * The family bits are tested in order. For 3G, the last decimal digit of the prefix must be 1
	 * or 3, so "111.14.D" gives 111 % 10 = 1 and is XL. For 35G the digit may also be 6 or 8.
	 * Other families use a range or a fixed answer, and a mask with none of these bits gives
	 * false.
	 */
	private boolean isXL(int mask_in,String fwRevision_in)
	{
		boolean isXL = false;
		if((mask_in & kSmartUPS3G) != 0x00)
		{
			String fwMinor = null;
			int pos = fwRevision_in.indexOf('.');
			if(pos != -1)
			{
				fwMinor = fwRevision_in.substring(0, pos);
				Integer fw = Integer.valueOf(fwMinor);	
				
				if((fw.intValue() % 10 == 1) || (fw.intValue() % 10 == 3))
					isXL = true;
			}
		}
		else if((mask_in & kSmartUPS35G) != 0x00)
		{
			String fwMinor = null;
			int pos = fwRevision_in.indexOf('.');
			if(pos != -1)
			{
				fwMinor = fwRevision_in.substring(0, pos);
				Integer fw = Integer.valueOf(fwMinor);	
				
				if((fw.intValue() % 10 == 1) || (fw.intValue() % 10 == 3) || 
				   (fw.intValue() % 10 == 6) || (fw.intValue() % 10 == 8) )
					isXL = true;
			}
		}
		else if((mask_in & kSmartUPS36G) != 0x00)		
		{				
			isXL = isInRange(fwRevision_in, 630, 649);
		}
		else if ( ((mask_in & kSmartUPSOL) != 0x00) || ((mask_in & kSmartUPSOLRev2) != 0x00)|| ((mask_in & kSmartUPSOLRev3) != 0x00))
		{
			isXL = true;
		}
		else if((mask_in & kStallion) != 0)
		{			
			isXL = true;		
		}		
		else if((mask_in & kSmartUPS4G) !=0)
		{
			isXL = isInRange(fwRevision_in, 680, 699);
		}				
		else if((mask_in & kSmartUPSCougar) !=0)
		{
			// Cougar prefixes are XL unless they are medium offers: 805 is XL, while 807 and 808
			// are not.
			isXL = !isMediumOffer(fwRevision_in);
		}				
		else if( ((mask_in & kSmartUPS420620) != 0) || ((mask_in & kSmartUPSFox) != 0))
		{
			isXL = false;
		}
		return isXL;
	}
		
	private boolean isSupportedExtendedSleep(int mask_in, String fwRevision_in)
	{
		boolean extendedSleep = false;			
			
		if((mask_in & kSmartUPS3G) !=0)
		{
			// StringTokenizer drops empty tokens, so "111..12" counts as only two tokens and is
			// skipped. The second token is the revision compared with 11: "111.12.D" gives 12 and
			// true, while "111.9.D" gives false.
			StringTokenizer st = new StringTokenizer(fwRevision_in,".");
			if(st.countTokens() >= 3)
			{
				st.nextToken();//minor
				String tmp = st.nextToken();//tmp
				int rev;
				try
				{
					rev = Integer.parseInt(tmp);
				}
				catch(NumberFormatException e)
				{
					 // A token such as "11W" fails parseInt, so only its leading digits count;
					 // here that is 11, which passes.
					 rev = parseAlphaNumericToNumeric(tmp);
				}			    
			    if(rev >= 11)
			    	extendedSleep = true;
			}					
		}
		else if(isSupportedOem(fwRevision_in))
		{
			extendedSleep = true;
		}
		else if((mask_in & kSmartUPS35G) !=0)
		{
			extendedSleep = true;
		}	
		else if((mask_in & kSmartUPS36G) !=0)
		{
			extendedSleep = true;
		}
		
		return extendedSleep;
	}
		
	private boolean isBKPro(String fwRevision_in)
	{
		return isInRange(fwRevision_in, 10, 16);
	}
		
	private boolean isPowerStack(String fwRevision_in)
	{
		return isInRange(fwRevision_in, 25, 26);
	}
		
	private boolean isSU420620(String fwRevision_in)
	{
		return isInRange(fwRevision_in, 21, 22);
	}
		
	private boolean isSUFox(String fwRevision_in)
	{
			return isInRange(fwRevision_in, 725, 749);				
	}
		
	private boolean isSUOnLine(String fwRevision_in)
	{
			return isInRange(fwRevision_in, 400, 449);				
	}
		
	private boolean isSUOnLineRev2(String fwRevision_in)
	{
			return isInRange(fwRevision_in, 450, 474);				
	}

	private boolean isSUOnLineRev3(String fwRevision_in)
	{
			return isInRange(fwRevision_in, 475, 499);				
	}
		
	private boolean isMediumOffer(String fwRevision_in)
	{
			return ( isInRange(fwRevision_in, 466, 470) ||  isInRange(fwRevision_in, 807, 808) );				
	}	
		
	private boolean isSUCougar(String fwRevision_in)
	{
			return isInRange(fwRevision_in, 800, 809);				
	}
		
	private boolean isSU36G(String fwRevision_in)
	{
			return isInRange(fwRevision_in, 599, 649);				
	}
		
	private boolean isSupportedSmartUPS(String modelNumber_in)
	{
		boolean ret = false;
			
		if(	(modelNumber_in != null) && (modelNumber_in.length() >= 3) )
		{
			// The model needs at least three characters, a second character 'W', and a first
			// character other than '0' or '5'; that exclusion keeps this test disjoint from
			// isSupportedMatrix.
			if( ((modelNumber_in.charAt(0) != '0') && (modelNumber_in.charAt(0) != '5')) && (modelNumber_in.charAt(1) == 'W'))
			ret = true;					
		}			
			
			
		return ret;
	}

	private boolean isSupportedMatrix(String modelNumber_in,String fwRevision_in)
	{
		boolean ret = false;
			
		// The second character must sort after 'X', so 'Y', 'Z' and lowercase letters qualify. A
		// missing revision is accepted, while a revision whose prefix is 200–399 is rejected.
		if( (modelNumber_in != null) && (modelNumber_in.length() >= 2) && 
			((modelNumber_in.charAt(0) == '0') || (modelNumber_in.charAt(0) == '5')) && 
			(modelNumber_in.charAt(1) > 'X') )
		{					
			if( (fwRevision_in == null) || fwRevision_in.equals(""))
			{
				ret = true;
			}
			else if(!isInRange(fwRevision_in, 200, 399))				
			{
				ret = true;
			}				
		}
		
		return ret;
	}
		
	private boolean isInRange(String fwRevision_in, int min_in, int max_in)
	{
		boolean ret = false;
		
		if(fwRevision_in != null)
		{
			
			String fwMinor = null;
			// Only the text before the first dot is compared, so "652.13.I" yields 652. A null
			// revision or one with no dot gives false, and a non-numeric prefix makes
			// Integer.valueOf throw NumberFormatException to the caller.
			int pos = fwRevision_in.indexOf('.');
			if(pos != -1)
			{
				fwMinor = fwRevision_in.substring(0, pos);
				Integer fw = Integer.valueOf(fwMinor);	
				if((fw.intValue() >= min_in) && (fw.intValue() <= max_in))
				{
					ret = true;
				}
			}			
		}
		
		return ret;
	}
		
	private boolean isSupportedOem(String fwRevision_in)
	{
		boolean oemReady = false;
		String supportedOemFws[] = {"1X143","2X143","1X134","1X174","1SX172","1X210"};
		
		if(fwRevision_in != null)
		{
			StringTokenizer st = new StringTokenizer(fwRevision_in,".");
			// Requires exactly three dot-separated tokens and compares the middle one with the
			// list, so "12.1X143.F" matches but "12.1X143" does not.
			if(st.countTokens() == 3)
			{
				st.nextToken();
				String tmp = st.nextToken();

				for(int i=0;i < supportedOemFws.length; i++)
				{
					if(tmp.equals(supportedOemFws[i]))
					{
						oemReady = true;
						break;
					}
				}				
			}
		}			
		return oemReady;
	}
		
	/**
	 * This parses a string and returns the numberic portion only
	 * @param firmwareRev_in the firmware rev which might be alphanumeric
	 * @return the leading numeric value, or 0 if there is none
	 */
	public int parseAlphaNumericToNumeric(String firmwareRev_in)
	{
		int rev = 0;
		StringBuffer subString = new StringBuffer(); 
		if(firmwareRev_in == null)
			return rev;
		int len = firmwareRev_in.length();
		for(int i=0; i<len; i++)
		{
			char c = firmwareRev_in.charAt(i);
			if(Character.isDigit(c))
			{
				subString.append(c);
			}
			else
			{
				break;
			}
		}
		// With no leading digits the buffer is empty, and more digits than fit in an int also make
		// valueOf throw; both cases are caught and give 0, so "12A" gives 12 and "A12" gives 0.
		try
		{
			rev = Integer.valueOf(subString.toString());
		}
		catch(Exception e)
		{
			// no leading digits, keep 0
		}
		return rev;
	}
}
