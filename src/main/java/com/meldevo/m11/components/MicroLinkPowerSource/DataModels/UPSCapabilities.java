/*
 * Answers capability questions about a connected UPS, each as a boolean, by two routes. One route
 * probes the device's descriptor map through the inherited XPath and FQUN lookups and bitmask
 * checks. The other reads the protocol id and flags from the IPCBESettings data model in
 * DataModelRegistry, returning false and logging when that model is not registered. Some answers
 * fall back from a newer descriptor location to an older one, and the RTC and output-voltage
 * answers combine descriptor, protocol and local flag checks. The two local flags start false and
 * change only through their setters.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UPSCapabilities extends AbstractXPathDataModel
                             implements IUPSCapabilities
{

   private static final Logger theLogger = LogManager.getLogger(UPSCapabilities.class);

    /**
     * Flag supplied by the caller through setMediumOffer; isRTCSupported reports false while it is
     * true.
     */
    private boolean isMediumOffer = false;
    /**
     * Flag supplied by the caller through setCougar, false until set.
     */
    private boolean isCougar = false;


    /**
     * The slave is handed to the XPath base class, which performs every descriptor and bitmask
     * lookup below.
     */
    public UPSCapabilities( IMicroLinkSlave s )
    {
        super(s);
    }


    @Override
    public boolean isUsageSupported(String fqun)
    {
        // Passes the argument straight to the inherited descriptor lookup even though it is named
        // fqun; the FQUN-specific lookup is used by isUsageSupportedFQUN instead.
        boolean result = isDescriptorSupported(fqun);
        if( theLogger.isDebugEnabled() )
        {
        	theLogger.debug("isUsageSupported() - " + fqun + " is present: " + result);        	
        }
        return result;
    }

    @Override
    public boolean isUsageSupportedFQUN(String fqun)
    {
        boolean result = isOneDescriptorSupportedFQUN(fqun);
        if( theLogger.isDebugEnabled() )
        {
        	theLogger.debug("isUsageSupportedFQUN() - " + fqun + " is present: " + result);        	
        }       
        return result;
    }

    /* We're apperently using le hard-coded FQUN in here! */
    @Override
    public boolean isUPSNameSupported()
    {
       boolean result = isOneDescriptorSupportedFQUN("2:4.82");
       theLogger.debug("isUPSNameSupported(): " + result);
       return result;
    }

    /* We're apperently using le hard-coded FQUNs in here! */
    @Override
    public boolean isBatterySystemDatesSupported()
    {
       // Both FQUNs must be present; the second lookup runs only after the first succeeds, so one
       // missing descriptor is enough to report false.
       boolean result = isOneDescriptorSupportedFQUN("2:4.5.19");
       if( result )
       {
           result = isOneDescriptorSupportedFQUN("2:4.5.48");
       }
       theLogger.debug("isBatterySystemDatesSupported(): " + result);
       return result;
    }

    public boolean isBatteryExtendedRuntimeSupported()
   {
	   // The query targets only the RunTimeRemaining_4B usage under BatterySystem and has no
	   // fallback location.
	   boolean result = isDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='RunTimeRemaining_4B']/fqun");
	   if( theLogger.isDebugEnabled() )
       {
       	theLogger.debug("isBatteryExtendedRuntimeSupported() - battery runtime 4B usage is present: " + result);        	
       }
	   return result;
   }

	public synchronized boolean isBatteryEventCounterSupported()
	{
       // Unlike isBatteryTotalTimeSupported, this uses the inherited isOneDescriptorSupported
       // variant on a path under BatterySystem/Statistics.
       boolean result = isOneDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Statistics']/usage[@name='EventCounter']/fqun");
       if( theLogger.isDebugEnabled() )
       {
       	   theLogger.debug("isBatteryEventCounterSupported() - battery event counter usage is present: " + result);        	
       }		
       return result;
	}

	public synchronized boolean isBatteryTotalTimeSupported()
	{
       boolean result = isDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='Statistics']/usage[@name='TotalTime_4B']/fqun");
       if( theLogger.isDebugEnabled() )
       {
       	   theLogger.debug("isBatteryTotalTimeSupported() - battery total time usage is present: " + result);        	
       }		
       return result;
	}

	public synchronized boolean isBatteryFWVersionSupported()
	{
       // look for the new firmware version string location first, try the old if those are not there
       boolean result = isOneDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ManufacturerData']/usage[@name='FWVersion_STR']/fqun");
       // The older location directly under BatterySystem is tried only when the ManufacturerData
       // location is absent, so either one being present gives true.
       if( ! result )
       {
           logger.debug("Unable to get battery FW, trying deprecated location");
           result = isOneDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[@name='FWVersion_STR']/fqun");
       }
       if( theLogger.isDebugEnabled() )
       {
       	   theLogger.debug("battery fw usage is present: " + result);        	
       }		
       return result;
	}

	public synchronized boolean isGreenModeSupported()
	{
	   // 8192 is 1 << 13, so this checks bit 13 of the bitfield usage at FQUN 2:4.A.
	   return isBitPresentInBFBitmask("2:4.A", 8192);
	}

	public synchronized boolean isSiteWiringFaultSupported()
	{
		// Mask 1 checks bit 0 of the bitfield at 2:4.38.
		return isBitPresentInBFBitmask("2:4.38", 1);
	}

   public synchronized boolean isPredictedLifetimeStatusSupported()
  {
      return false;    	    	
  }

   public synchronized boolean isRTCSupported()
   {
       // The checks run in sequence and each runs only while the result is still true. For
       // example, with the FQUN present and the medium-offer flag false, the result then depends
       // only on the protocol id from isBackUPS, which must not be 7.
       boolean result = isOneDescriptorSupportedFQUN("2:4.5.12");
       theLogger.debug("isRTCSupported(): " + result);
       if( result )
       {
    	   result = !isMediumOffer();
    	   
       }
       if( result )
       {
    	   result = !isBackUPS();
       }
       if( theLogger.isDebugEnabled() )
       {
          theLogger.debug("RTC usage is present: " + result);        	
       }       
       return result;

   }

   public synchronized boolean isAlarmNotificationSupported()
   {
      return false;
   }

   @Override
   public synchronized boolean isExternalBatteryPacksSupported()
   {
       // The descendant axis (//) and starts-with match any usage whose name begins with
       // BatteryPackQty at any depth under ExternalBattery, so several name variants can satisfy
       // the check.
       boolean result = isOneDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/collection[@name='ExternalBattery']//usage[starts-with(@name,'BatteryPackQty')]/fqun");
       if( ! result )
       {
           // fall back to the older location
           result = isOneDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BatterySystem']/usage[starts-with(@name,'ExternalBatteryPackQty')]/fqun");    	   	   
       }
       if( theLogger.isDebugEnabled() )
       {
       	   theLogger.debug("isExternalBatteryPacksSupported() - battery external packs usage is present: " + result);        	
       }       
       return result;
   }

	public boolean isBypassVoltageSettingsSupported()
	{
		/* This was never implemented */
		throw new Error("UPSCapabilties.isBypassVoltageSettingsSupported() " +
				            "is NOT Implemented yet!!!!");
	}

	public synchronized boolean isFailureBypassSupported()
   {
      // Both bits of the same bitfield must be set: 8 is bit 3 and 32768 is 1 << 15. The second
      // lookup is skipped by && when the first fails.
      return isBitPresentInBFBitmask("2:4.A", 8) && isBitPresentInBFBitmask("2:4.A", 32768);
   }

   public synchronized boolean isAVRTrimSupported()
   {
      // Trim and boost share the bitfield at 2:4.6.16: trim tests mask 64 (bit 6) and boost tests
      // mask 32 (bit 5).
      return isBitPresentInBFBitmask("2:4.6.16", 64);
   }

   public synchronized boolean isAVRBoostSupported()
   {
      return isBitPresentInBFBitmask("2:4.6.16", 32);
   }

   public synchronized boolean isMenuReadOnlyPermanentSupported()
   {
      // 4096 is 1 << 12 in the bitfield at 2:4.B.3A.
      return isBitPresentInBFBitmask("2:4.B.3A", 4096);
   }

	@Override
	public synchronized boolean isUpsEnergyUsageSupported()
	{
	    boolean result = isDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/namespace[@name='Power2']/usage[@name='Energy_4B']/fqun");
	    if( theLogger.isDebugEnabled() )
	    {
	       theLogger.debug("isUpsEnergyUsageSupported() - UPS Energy Usage is present: " + result);
	    }
	    return result;
	}

	/**
	 * The registry lookup is repeated on every call, so the answer follows whatever settings model
	 * is registered at that moment.
	 */
	public boolean isSmartSignaling()
	{
		boolean result = false;
		// Get the smart signaling bit set from the PCBE settings.
		IPCBESettings pcbeDM =
				DataModelRegistry.getDataModel(IPCBESettings.class);
		if (pcbeDM != null)
		{
			// Get smart signaling from the DM.
			result = pcbeDM.isSmartSignaling();
		}
		else 
		{
			theLogger.info("isSmartSignaling() - could not retrieve PCBE settings DM");
		}
		return result;
	}

	@Override
	public boolean isSimpleSignalling() 
	{
		boolean result = false;
		// get the protocolID value from PCBEsettings
		IPCBESettings pcbeDM =
				DataModelRegistry.getDataModel(IPCBESettings.class);
		if (pcbeDM != null)
		{
			// The literal 2 is autoboxed to Integer, so equals compares by value against the
			// Integer protocol id.
			result = pcbeDM.getProtocolId().equals(2);
		}
		else 
		{
			logger.error("isSimpleSignalling() - could not retrieve PCBESettings DM");
		}
		return result;
	}

	public boolean isShareUPSPresent()
	{
	    theLogger.traceEntry();
		boolean result = false;
		// get the share UPS flag from PCBEsettings
		IPCBESettings pcbeDM = DataModelRegistry.getDataModel(IPCBESettings.class);
		if (pcbeDM != null)
		{
			result = pcbeDM.isShareUPSPresent();
		}
		else
		{
			theLogger.warn("Could not retrieve PCBESettings DM to lookup 'ShareUpsMode' entry. Using default value: false");
		}
		// traceExit returns its argument, and the cast unboxes it back to the boolean result.
		return (Boolean) theLogger.traceExit(result);
	}

    @Override
    public boolean isUPSLinkUPS() 
    {
        theLogger.trace("isUPSLinkUPS() - ENTER");
        boolean result = false;
        // get the protocolID value from PCBEsettings
        IPCBESettings pcbeDM = DataModelRegistry.getDataModel(IPCBESettings.class);
		if (pcbeDM != null) 
		{
            Integer protocolId = pcbeDM.getProtocolId();
            theLogger.debug("isUPSLinkUPS() - protocolId: {}", protocolId);
            // Protocol id 5 or 6 gives true. isUPSLinkUPSSerialOnly accepts only 6, so every id it
            // accepts is accepted here as well.
            result = ((protocolId.equals(5)) || (protocolId.equals(6)));
        } 
        else 
        {
            theLogger.info("isUPSLinkUPS() - could not retrieve PCBE settings DM");
        }
        return result;
    }

    	@Override
    	public boolean isUPSLinkUPSSerialOnly() 
	{
		theLogger.trace("isUPSLinkUPSSerialOnly() - ENTER");
		boolean result = false;
		// get the protocolID value from PCBEsettings
		IPCBESettings pcbeDM = DataModelRegistry.getDataModel(IPCBESettings.class);
		if (pcbeDM != null)
		{
			Integer protocolId = pcbeDM.getProtocolId();
			theLogger.debug("isUPSLinkUPSSerialOnly() - protocolId: {}", protocolId);
			result = (protocolId.equals(6));
		} 
		else
		{
			theLogger.info("isUPSLinkUPSSerialOnly() - could not retrieve PCBE settings DM");
		}
		return result;
	}

	public boolean isMicrolinkUPS()
	{
		theLogger.trace("isMicrolinkUPS() - ENTER");
		boolean result = false;
		// get the protocolID value from PCBEsettings
		IPCBESettings pcbeDM =
				DataModelRegistry.getDataModel(IPCBESettings.class);
		if (pcbeDM != null)
		{
			Integer protocolId = pcbeDM.getProtocolId();
			theLogger.debug("isMicrolinkUPS() - protocolId: {}", protocolId);
			// Protocol ids 1 and 4 both give true; any other id, or a missing settings model,
			// gives false.
			result = (protocolId.equals(4) || protocolId.equals(1));
		}
		else 
		{
			theLogger.info("isMicrolinkUPS() - could not retrieve PCBE settings DM");
		}
		return result;
	}


	@Override
	public boolean isBackUPS()
	{
		theLogger.trace("isBackkUPS() - ENTER");
		boolean result = false;
		// get the protocolID value from PCBEsettings
		IPCBESettings pcbeDM =
				DataModelRegistry.getDataModel(IPCBESettings.class);
		if (pcbeDM != null)
		{
			Integer protocolId = pcbeDM.getProtocolId();
			theLogger.debug("isBackUPS() - protocolId: {}", protocolId);
			// Only protocol id 7 gives true, and isRTCSupported depends on this answer.
			result = (protocolId.equals(7));
		}
		else 
		{
			theLogger.info("isBackUPS() - could not retrieve PCBE settings DM");
		}
		return result;
	}

	public boolean isOutputVoltageSettingReadonly()
	{
		boolean result = false;
		// Read-only only when the protocol id is 1 or 4 and isLynxDSP is false. Protocol id 5, for
		// example, always gives false here.
		if( isMicrolinkUPS() && !isLynxDSP() )
		{
			result = true;
		}

		return result;
	}

	@Override
	public boolean isColdBootSupported()
	{
		boolean result = false;

		// When isLynxDSP is true the descriptor is not consulted, and the result stays false.
		if( !isLynxDSP() )
		{
			try 
			{
				// 32 is bit 5 of OutletCommand_BF.
				result = isBitPresentInBFByXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='OutletCommand_BF']/fqun",32);
			}
			catch( DataModelException e ) 
			{
				// A DataModelException from the lookup is logged and swallowed, leaving the result
				// false instead of propagating it.
				logger.error("No outlet command usage in memory map, setting is cold boot supported to false");
			}						
		}
		
		if( theLogger.isDebugEnabled() )
		{
	       theLogger.debug("isColdBootSupported() - result: " + result);			
		}
		
		return result;

	}


    @Override
    public boolean isSensitivitySupported()
    {
        // The lookup path is under OutputSystem in the Power2 namespace, the same place as the
        // Energy_4B query in isUpsEnergyUsageSupported.
        boolean result = isDescriptorSupported("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/namespace[@name='Power2']/usage[@name='SensitivitySetting_BF']/fqun");
        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("isSensitivitySupported() - Sensitivity Usage is present: " + result);
        }
        return result;
    }


	public boolean isMediumOffer()
	{
		return isMediumOffer;
	}


	/**
	 * Only this setter changes the flag, and its value takes effect on the next isRTCSupported
	 * call.
	 */
	public void setMediumOffer(boolean isMediumOffer)
	{
		this.isMediumOffer = isMediumOffer;
	}


	public boolean isCougar()
	{
		return isCougar;
	}


	/**
	 * Only this setter changes the flag, which isCougar then returns.
	 */
	public void setCougar(boolean isCougar)
	{
		this.isCougar = isCougar;
	}

}
