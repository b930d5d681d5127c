package com.meldevo.m11.components.picard;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.LegacyFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.PowerSourceID;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This data object calculates and returns the UPSFeatureData 
 * bitmask that is used by UPSlink-related code.  It is important to note that  
 * the bitmask calculated and returned by this object applies to <b>ALL</b> 
 * types of hardware (i.e. UPSlink, Microlink, and EnvironmentCard).
 */
public class DetermineFeatureData implements IDataObject 
{
	/**
	 * Logs how the mask was derived, including the firmware revisions it was derived from, so a
	 * wrong feature mask can be traced back to its inputs.
	 */
	private static final Logger theLogger = LogManager.getLogger(DetermineFeatureData.class);
	
	/**
	 * Each UPS family constant is a single bit, and getUPSFeaturesMask sets at most one family
	 * bit. The XL and extended sleep bits can then be added to it.
	 */
	private static final int kUnknown               =   0;
	private static final int kBackUPS               =   1;
	private static final int kMatrix                =   2;
	private static final int kPowerStack            =   8;
	private static final int kSmartUPS3G            =  16;
	private static final int kSmartUPS35G           =  32;
	private static final int kSmartUPS420620        =  64;
	private static final int kSmartUPSFox           = 16384;
	private static final int kSmartUPSXL            = 128;
	private static final int kSmartUPS36G           = 256;
	private static final int kSmartUPSOL            = 512;
	private static final int kStallion              = 1024;
	private static final int kExtendedSleep         = 2048;   
	private static final int kSmartUPSOLRev2        = 4096;
	private static final int kSmartUPSOLRev3        = 65536;
	private static final int kSmartUPS4G            = 8192;       
	private static final int kSmartUPSCougar        = 32768;


   // Country code letters found in the third token of the decimal firmware revision
	private static final String k120VAC			    = "D";
	private static final String k220230240VAC       = "I";
	private static final String k200VAC				= "J";
	private static final String k208VAC             = "M";
	private static final String k100VAC			    = "A";
	private static final String k120VACStallion	    = "L";
	private static final String k208VACStallion     = "W";
	/**
	 * Compared to the whole legacy firmware revision of a Microlink device, not just its first
	 * characters.
	 */
	private static final String kLynxOldFWRev	    = "5YX";  

	private IDataSourceContainer theDataSourceContainer;



	/**
	 * @param theDataSourceContainer The hierarchy within which this object resides.
	 */
	DetermineFeatureData( IDataSourceContainer theDataSourceContainer )
	{
		this.theDataSourceContainer = theDataSourceContainer;
	}


    @Override
    public Object getValue(ObjectId attributeId) throws CommunicationException 
    {
        // Nothing reads this object; determineFeature(null) makes the revisions come from the data
        // model and the data sources.
        UPSFeatureData dummyData = new UPSFeatureData();
        
        return determineFeature(null);
    }

    @Override
    public Object getValue(ObjectId attributeId, Object helpData) throws CommunicationException 
    {
        // Nothing reads this variable.
        UPSFeatureData dummyData = null;
         
        // Any helpData that is not a UPSFeatureData, including null, ends in a
        // CommunicationException rather than a fallback to the data sources.
        if (helpData instanceof UPSFeatureData)
        {
            return determineFeature((UPSFeatureData)helpData);
        }
        else
        {
            throw new CommunicationException();
        }
    }


    @Override
    public void setValue(ObjectId attributeId, Object value, SetResult result) throws InvalidValueException, CommunicationException 
    {
        // Feature data is only computed, so every set is rejected.
        throw new InvalidValueException();
    }


    @Override
    public IAvailability getAvailability(ObjectId attributeId) 
    {
        // Always reported as available, since the result is derived even when every input is
        // missing.
        return new Availability( true );
    }


    @Override
    public IAllowedValues getAllowedValues(ObjectId attributeId) 
    {
        return null;
    }


    @Override
    public IFormatter getFormatter(ObjectId attributeId) 
    {
        return null;
    }


    /**
     * Method which consolidates the UPSFeatureData items together and returns 
     * it as a UPSFeatureData object.
     * 
     * @param interActionData additional data that needs to be used in the logic
     * that will populate the UPSFeatureData.  This data is passed in, versus 
     * obtained from Picard's Protocol Specific Data Sources.
     * 
     * @return a newly populated UPSFeatureData used by UPSlink UPSPowerSource 
     * objects.
     */
    private UPSFeatureData determineFeature(UPSFeatureData interActionData)
    {
        UPSFeatureData theFeatures = new UPSFeatureData();
        
        
        // Grab all necessary data from the various appropriate sources....

        boolean isMicrolink = false;
        String oldFWRev = null;
        String newFWRev = null;
        String envFWRev = null;
        String PowerSourceId = null;

        // With no caller data, the revisions are read only for Microlink devices. For simple
        // signalling devices, or when the capabilities model is absent, they stay null, and the
        // masks fall back to their unknown or default values.
        if (interActionData == null)
        {
            IUPSCapabilities thePicardCapabilitiesData = 
                    DataModelRegistry.getDataModel(IUPSCapabilities.class);
            
            // For Microlink
            if (thePicardCapabilitiesData != null)
            {
                 isMicrolink = !thePicardCapabilitiesData.isSimpleSignalling();
            }
            else
            {
                 theLogger.debug( "determineFeature() - unable to access datamodel" );
            }
            
            if ( isMicrolink )
            {
                try
                {
                    // Each read sits in its own try, so one missing revision does not stop the
                    // others from being read. A failed read leaves that value null.
                    oldFWRev = (String)theDataSourceContainer.getDataSource().get( LegacyFirmwareRevision.kOid ).getValue();              
                }   
                catch (Exception e) 
                {
                    theLogger.debug("Error occurred getting LegacyFirmwareRevision: " + e.getMessage());           
                }
     
                try
                {
                    newFWRev = (String)theDataSourceContainer.getDataSource().get( DecimalFirmwareRevision.kOid ).getValue();      
                }
                catch (Exception e)
                {
                    theLogger.debug("Error occurred getting DecimalFirmwareRevision: " + e.getMessage());
                }
                try
                {
                    envFWRev = (String)theDataSourceContainer.getDataSource().get( EnvironmentFirmwareRevision.kOid ).getValue();      
                }
                catch (Exception e)
                {
                    theLogger.debug("Error occurred getting EnvironmentFirmwareRevision: " + e.getMessage());
                }
            }
        }
        else
        {
            // Caller-supplied revisions replace the data source reads. The power source ID is
            // still read from the container either way.
            newFWRev = interActionData.getDecimalFirmware();
            oldFWRev = interActionData.getLegacyFirmware();
            envFWRev = interActionData.getEnvironmentFirmware();      
        }
        try
        {
            // The ID is passed on to getUPSFeaturesMask, but the shown mask logic never uses it.
            PowerSourceId = (String)theDataSourceContainer.getDataSource().get( PowerSourceID.kOid ).getValue();
        }
        catch (Exception e)
        {
            theLogger.debug("Error occurred getting PowerSourceID: " + e.getMessage());            
        }
        

        // Now calculate & set the data into the object...
        
        theFeatures.setFeatureMask(getUPSFeaturesMask(oldFWRev, newFWRev, PowerSourceId));
        
        // Country code and accessory mask each depend on only one revision string, independent of
        // the feature mask.
        theFeatures.setCountryCode(getCountryCode(newFWRev));
        
        theFeatures.setAccessoryMask(getAccessoryFeaturesMask(envFWRev));
        
        return theFeatures;
    }

	/**
	 * method to return "theUpsFeaturesMask" using the Hex bit manipulations.
	 * The calling method will set it to the correct UPS in the model.
	 * @param anOldFWRev
	 * @param aNewFWRev
	 * @param aPowerSourceId
	 * @return theUpsFeaturesMask for the specific UPS
	 */
	private int getUPSFeaturesMask( String  anOldFWRev, String  aNewFWRev, String  aPowerSourceId)
	{				
		// Stays kUnknown (0) whenever no branch matches, for example for a UPSlink device whose
		// revisions are both null.
		int theUpsFeaturesMask = kUnknown;
		theLogger.debug("anOldFWRev={} aNewFWRev={} aPowerSourceId={}", anOldFWRev, aNewFWRev, aPowerSourceId);
		theLogger.debug("Defaulting to Unknown Feature Mask: " + theUpsFeaturesMask);
		
		IUPSCapabilities thePicardCapabilitiesData = 
			    DataModelRegistry.getDataModel(IUPSCapabilities.class);
		
		// A null capabilities model counts as not Back-UPS, and then falls through to the UPSlink
		// branch below.
		boolean isBackUPS = (thePicardCapabilitiesData != null && thePicardCapabilitiesData.isBackUPS());
        theLogger.debug("isBackUPS={}", isBackUPS);
		if (isBackUPS)
		{
			theUpsFeaturesMask |= kBackUPS;
		}
		else if (thePicardCapabilitiesData != null && !thePicardCapabilitiesData.isUPSLinkUPS())
		{
			theLogger.debug("getUSBFeaturesMask for Microlink Device");
            // Either 0x200 or 0x2000, depending on the legacy firmware revision
            if (anOldFWRev == null)
            {
                // A Microlink device with no legacy revision returns 0 at once; it gets neither
                // the XL nor the extended sleep bit.
                return theUpsFeaturesMask;
            }
            else if (anOldFWRev.equals( kLynxOldFWRev))
            {
                theUpsFeaturesMask |= kSmartUPSOL;
            }
            else
            {
                    // Any legacy revision other than kLynxOldFWRev counts as 4G.
                    theUpsFeaturesMask |= kSmartUPS4G;
                
            }
		}
		else
		{
        	theLogger.debug("getUSBFeaturesMask for Upslink Device");
			
			//  For SmartUPS 3.6G Start
			if (isSmartUPS3_6G(aNewFWRev))
			{
				theUpsFeaturesMask |= kSmartUPS36G;
			}
			else if (isSUStallion(aNewFWRev))
			{
				theUpsFeaturesMask |= kStallion;
			} 
			else if (isSmartUPS4G(aNewFWRev))
			{
				theUpsFeaturesMask |= kSmartUPS4G;
			}
			//  Determine FeaturesMask for SmartUPS Cougar -Start
			else if (isSUCougar(aNewFWRev) && !isBackUPS)
			{
		             theUpsFeaturesMask |= kSmartUPSCougar;
			}
			// Determine FeaturesMask for SmartUPS - Start
			else if (isSupportedSmartUPS(anOldFWRev))
			{			
				//Determine FeaturesMask for SmartUPS3G
				if (isSU3G(aNewFWRev))
				{
					theUpsFeaturesMask |= kSmartUPS3G;
				}
				else if(isPowerStack(aNewFWRev))
				{
					theUpsFeaturesMask |= kPowerStack;
				}
				//Determine FeaturesMask for SmartUPS420/620 
				else if (isSU420620(aNewFWRev))
				{
					theUpsFeaturesMask |= kSmartUPS420620;
				}
				//Determine FeaturesMask for SmartUPSFox 
				else if(isSUFox(aNewFWRev))
				{
					theUpsFeaturesMask|= kSmartUPSFox;
				}
				//Determine FeaturesMask for SmartUPS35G 
				else if (isSU35G(aNewFWRev) || isSU35GEmulation(aNewFWRev))
				{
					theUpsFeaturesMask |= kSmartUPS35G;					
				}
			}		    
			// Determine FeaturesMask for Matrix - Start
			else if (isSupportedMatrix(anOldFWRev, aNewFWRev))
			{	
				//Determine FeaturesMask for SmartUPS OnLine version
				if(isSUOnLine(aNewFWRev))
				{
					theUpsFeaturesMask |= kSmartUPSOL;
				}
				//Determine FeaturesMask for SmartUPS OnLine Rev2 version
				else if(isSUOnLineRev2(aNewFWRev))
				{
					theUpsFeaturesMask |= kSmartUPSOLRev2;
				}
				//Determine FeaturesMask for SmartUPS OnLine Rev3 version
				else if(isSUOnLineRev3(aNewFWRev))
				{
					theUpsFeaturesMask |= kSmartUPSOLRev3;
				}
				else
				{
					theUpsFeaturesMask |= kMatrix;
				}
			}
            //Determining kSmartUPSXL feature support			
            if (isSUXL(theUpsFeaturesMask, aNewFWRev ))
            {
                theUpsFeaturesMask |= kSmartUPSXL;
            }
            
            //Determining kExtendedSleep feature support
            if (isSupportedExtendedSleep(theUpsFeaturesMask, aNewFWRev ))
            {
                theUpsFeaturesMask |= kExtendedSleep;
            }

		}
		theLogger.debug("Feature Mask:"+theUpsFeaturesMask);

		return theUpsFeaturesMask;
	}
	
	/**
	 * method to return true if the UPS is SURTAM, false otherwise.
	 * 	SURTAM - 0x00_28 - 0x00_85	 
	 * @param aNewFWRev
	 * @return true if the major revision is between 40 and 133
	 */
	private boolean isSU3G(String aNewFWRev)
	{
		// 40..133 inclusive; for example "60.11.I" has major revision 60.
		return isInRange(aNewFWRev, 40, 133);
	}
	
	/**
	 * method to return true if the UPS emulates an SU35G, i.e. its major revision 
	 * is not between 0 and 199 (or cannot be determined), false otherwise.
	 * @param aNewFWRev
	 * @return true if the major revision is not between 0 and 199
	 */
	private boolean isSU35GEmulation(String aNewFWRev)
	{
 		// Also true when the revision is null or has no '.', because isInRange returns false for
 		// those.
 		return !isInRange(aNewFWRev, 0, 199);
	}
	
	/**
	 * method to return true if the UPS is SU35G, false otherwise.
	 * 	SU35G -	0x00_86 - 0x00_c7
	 * @param aNewFWRev
	 * @return true if the major revision is between 134 and 199
	 */
	private boolean isSU35G(String aNewFWRev)
	{
		// 134..199 inclusive, adjacent to the 3G range so the two never overlap.
		return isInRange(aNewFWRev, 134, 199);
	}
	
    /**
     * method to return true if the UPS is a Stallion, false otherwise.
     * @param aNewFWRev
     * @return true if the major revision is between 700 and 724
     */
	private boolean isSUStallion(String aNewFWRev)
	{
		// 700..724 inclusive; Fox starts at 725.
		return isInRange(aNewFWRev, 700, 724);
	}
	
    /**
     * method to return true if the UPS is XL, false otherwise.
     * Firmware Revision    : nn.x.n
     * 
     * @param theConfiguredFeatures
     * @param aNewFWRev
     * @return boolean
     */
    private boolean isSUXL(int theConfiguredFeatures, String aNewFWRev)
    {       
        boolean theBooleanResult = false;
        if((theConfiguredFeatures & kSmartUPS3G) != 0 && aNewFWRev != null)
        {
            // A revision without a '.' makes indexOf return -1, and substring(0,-1) then throws. A
            // non-numeric major part throws NumberFormatException.
            Integer majorRev = Integer.valueOf(aNewFWRev.substring(0,aNewFWRev.indexOf('.')));
            // XL is encoded in the last digit of the major revision. For example, 71 has 71%10 =
            // 1, so it is XL; 72 is not.
            if(majorRev%10 == 1 || majorRev%10 == 3)
            {
                theBooleanResult = true;
            }
        }
        else if((theConfiguredFeatures & kSmartUPS35G) != 0 && aNewFWRev != null && aNewFWRev.indexOf('.') != -1)
        {
            Integer majorRev = Integer.valueOf(aNewFWRev.substring(0,aNewFWRev.indexOf('.')));
            // For 35G, the last digits 1, 3, 6 or 8 mark XL. For example, 136 is XL and 134 is
            // not.
            if(majorRev%10 == 1 || majorRev%10 == 3 || majorRev%10 == 6 || majorRev%10 == 8)
            {
                theBooleanResult = true;
            } 
            
        }
        else if((theConfiguredFeatures & kSmartUPS36G) != 0)
        {
            // Within the 599..649 range of 36G, only majors 630..649 are XL.
            theBooleanResult = isInRange(aNewFWRev, 630, 649);
        }       
        else if((theConfiguredFeatures & kSmartUPSOL) != 0)
        {
            // Every online, Cougar and Stallion variant is XL regardless of revision.
            theBooleanResult = true;
        }
        else if((theConfiguredFeatures & kSmartUPSOLRev2) != 0)
        {
            theBooleanResult = true;
        }
        else if((theConfiguredFeatures & kSmartUPSOLRev3) != 0)
        {
            theBooleanResult = true;
        }
        else if((theConfiguredFeatures & kSmartUPSCougar) != 0)
        {
            theBooleanResult = true;
        }
        else if((theConfiguredFeatures & kStallion) != 0)
        {
            theBooleanResult = true;
        }
        else if((theConfiguredFeatures & kSmartUPS4G) != 0)
        {
            // Within the 650..699 range of 4G, only majors 680..699 are XL.
            theBooleanResult = isInRange(aNewFWRev, 680, 699);
        }
         
        return theBooleanResult;
    }
	
    /**
     * method to return true if the SmartUPS Version Supports Extended Sleep.
     * Firmware Revision    : nn.x.n
     * 
     * @param theConfiguredFeatures
     * @param aNewFWRev
     * @return boolean
     */
    private boolean isSupportedExtendedSleep(int theConfiguredFeatures, String aNewFWRev)
    { 
        boolean theBooleanResult = false;

        // For 3G, extended sleep is decided only by the minor revision. The OEM check is not
        // reached for 3G.
        if((theConfiguredFeatures & kSmartUPS3G) != 0)
        {
            // Throws a NullPointerException if aNewFWRev is null. This cannot happen in practice,
            // because the 3G bit is set only after isInRange matched a non-null revision.
            StringTokenizer sTokenizer = new StringTokenizer (aNewFWRev, ".");
            int token = 0;
            // retrieve tokens from firmware revision string
            if (sTokenizer.countTokens() >= 3 ) // firm rev xx.x.x{x}
            {
                // skip the first token
                sTokenizer.nextToken();
                // for the second token
                String tempVersion = sTokenizer.nextToken();
                //The minor revision version can be alphanumeric
                try{
                    token = Integer.parseInt(tempVersion);
                }
                catch(NumberFormatException nfExp)
                {
                    // A minor token like "11a" parses as 11. A token that starts with a letter
                    // gives 0 and so does not qualify.
                    token = parseAlphaNumericToNumeric(tempVersion);
                }
                // Minor revision 11 or later supports extended sleep; for example "60.11.I"
                // qualifies and "60.9.I" does not.
                if(token >= 11)
                {
                    theBooleanResult = true;
                }
            }
        }
        else if(isSupportedOem(aNewFWRev))                          
        {
            theBooleanResult = true;
        }  
        else if((theConfiguredFeatures & kSmartUPS35G) != 0)
        {
            theBooleanResult = true;
        }
        else if((theConfiguredFeatures & kSmartUPS36G) != 0)
        {
            theBooleanResult = true;
        }   
        return theBooleanResult;
    }
	
	/**
	 * method to return true if it is a BK Pro, false otherwise.
	 * 	BKPro -	0x00_0A - 0x00_10	 
	 * @param aNewFWRev
	 * @return true if the major revision is between 10 and 16
	 */
	private boolean isBKPro( String aNewFWRev)
	{
		// Nothing in this class calls this method.
		return isInRange(aNewFWRev, 10, 16);
	}
	
	/**
	 * method to return true if it is Power Stack, false otherwise.
	 * 	Power Stack -	0x00_19 - 0x00_1A
	 * @param aNewFWRev
	 * @return true if the major revision is between 25 and 26
	 */
	private boolean isPowerStack( String aNewFWRev)
	{
		return isInRange(aNewFWRev, 25, 26);
	}
	
	/**
	 * method to return true if the UPS is SU4G, false otherwise.
	 * 	SU4G	0x02_8A - 02_xx
	 * @param aNewFWRev
	 * @return true if the major revision is between 650 and 699
	 */
	private boolean isSmartUPS4G( String aNewFWRev)
	{
		// 650..699 inclusive. The lower part of this range is only reached when isSmartUPS3_6G did
		// not match, which with 599..649 is never.
		return isInRange(aNewFWRev, 650, 699);
	}
	
	/**
	 * method to return true if the UPS is SU36G, false otherwise.
	 * @param aNewFWRev
	 * @return true if the major revision is between 599 and 649
	 */
	private boolean isSmartUPS3_6G( String aNewFWRev)
	{
		return isInRange(aNewFWRev, 599, 649);
	}
	

	
	/**
	 * method to return true if the UPS is SU420620, false otherwise.
	 * @param aNewFWRev
	 * @return true if the major revision is between 21 and 22
	 */
	private boolean isSU420620(String aNewFWRev)
	{
		return isInRange(aNewFWRev, 21, 22);
	}
	
	/**
	 * method to return true if the UPS is Smart-UPS Fox, false otherwise.
	 * @param aNewFWRev
	 * @return true if the major revision is between 725 and 749
	 */
	private boolean isSUFox(String aNewFWRev)
	{
		return isInRange(aNewFWRev, 725, 749);
	}
	
	/**
	 * method to return true if it is a Use.W UPS, false otherwise, based on the
	 * first two characters of the legacy firmware revision.
	 * @param anOldFWRev
	 * @return true if the first character is neither '0' nor '5' and the second is 'W'
	 */
	private boolean isSupportedSmartUPS( String anOldFWRev)
	{
		boolean isSupportedSmartUPS = false;
		
		// charAt(0) and charAt(1) throw on strings shorter than two characters, and an empty
		// string throws too.
		if (anOldFWRev != null && anOldFWRev.charAt(0) !='0' && anOldFWRev.charAt(0) !='5')
		{
			if( anOldFWRev.charAt(1) == 'W')
			{
				isSupportedSmartUPS = true;	
			}
		}	
		return isSupportedSmartUPS;
	}
	
	/**
	 * method to return true if it is a Matrix UPS, false otherwise.
	 * The legacy firmware revision must start with '0' or '5' followed by a 
	 * character above 'X', and the decimal firmware revision must be present 
	 * with a major revision outside of 200 to 399.
	 * 
	 * @param anOldFWRev, aNewFWRev
	 * @return true if this is a supported Matrix UPS
	 */
	private boolean isSupportedMatrix( String anOldFWRev, String aNewFWRev)
	{
		boolean isSupportedMatrix = false;
		
		// Requires at least two characters. "Above 'X'" means 'Y', 'Z' or any later character
		// code, such as lowercase letters.
		if(( anOldFWRev != null) && (anOldFWRev.charAt(0) == '0'|| anOldFWRev.charAt(0) == '5') && (anOldFWRev.charAt(1) > 'X'))
		{

			if(aNewFWRev != null && !aNewFWRev.isEmpty())   
			{
			    // A decimal revision with no '.' is not in range, so it still counts as Matrix.
			    if(! isInRange(aNewFWRev, 200, 399))
			    {
			        isSupportedMatrix = true;
			    }
			}
			else                     
			{
			    isSupportedMatrix = false;
			}
		}	
		return isSupportedMatrix;
	}
	
	/**
	 * method to return true if it is a SUOL UPS, false otherwise.
	 * @param anOldFWRev
	 * @return true if the major revision is between 400 and 449
	 */	
	private boolean isSUOnLine( String anOldFWRev)
	{
		// Despite the parameter name, callers pass the decimal revision. The same applies to the
		// following range checks.
		return isInRange(anOldFWRev, 400, 449);
	}
	
	/**
	 * method to return true if it is a SUOL Rev2 UPS, false otherwise.
	 * @param anOldFWRev
	 * @return true if the major revision is between 450 and 474
	 */
	private boolean isSUOnLineRev2( String anOldFWRev)
	{
		return isInRange(anOldFWRev, 450, 474);
	}
	
	/**
	 * method to return true if it is a SUOL Rev3 UPS, false otherwise.
	 * @param anOldFWRev
	 * @return true if the major revision is between 475 and 499
	 */
	private boolean isSUOnLineRev3( String anOldFWRev)
	{
		return isInRange(anOldFWRev, 475, 499);
	}	
	
	/**
	 * method to return true if it is SmartUPS Cougar, false otherwise.
	 * @param anOldFWRev
	 * @return true if the major revision is between 800 and 809
	 */
	private boolean isSUCougar(String anOldFWRev)
	{
		// Cougar is checked on the decimal revision only. The caller also excludes Back-UPS here.
		return isInRange(anOldFWRev, 800, 809);
	}
	
	/**
	 * This method returns true if the decimal firmware revision is between 
	 * the two values passed in the aStartRange and aEndRange arguments.  
	 * 
	 * @param aNewFWRev the firmware revision to inspect
	 * @param aStartRange the starting value of the range
	 * @param anEndRange the ending value of the range
	 * @return boolean
	 */
	private boolean isInRange(String aNewFWRev, int aStartRange, int anEndRange)
	{
		boolean isBetween = false;
		
		if( aNewFWRev != null)
		{
			// Only the text before the first '.' is compared; a string without a '.' is never in
			// range.
			int indexOfFirstDecimal = aNewFWRev.indexOf('.');
			if(indexOfFirstDecimal != -1)			
			{
				// A non-numeric major part such as "5a.1.D" throws NumberFormatException, which is
				// not caught here and propagates to the caller.
				Integer theMajorVersionString = Integer.valueOf(aNewFWRev.substring(0,indexOfFirstDecimal));
				// The bounds are inclusive at both ends.
				if ((theMajorVersionString >= aStartRange) && ( theMajorVersionString <= anEndRange))
				{
					isBetween = true;
				}
			}
		}
		return isBetween;
	}
	
	/**
	 * method to return the Country Code for the UPS, derived from the
	 * k###VAC constants.
	 * 
	 * @param aNewFWRev
	 * @return	theCountryCode
	 */
	private int getCountryCode(String aNewFWRev)
	{
		int theCountryCode = 0;
		
		if(aNewFWRev != null)
		{
			StringTokenizer aTokenizer = new StringTokenizer(aNewFWRev,".");
			
			// Only a revision with exactly three dot-separated parts, such as "60.11.D", yields a
			// code. Anything else gives 0.
			if (aTokenizer.countTokens() == 3)
			{
				aTokenizer.nextToken();
				aTokenizer.nextToken();
				String aCountryCode = aTokenizer.nextToken();
				// Comparison is case-sensitive against the whole third token; for example "D"
				// gives 2, while "d" or "DX" give 0.
				if (aCountryCode.equals(k100VAC))
				{
					theCountryCode = 1;
				}
				else if (aCountryCode.equals(k120VAC))
				{
					theCountryCode = 2;
				}
				else if (aCountryCode.equals(k200VAC))
				{
					theCountryCode = 5;
				}
				else if (aCountryCode.equals(k208VAC))
				{
					theCountryCode = 4;
				}
				else if (aCountryCode.equals(k220230240VAC))
				{
					theCountryCode = 3;
				}
				else if (aCountryCode.equals(k120VACStallion))
				{
					theCountryCode = 6;
				}
				else if (aCountryCode.equals(k208VACStallion))
				{
					theCountryCode = 7;
				}
			}
		}
		
		return theCountryCode;

	}
	
    /**
     * Method that returns the accessory features mask for the environment firmware revision.
     * @param anEnvFWRev
     * @return 1 if a supported environmental card is present, 2 otherwise
     */
    private int getAccessoryFeaturesMask( String anEnvFWRev)
    {
        // The default is 2, meaning no supported card with battery information. That includes a
        // null revision.
        int theAccessoryFeaturesMask = kUnknown + 2;
        
        if(isSupportedAccessory(anEnvFWRev)) {
            /* Environmental board is supported. Check if Battery information is supported */ 
            if(isEnvCard(anEnvFWRev)) {
                theAccessoryFeaturesMask = kUnknown + 1;
            }
        } 
        
        return theAccessoryFeaturesMask;
    }   
    
    /**
     * Method that is used to determine if the environment firmware revision belongs to a 
     * supported accessory: its 1st character is '4' and its 3rd character is 'x'.
     * @param anEnvFWRev
     * @return True if this is an Environmental board, False otherwise.
     */
    private boolean isSupportedAccessory( String anEnvFWRev)
    {
        boolean isSupportedAccessory = false;
        
        // Throws StringIndexOutOfBoundsException for non-null strings shorter than three
        // characters.
        if(anEnvFWRev != null && anEnvFWRev.charAt(0) == '4' && anEnvFWRev.charAt(2) == 'x') {
            isSupportedAccessory = true;
        } 
        return isSupportedAccessory;
    }   

    /**
     * Method that is used to determine if the environmental board provides battery 
     * information: the 2nd character of the revision must be 'J' or higher.
     * 
     * @param anEnvFWRev
     * @return True if battery information is present, False otherwise.
     */
    private boolean isEnvCard( String anEnvFWRev)
    {
        boolean isEnv = false;
        
        // Compares by character code, so lowercase letters also pass.
        if(anEnvFWRev != null &&  anEnvFWRev.charAt(1) >= 'J') {
            isEnv = true;
        } 
        return isEnv;
    }
    
    /**
     * method to return true if the UPS is SupportedOem, false otherwise, based on 
     * the second token of the firmware revision.
     * @param aNewFWRev
     * @return true if the second token matches a known OEM revision
     */
    private boolean isSupportedOem(String aNewFWRev)
    {       
        boolean isSupportedOem = false;
        // Entries are matched exactly and case-sensitively against the second token of a
        // three-part revision.
        String theOEMArray[] = { "1X143", "2X143", "1X134", "1X174" , "1SX172", "1X210"}; 
  
        if( aNewFWRev != null)
        {
            StringTokenizer sTokenizer = new StringTokenizer (aNewFWRev,".");
            String token = null;
            // retrieve tokens from firmware revision string
            if (sTokenizer.countTokens() == 3 )
            {
                // skip the first token
                sTokenizer.nextToken();
                // for 2nd token
                token = sTokenizer.nextToken();
                // parse the firmware string
                for(String currentString : theOEMArray)
                {
                    if(token.equals(currentString))
                    {
                        isSupportedOem = true;
                        break;
                    }               
                }
            }
        }
         
        return isSupportedOem;
    }       
    /**
     * This method is used to parse a firmware token that contains numbers followed by letters.
     * we will extract only the numerical value to verify. will be used only for decimal firmware.
     */
    public int parseAlphaNumericToNumeric(String token) 
    {
        int intValue = 0;
        // Collects the leading digits only and stops at the first non-digit. For example, "11b"
        // gives 11.
        StringBuffer value = new StringBuffer();
        if(token !=null)
        {
        int length = token.length();
         for(int i=0; i < length; i++)
         {
                 char ch = token.charAt(i);
                 if(Character.isDigit(ch))
                 {
                         value.append(ch);
                 }
                 else
                 {
                         break;
                 }
         }

        try{
        // Without leading digits, the string is empty, so parsing throws, and the method logs it
        // and returns 0. A run of digits too long for an int also returns 0.
        intValue = Integer.valueOf(value.toString());
        }
        catch(NumberFormatException e)
        {
        	theLogger.debug("Error occurred converting String to Integer: " + e.getMessage());
        }
        }
        return intValue;  
    }
}
