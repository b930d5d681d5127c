package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BatteryChargeInRangeDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BatteryDischargedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BypassContactorFailedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BypassContactorOkDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BypassDisabledDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BypassEnabledDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.BypassManualEnabledDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.CommunicationEstablishedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.CommunicationLostDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.CommunicationLostOnBatteryDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ContactFault1Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ContactFault2Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ContactFault3Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ContactFault4Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ContactNormal1Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ContactNormal2Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ContactNormal3Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ContactNormal4Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.EnvironmentCommunicationEstablishedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.EnvironmentCommunicationLostDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.FaultBypassEnabledDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.HumidityInRangeProbe1Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.HumidityInRangeProbe2Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.HumidityOutOfRangeProbe1Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.HumidityOutOfRangeProbe2Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.InternalTempInRangeDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MaxInternalTempExceededDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MinLoadCapabilityLostDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MinLoadCapabilityRegainedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MinRedundancyLostDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MinRedundancyRegainedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.NetCommunicationLostDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.OverloadDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.OverloadSolvedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ParallelRedundancyLostDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.ParallelRedundancyRegainedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.PowerFailedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.PowerRestoredDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeExceededDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeRemainingClearedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeRemainingDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeWithinRangeDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.SinglePowerFailedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.SinglePowerRestoredDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.TempInRangeProbe1Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.TempInRangeProbe2Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.TempOutOfRangeProbe1Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.TempOutOfRangeProbe2Descriptor;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * This class is responsible for generating a list of the
 * various FlexEvent instances (from Descriptors) that can be
 * reported by a given UPS.
 */
public class FlexEventList implements IDataObject {
	private static final int POWER_FAILED_BIT                    =  0; 
	private static final int RUNTIME_EXCEEDED_BIT                =  1; 
	private static final int RUNTIME_REMAINING_THRESHOLD_BIT     =  2; 
	private static final int BATTERY_DISCHARGED_BIT              =  3; 
	private static final int FAULT_BYPASS_BIT                    =  4;
	private static final int BYPASS_ENABLED_BIT                  =  5; 
	private static final int MANUAL_BYPASS_BIT                   =  6; 
	private static final int BYPASS_CONTACTOR_BIT                =  7; 
	private static final int COMMUNICATIONS_LOST_ON_BATTERY_BIT  =  8; 
	private static final int COMMUNICATIONS_LOST_BIT             =  9; 
	private static final int NET_COMMUNICATIONS_LOST_BIT         = 10; 
	private static final int COMMUNICATIONS_ESTABLISHED_BIT      = 11; 
	private static final int MINIMUM_REDUNDANCY_LOST_BIT         = 12; 
	private static final int MINIMUM_LOAD_CAPABILITY_BIT         = 13; 
	private static final int MAXIMUM_INTERNAL_TEMPERATURE_BIT    = 14;
	private static final int OVERLOAD_BIT                        = 15; 
	private static final int PARALLEL_REDUNDANCY_BIT             = 16; 
	private static final int ENVIRONMENTAL_COMMUNICATIONS_LOST_BIT  = 23;
	private static final int PROBE_ONE_TEMPERATURE_BIT              = 24; 
	private static final int PROBE_TWO_TEMPERATURE_BIT              = 25;
	private static final int PROBE_ONE_HUMIDITY_BIT                 = 28; 
	private static final int PROBE_TWO_HUMIDITY_BIT                 = 29; 
	private static final int CONTACT_ONE_BIT                        = 32; 
	private static final int CONTACT_TWO_BIT                        = 33; 
	private static final int CONTACT_THREE_BIT                      = 34; 
	private static final int CONTACT_FOUR_BIT                       = 35; 

    
    private static final org.apache.logging.log4j.Logger logger =
        org.apache.logging.log4j.LogManager.getLogger(
            FlexEventList.class);

	private Vector<IFlexEventDescriptor> theFlexEvents;
	private static final String kSmartUPSModelType = "SMART-UPS";
	private static final String kSmartUPSRTType = " RT"; 
	private static final String kSmartUPSRCType = " RC"; 
	private static final String kSmartUPSVTType = " VT"; 
	private static final String kSmartUPSSRTType = " SRT"; 
	private static final String kSmartUPSSRCType = " SRC"; 
	private static final String kMstarType         = ".*MGE GALAXY 3[0]\\d.*"; 
	private static final String kMatrixUPSType     = "Matrix";
	private static final String kSymmetraUPSType   = "SYMMETRA";
	private static final String kSmartUPSDP300ModelType     = "DP3"; 
	private static final String kSmartUPSDP100ModelType     = "DP "; 
	private static final String kSmartUPSDPClusterModelType = "Parallel"; 
	private static final String kRedundantModelType = "Redundant"; 
	private static final String kGalaxyModelType       = "GALAXY";
	private static final String kGalaxy7000ModelType = ".*GALAXY 7\\d\\d\\d.*"; 
	private static final String kValhalModelType   = ".*GALAXY VM.*"; 
	private static final String kIBMUnionModelType = ".*IBM.UPS.*"; 
	private static final String kMStarGalaxyUPS5000ModelType = ".*MGE GALAXY 5[0]\\d\\d.*"; 
	private static final String kMStarGalaxyUPS5500ModelType = ".*MGE GALAXY 5[5]\\d\\d.*"; 
	private static final String kMStarGalaxyUPS6000ModelType = ".*MGE GALAXY 6\\d\\d\\d.*"; 
	private static final String kMStarGalaxyUPS9000ModelType = ".*MGE GALAXY 9\\d\\d\\d.*"; 
	private static final String KMStarEPS6000ModelType = ".*MGE EPS 6\\d\\d\\d.*"; 
	private static final String KMStarEPS7000ModelType = ".*MGE EPS 7\\d\\d\\d.*"; 
	private static final String KMStarEPS8000EModelType = ".*MGE EPS 8\\d\\d\\d[E].*"; 
	private static final String KMStarEPS8000ModelType = ".*MGE EPS 8\\d\\d\\d.*"; 
	private static final String kSRCModelType = ".*SRC\\W\\d\\d\\d\\d.*"; 
	private static final char CTRL_A = '\u0001';

    @SuppressWarnings("unchecked")
    private Vector<EventRow>  theEventLists = null;
	private OmahaComponent theOmahaComponent = null;


	private class EventRow {

		public EventRow(IFlexEventDescriptor descriptor, Vector<Boolean> flags)
		{
			this.descriptor = descriptor;
			this.flags = flags;
		}

		private IFlexEventDescriptor descriptor;

		private Vector<Boolean>  flags;

		public IFlexEventDescriptor getDescriptor()
		{
			return descriptor;
		}

		public Vector<Boolean> getFlags()
		{
			return flags;
		}
	}
	
	private void add(IFlexEventDescriptor d, boolean[] f)
    {
        @SuppressWarnings("unchecked")
        Vector<Boolean> v = new Vector<>();

        for (int i = 0; i < f.length; ++i)
        {
            v.add(f[i]);
        }

        theEventLists.add(new EventRow(d, v));
    }

	@SuppressWarnings("unchecked")
    private Vector<IFlexEventDescriptor> getEventList(int i)
	{
		Vector<IFlexEventDescriptor> v = new Vector<>();

        for (EventRow e : theEventLists)
        {
        	try
        	{
        		IFlexEventDescriptor d = e.getDescriptor();
        		Boolean f = e.getFlags().elementAt(i - 1);
	
		        if (f)
		        {
		            v.add(d);
		        }
			}
			catch (ArrayIndexOutOfBoundsException  ex)
			{
				logger.error("Lookup table corrupted", ex);
			}
			catch (NullPointerException  ex)
			{
				logger.error("Lookup table corrupted", ex);
			}
        }

        return v;
	}

	// This structure is an event matrix used to determine whether to include
	// the events in the report. Each column is one of the numbered event lists.
	private void initialise_events() {
		theEventLists = new Vector<>();
	
		// Class PowerFailedDescriptor, Bit 0
		add(new PowerFailedDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class PowerRestoredDescriptor, Bit 0
		add(new PowerRestoredDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class RunTimeExceededDescriptor, Bit 1
		add(new RunTimeExceededDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class RunTimeWithinRangeDescriptor, Bit 1
		add(new RunTimeWithinRangeDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class RunTimeRemainingDescriptor, Bit 2
		add(new RunTimeRemainingDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class RunTimeRemainingClearedDescriptor, Bit 2
		add(new RunTimeRemainingClearedDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class BatteryDischargedDescriptor, Bit 3
		add(new BatteryDischargedDescriptor(),
		                                     new boolean[] { true, true, true, false, true, true, true, true, true, true, true, true, false });
		// Class BatteryChargeInRangeDescriptor, Bit 3
		add(new BatteryChargeInRangeDescriptor(),
		                                     new boolean[] { true, true, true, false, true, true, true, true, true, true, true, true, false });
		// Class FaultBypassEnabledDescriptor, Bit 4
		add(new FaultBypassEnabledDescriptor(),
		                                     new boolean[] { true, true, false, true, true, true, true, true, true, true, true, true, false });
		// Class BypassEnabledDescriptor, Bit 5
		add(new BypassEnabledDescriptor(),
		                                     new boolean[] { true, true, false, true, true, true, true, true, true, true, true, true, false });
		// Class BypassManualEnabledDescriptor, Bit 6
		add(new BypassManualEnabledDescriptor(),
		                                     new boolean[] { true, true, false, true, true, true, true, true, true, true, true, true, false });
		// Class BypassDisabledDescriptor, Bits 4, 5, 6
		add(new BypassDisabledDescriptor(),
		                                     new boolean[] { true, true, false, true, true, true, true, true, true, true, true, true, false });
		// Class BypassContactorFailedDescriptor, Bit 7
		add(new BypassContactorFailedDescriptor(),
		                                     new boolean[] { true, true, false, false, false, false, false, false, false, true, true, false, false });
		// Class BypassContactorOkDescriptor, Bit 7
		add(new BypassContactorOkDescriptor(),
		                                     new boolean[] { true, true, false, false, false, false, false, false, false, true, true, false, false });
		// Class CommunicationLostOnBatteryDescriptor, Bit 8
		add(new CommunicationLostOnBatteryDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class CommunicationLostDescriptor, Bit 9
		add(new CommunicationLostDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class NetCommunicationLostDescriptor, Bit 10
		add(new NetCommunicationLostDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class CommunicationEstablishedDescriptor, Bit 11
		add(new CommunicationEstablishedDescriptor(),
		                                     new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class MinRedundancyLostDescriptor, Bit 12
		add(new MinRedundancyLostDescriptor(),
		                                     new boolean[] { true, false, false, false, false, false, false, true, false, false, false, false, false });
	    // Class MinRedundancyRegainedDescriptor, Bit 12
		add(new MinRedundancyRegainedDescriptor(),
		                                   new boolean[] { true, false, false, false, false, false, false, true, false, false, false, false, false });
	    // Class MinLoadCapabilityLostDescriptor, Bit 13
		add(new MinLoadCapabilityLostDescriptor(),
		                                   new boolean[] { true, false, false, false, false, false, false, true, false, true, true, false, false });
	    // Class MinLoadCapabilityRegainedDescriptor, Bit 13
		add(new MinLoadCapabilityRegainedDescriptor(),
		                                   new boolean[] { true, false, false, false, false, false, false, true, false, true, true, false, false });
		// Class MaxInternalTempExceededDescriptor, Bit 14
		add(new MaxInternalTempExceededDescriptor(),
		                                   new boolean[] { true, true, true, false, false, false, true, false, false, true, false, false, false });
		// Class InternalTempInRangeDescriptor, Bit 14
		add(new InternalTempInRangeDescriptor(),
		                                   new boolean[] { true, true, true, false, false, false, true, false, false, true, false, false, false });
		// Class OverloadDescriptor, Bit 15
		add(new OverloadDescriptor(),
		                                   new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class OverloadSolvedDescriptor, Bit 15
		add(new OverloadSolvedDescriptor(),
		                                   new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, false });
		// Class ParallelRedundancyLostDescriptor, Bit 16
		add(new ParallelRedundancyLostDescriptor(),
		                                   new boolean[] { false, false, false, false, false, false, false, false, false, false, false, true, false });
		// Class ParallelRedundancyRegainedDescriptor, Bit 16
		add(new ParallelRedundancyRegainedDescriptor(),
		                                   new boolean[] { false, false, false, false, false, false, false, false, false, false, false, true, false });
	}
	
   /**
     * This method requires the UPS firmware revision and model name.
     * It returns true if the UPS is an On Line Smart-UPS RT, RC, SRT or SRC,
     * or if its firmware revision starts with 400-499, 800-809 or 1100-1109;
     * false for all other UPS's.
     * @param firmware the firmware revision
     * @param upsModel the model name
     * @return true for the UPS is an On Line Smart-UPS; false for all
     *         other UPS's.
     */
    @SuppressWarnings("unused")
	private boolean isSmartUPSOnLine(String firmware, String upsModel)
    {
        boolean Result = false;

        if (firmware != null)
        {
            if ( isInRange(firmware, 400,499) || isInRange(firmware, 800,809) ||
               isInRange(firmware, 1100, 1109) )
            {
                Result = true;
            }
        }

        if (upsModel != null)
        {
            if (upsModel.toUpperCase().indexOf(kSmartUPSModelType) >= 0)
            {
                if ( (upsModel.toUpperCase().indexOf(kSmartUPSRTType) >= 0)
                || (upsModel.toUpperCase().indexOf(kSmartUPSRCType) >= 0)
                || (upsModel.toUpperCase().indexOf(kSmartUPSSRTType) >= 0)
                || (upsModel.toUpperCase().indexOf(kSmartUPSSRCType) >= 0) )
                {
                    Result = true;
                }
            }
        }
        
        logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

        return (Result);
    }
    
    /**
     * This method requires the UPS firmware revision and model name.
     * It returns true if the UPS is one of the Galaxy series;
     * or false for all other UPS's.
     * @param firmware the firmware revision
     * @param upsModel the model name
     * @return true for the UPS is one of the Galaxy series;
     *         false for all other UPS's.
     */
     private boolean isGalaxy(String firmware, String upsModel)
     {
         boolean Result = false;


         if (upsModel != null)
         {
             if (upsModel.toUpperCase().indexOf(kGalaxyModelType) >= 0 )
             {
                 Result = true;
             }
         }
         
         logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

         return (Result);
     }
     
     /**
      * This method requires the UPS firmware revision and model name.
      * It returns true if the UPS is a Galaxy VM;
      * or false for all other UPS's.
      * @param firmware the firmware revision
      * @param upsModel the model name
      * @return true for the UPS is a Galaxy VM;
      *         false for all other UPS's.
      */
      private boolean isValhalUPS(String firmware, String upsModel)
      {
          boolean Result = false;


          if (upsModel != null)
          {
              if (Pattern.matches(kValhalModelType ,upsModel.toUpperCase()) )
              {
                  Result = true;
              }
          }
          
          logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

          return (Result);
      }     

      /**
       * This method requires the UPS firmware revision and model name.
       * It returns true if the UPS is one of the Galaxy series 7000;
       * or false for all other UPS's.
       * @param firmware the firmware revision
       * @param upsModel the model name
       * @return true for the UPS is one of the Galaxy series 7000;
       *         false for all other UPS's.
       */
       private boolean isGalaxy7xxx(String firmware, String upsModel)
       {
           boolean Result = false;


           if (upsModel != null)
           {
               if (Pattern.matches(kGalaxy7000ModelType ,upsModel.toUpperCase()) )
               {
                   Result = true;
               }
           }
           
           logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

           return (Result);
       }
       
      /**
       * This method requires the UPS firmware revision and model name.
       * It returns true if the UPS is one of the MGE Galaxy series 5000/5500;
       * or false for all other UPS's.
       * @param firmware the firmware revision
       * @param upsModel the model name
       * @return true for the UPS is one of the MGE Galaxy series 5000/5500;
       *         false for all other UPS's.
       */
       private boolean isGalaxy5xxx(String firmware, String upsModel)
       {
           boolean Result = false;


           if (upsModel != null)
           {
               if (Pattern.matches(kMStarGalaxyUPS5000ModelType, upsModel.toUpperCase()) )
               {
                   Result = true;
               }
               else if (Pattern.matches(kMStarGalaxyUPS5500ModelType, upsModel.toUpperCase()) )
               {
                   Result = true;
               }
           }
           
           logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

           return (Result);
       }    
       
       /**
        * This method requires the UPS firmware revision and model name.
        * It returns true if the UPS is one of the MGE Galaxy series 6000;
        * or false for all other UPS's.
        * @param firmware the firmware revision
        * @param upsModel the model name
        * @return true for the UPS is one of the MGE Galaxy series 6000;
        *         false for all other UPS's.
        */
        private boolean isGalaxy6xxx(String firmware, String upsModel)
        {
            boolean Result = false;


            if (upsModel != null)
            {
                if (Pattern.matches(kMStarGalaxyUPS6000ModelType, upsModel.toUpperCase()) )
                {
                    Result = true;
                }
            }
            
            logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

            return (Result);
        }      
    
	/**
	 * This method requires the UPS firmware revision and model name.
	 * It returns true if the UPS is one of the MGE Galaxy series 9000;
	 * or false for all other UPS's.
	 * @param firmware the firmware revision
	 * @param upsModel the model name
	 * @return true for the UPS is one of the MGE Galaxy series 9000;
	 *         false for all other UPS's.
	 */
	 private boolean isGalaxy9xxx(String firmware, String upsModel)
	 {
	     boolean Result = false;


	     if (upsModel != null)
	     {
	         if (Pattern.matches(kMStarGalaxyUPS9000ModelType, upsModel.toUpperCase()) )
	         {
	             Result = true;
	         }
	     }
	     
	     logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

	     return (Result);
	 }
	  
	/**
	 * This method requires the UPS firmware revision and model name.
	 * It returns true if the UPS is one of the MGE EPS series 6000;
	 * or false for all other UPS's.
	 * @param firmware the firmware revision
	 * @param upsModel the model name
	 * @return true for the UPS is one of the MGE EPS series 6000;
	 *         false for all other UPS's.
	 */
	 private boolean isEPS6xxx(String firmware, String upsModel)
	 {
	     boolean Result = false;


	     if (upsModel != null)
	     {
	         if (Pattern.matches(KMStarEPS6000ModelType, upsModel.toUpperCase()) )
	         {
	             Result = true;
	         }
	     }
	     
	     logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

	     return (Result);
	 }	
	/**
	 * This method requires the UPS firmware revision and model name.
	 * It returns true if the UPS is one of the MGE EPS series 7000;
	 * or false for all other UPS's.
	 * @param firmware the firmware revision
	 * @param upsModel the model name
	 * @return true for the UPS is one of the MGE EPS series 7000;
	 *         false for all other UPS's.
	 */
	 private boolean isEPS7xxx(String firmware, String upsModel)
	 {
	     boolean Result = false;


	     if (upsModel != null)
	     {
	         if (Pattern.matches(KMStarEPS7000ModelType, upsModel.toUpperCase()) )
	         {
	             Result = true;
	         }
	     }
	     
	     logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

	     return (Result);
	 }	
     

	/**
	 * This method requires the UPS firmware revision and model name.
	 * It returns true if the UPS is one of the MGE EPS series 8000;
	 * or false for all other UPS's.
	 * @param firmware the firmware revision
	 * @param upsModel the model name
	 * @return true for the UPS is one of the MGE EPS series 8000;
	 *         false for all other UPS's.
	 */
	 private boolean isEPS8xxx(String firmware, String upsModel)
	 {
	     boolean Result = false;


	     if (upsModel != null)
	     {
	         if (Pattern.matches(KMStarEPS8000ModelType, upsModel.toUpperCase()) )
	         {
	             Result = true;
	         }
	     }
	     
	     logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

	     return (Result);
	 }		 

	/**
	 * This method requires the UPS firmware revision and model name.
	 * It returns true if the UPS is one of the MGE EPS series 8000E;
	 * or false for all other UPS's.
	 * @param firmware the firmware revision
	 * @param upsModel the model name
	 * @return true for the UPS is one of the MGE EPS series 8000E;
	 *         false for all other UPS's.
	 */
	 private boolean isEPS8xxxE(String firmware, String upsModel)
	 {
	     boolean Result = false;


	     if (upsModel != null)
	     {
	         if (Pattern.matches(KMStarEPS8000EModelType, upsModel.toUpperCase()) )
	         {
	             Result = true;
	         }
	     }
	     
	     logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

	     return (Result);
	 }     	 
     
	/**
	 * This method requires the UPS firmware revision and model name.
	 * It returns true if the UPS is SRC model ( Yamuna/Ganga) ;
	 * or false for all other UPS's.
	 * @param firmware the firmware revision
	 * @param upsModel the model name
	 * @return true for the UPS is an SRC model;
	 *         false for all other UPS's.
	 */
	 private boolean isYamuna_Ganga(String firmware, String upsModel)
	 {
	     boolean Result = false;


	     if (upsModel != null)
	     {
	         if (Pattern.matches(kSRCModelType, upsModel.toUpperCase()) )
	         {
	             Result = true;
	         }
	     }
	     
	     logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

	     return (Result);
	 }

	 /**
     * This method requires the UPS firmware revision and model name.
     * It returns true if the UPS is one of the MGE Galaxy 3xx series;
     * or false for all other UPS's.
     * @param firmware the firmware revision
     * @param upsModel the model name
     * @return true for the UPS is one of the MGE GALAXY 3xx series;
     *         false for all other UPS's.
     */
     private boolean isMStar(String firmware, String upsModel)
     {
         boolean Result = false;


         if (upsModel != null)
         {
             if (Pattern.matches(kMstarType, upsModel.toUpperCase()) )
             {
                 Result = true;
             }
         }
         
         logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

         return (Result);
     }

	 
   /**
     * This method requires the UPS firmware revision and model name.
     * It returns true if the UPS is a Smart-UPS VT; or false for all other UPS's.
     * 
     * A UPS is treated as VT if its firmware revision starts with 900-921,
     * or if its model name contains "SMART-UPS" and " VT".
     * @param firmware the firmware revision
     * @param upsModel the model name
     * @return true for the UPS is a Smart-UPS VT; false for all other UPS's.
     */
    private boolean isSmartUPSVT(String firmware, String upsModel)
    {
        boolean Result = false;

        if (firmware != null)
        {
            if (isInRange(firmware, 900,921) )
            {
                Result = true;
            }
        }

        if (upsModel != null)
        {
            if (upsModel.toUpperCase().indexOf(kSmartUPSModelType) >= 0)
            {
                if (upsModel.toUpperCase().indexOf(kSmartUPSVTType) >= 0)
                {
                    Result = true;
                }
            }
        }

        logger.info( "Omaha - UPS F/W " + firmware + ", return " + Result );

        return (Result);
    }

   /**
     * This method will check whether the part of a given firmware revision
     * before the first decimal point is within the requested numeric range.
     */
    private boolean isInRange(String fw, int lowerbound, int upperbound)
    {
    	boolean inrange = false;
    	
    	if (fw != null)
    	{
    		// find location of the first decimal point
    		int  pos = fw.indexOf('.');
    		
    		if (pos != -1)
    		{
    			try
    			{
    				int minor = Integer.parseInt (fw.substring(0, pos));
    				
    	            if (minor >= lowerbound && minor <= upperbound)
    	            {
    	               inrange = true;
    	            }
    			}
    			catch (NumberFormatException e)
    			{
    		        logger.trace("FlexEventList.isInRange: invalid fw rev=" + fw, e);
    			}
    		}
    	}

       return (inrange);
    }
	
	public FlexEventList(OmahaComponent c)
	{
		theOmahaComponent = c;
		
		initialise_events();
	}

	public void generate_events()
	{
	    // If the Event Selector Bitmask has been built then use it to generate the FlexEvent List.
	    if (theOmahaComponent.getEventSelectorBitmask() != null)
	    {
	        generateEventListByBitmask();
	    }
	    else // Use the model name to generate the FlexEvent List.
	    {
	        generateEventListByModelName();
	    }
	}
	
	private void generateEventListByBitmask()
	{
	    String theEventSelectorBitmask = theOmahaComponent.getEventSelectorBitmask();
	    BitmaskUtils theBitmaskUtils = new BitmaskUtils(theEventSelectorBitmask);
	    
       // get the model name
       String model = theOmahaComponent.getUPSModel();
       
       // Check to see if the NMC is reporting the availability of an environmental sensor
       boolean  environmentalCardAvailable = theOmahaComponent.isEnvironmentalCardAvailable();
       boolean  integratedEnvCardAvailable = theOmahaComponent.isIntegratedEnvCardAvailable();
       
	    Vector<IFlexEventDescriptor> theGeneratedEventList = new Vector<>();
	    Set<Class<? extends IFlexEventDescriptor>> theHandledEventSet = new HashSet<>();
	    
	    this.theFlexEvents = new Vector<>();	    
	    
	    if (model != null && model.startsWith( kRedundantModelType ))
	    {
	       logger.debug("Redundant UPS: Adding Single Power Failed and Single Power Restored Events");
	        theGeneratedEventList.addElement(new SinglePowerFailedDescriptor());
	        theGeneratedEventList.addElement(new SinglePowerRestoredDescriptor());
	        
	        theHandledEventSet.add(SinglePowerFailedDescriptor.class);
	        theHandledEventSet.add(SinglePowerRestoredDescriptor.class);
	    }
	    
	    if (theBitmaskUtils.isBitSet(POWER_FAILED_BIT))
	    {
	       logger.debug("Bit 0 - Adding Power Failed/ Restored Events");
	        theGeneratedEventList.add(new PowerFailedDescriptor());
	        theGeneratedEventList.add(new PowerRestoredDescriptor());
	        
	        theHandledEventSet.add(PowerFailedDescriptor.class);
	        theHandledEventSet.add(PowerRestoredDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(RUNTIME_EXCEEDED_BIT))
	    {
	       logger.debug("Bit 1 - Adding Runtime Exceeded/ Within Range events");
	        theGeneratedEventList.add(new RunTimeExceededDescriptor());
	        theGeneratedEventList.add(new RunTimeWithinRangeDescriptor());
	        
	        theHandledEventSet.add(RunTimeExceededDescriptor.class);
	        theHandledEventSet.add(RunTimeWithinRangeDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(RUNTIME_REMAINING_THRESHOLD_BIT))
	    {
	       logger.debug("Bit 2 - Adding Runtime Remaining below threshold/ Runtime remaining above threshold events");
	        theGeneratedEventList.add(new RunTimeRemainingDescriptor());
	        theGeneratedEventList.add(new RunTimeRemainingClearedDescriptor());
	        
	        theHandledEventSet.add(RunTimeRemainingDescriptor.class);
	        theHandledEventSet.add(RunTimeRemainingClearedDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(BATTERY_DISCHARGED_BIT))
	    {
	       logger.debug("Bit 3 - Adding Battery Discharged/ Charge in Range events");
	        theGeneratedEventList.add(new BatteryDischargedDescriptor());
	        theGeneratedEventList.add(new BatteryChargeInRangeDescriptor());
	        
	        theHandledEventSet.add(BatteryDischargedDescriptor.class);
	        theHandledEventSet.add(BatteryChargeInRangeDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(FAULT_BYPASS_BIT))
	    {
	       logger.debug("Bit 4 - Adding Fault Bypass/ Bypass cleared events");
	        theGeneratedEventList.add(new FaultBypassEnabledDescriptor());
	        theGeneratedEventList.add(new BypassDisabledDescriptor());
	        
	        theHandledEventSet.add(FaultBypassEnabledDescriptor.class);
	        theHandledEventSet.add(BypassDisabledDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(BYPASS_ENABLED_BIT))
	    {
	       logger.debug("Bit 5 - Adding Bypass Enabled event");
	        theGeneratedEventList.add(new BypassEnabledDescriptor());
	        theHandledEventSet.add(BypassEnabledDescriptor.class);
	        
	        if (!theHandledEventSet.contains(BypassDisabledDescriptor.class))
	        {
	           logger.debug("Bit 5 - Adding Bypass Cleared event");
	            theGeneratedEventList.add(new BypassDisabledDescriptor());
	            theHandledEventSet.add(BypassDisabledDescriptor.class);
	        }
	    }
	    if (theBitmaskUtils.isBitSet(MANUAL_BYPASS_BIT))
	    {
	       logger.debug("Bit 6 - Adding Manual Bypass event");
	        theGeneratedEventList.add(new BypassManualEnabledDescriptor());
	        theHandledEventSet.add(BypassManualEnabledDescriptor.class);
	        
	        if (!theHandledEventSet.contains(BypassDisabledDescriptor.class))
	        {
	           logger.debug("Bit 6 - Adding Bypass Cleared event");
	            theGeneratedEventList.add(new BypassDisabledDescriptor());
	            theHandledEventSet.add(BypassDisabledDescriptor.class);
	        }
	    }
	    if (theBitmaskUtils.isBitSet(BYPASS_CONTACTOR_BIT))
	    {
	       logger.debug("Bit 7 - Adding Bypass Contactor Failed/ Bypass Contactor OK events");
	        theGeneratedEventList.add(new BypassContactorFailedDescriptor());
	        theGeneratedEventList.add(new BypassContactorOkDescriptor());
	        
	        theHandledEventSet.add(BypassContactorFailedDescriptor.class);
	        theHandledEventSet.add(BypassContactorOkDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(COMMUNICATIONS_LOST_ON_BATTERY_BIT))
	    {
	       logger.debug("Bit 8 - Adding Comms Lost on Battery Event");
	        theGeneratedEventList.add(new CommunicationLostOnBatteryDescriptor());
	        theHandledEventSet.add(CommunicationLostOnBatteryDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(COMMUNICATIONS_LOST_BIT))
	    {
	       logger.debug("Bit 9 - Adding Comms Lost Event");
	        theGeneratedEventList.add(new CommunicationLostDescriptor());
	        theHandledEventSet.add(CommunicationLostDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(NET_COMMUNICATIONS_LOST_BIT))
	    {
	       logger.debug("Bit 10 - Adding Net Communications Lost event");
	        theGeneratedEventList.add(new NetCommunicationLostDescriptor());
	        theHandledEventSet.add(NetCommunicationLostDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(COMMUNICATIONS_ESTABLISHED_BIT))
	    {
	       logger.debug("Bit 11 - Adding Communications Established event");
	        theGeneratedEventList.add(new CommunicationEstablishedDescriptor());
	        theHandledEventSet.add(CommunicationEstablishedDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(MINIMUM_REDUNDANCY_LOST_BIT))
	    {
	       logger.debug("Bit 12 - Adding Minimum Redundancy Lost/ Regained events");
	        theGeneratedEventList.add(new MinRedundancyLostDescriptor());
	        theGeneratedEventList.add(new MinRedundancyRegainedDescriptor());
	        
	        theHandledEventSet.add(MinRedundancyLostDescriptor.class);
	        theHandledEventSet.add(MinRedundancyRegainedDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(MINIMUM_LOAD_CAPABILITY_BIT))
	    {
	       logger.debug("Bit 13 - Adding Minimum Load Capability Lost/ Regained events");
	        theGeneratedEventList.add(new MinLoadCapabilityLostDescriptor());
	        theGeneratedEventList.add(new MinLoadCapabilityRegainedDescriptor());
	        
	        theHandledEventSet.add(MinLoadCapabilityLostDescriptor.class);
	        theHandledEventSet.add(MinLoadCapabilityRegainedDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(MAXIMUM_INTERNAL_TEMPERATURE_BIT))
	    {
	       logger.debug("Bit 14 - Adding Internal Temperature Exceeded/ In Range events");
	        theGeneratedEventList.add(new MaxInternalTempExceededDescriptor());
	        theGeneratedEventList.add(new InternalTempInRangeDescriptor());
	        
	        theHandledEventSet.add(MaxInternalTempExceededDescriptor.class);
	        theHandledEventSet.add(InternalTempInRangeDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(OVERLOAD_BIT))
	    {
	       logger.debug("Bit 15 - Adding Overload/ Overload Solved events");
	        theGeneratedEventList.add(new OverloadDescriptor());
	        theGeneratedEventList.add(new OverloadSolvedDescriptor());
	        
	        theHandledEventSet.add(OverloadDescriptor.class);
	        theHandledEventSet.add(OverloadSolvedDescriptor.class);
	    }
	    if (theBitmaskUtils.isBitSet(PARALLEL_REDUNDANCY_BIT))
	    {
	       logger.debug("Bit 16 - Adding Parallel Redundancy Lost/ Regained events");
	        theGeneratedEventList.add(new ParallelRedundancyLostDescriptor());
	        theGeneratedEventList.add(new ParallelRedundancyRegainedDescriptor());
	        
	        theHandledEventSet.add(ParallelRedundancyLostDescriptor.class);
	        theHandledEventSet.add(ParallelRedundancyRegainedDescriptor.class);
	    }
	    
	    if (environmentalCardAvailable && theBitmaskUtils.isBitSet(ENVIRONMENTAL_COMMUNICATIONS_LOST_BIT) )
	    {
	       logger.debug("Bit 23 - Environmental Communication Lost/ Established events");
	        theGeneratedEventList.add(new EnvironmentCommunicationLostDescriptor());
	        theGeneratedEventList.add(new EnvironmentCommunicationEstablishedDescriptor());
	        
	        theHandledEventSet.add(EnvironmentCommunicationLostDescriptor.class);
	        theHandledEventSet.add(EnvironmentCommunicationEstablishedDescriptor.class);
	    }
	    
	    if (  (environmentalCardAvailable || integratedEnvCardAvailable) && theBitmaskUtils.isBitSet(PROBE_ONE_TEMPERATURE_BIT))
	    {
	       logger.debug("Bit 24 - Adding Probe 1 Temperature Out of Range/ In Range events");
	        
	        theGeneratedEventList.add(new TempOutOfRangeProbe1Descriptor());
	        theGeneratedEventList.add(new TempInRangeProbe1Descriptor());
	        
	        theHandledEventSet.add(TempOutOfRangeProbe1Descriptor.class);
	        theHandledEventSet.add(TempInRangeProbe1Descriptor.class);
	    }
	    if ( environmentalCardAvailable && theBitmaskUtils.isBitSet(PROBE_TWO_TEMPERATURE_BIT))
	    {
	       logger.debug("Bit 25 - Adding Probe 2 Temperature Out of Range/ In Range events");
	       
	        theGeneratedEventList.add(new TempOutOfRangeProbe2Descriptor());
	        theGeneratedEventList.add(new TempInRangeProbe2Descriptor());
	        
	        theHandledEventSet.add(TempOutOfRangeProbe2Descriptor.class);
	        theHandledEventSet.add(TempInRangeProbe2Descriptor.class);
	    }

	    
	    if ( (environmentalCardAvailable || integratedEnvCardAvailable) && theBitmaskUtils.isBitSet(PROBE_ONE_HUMIDITY_BIT))
	    {
	       logger.debug("Bit 28 - Adding Probe 1 Humidity Out of Range/ In Range events");
	        theGeneratedEventList.add(new HumidityOutOfRangeProbe1Descriptor());
	        theGeneratedEventList.add(new HumidityInRangeProbe1Descriptor());
	        
	        theHandledEventSet.add(HumidityOutOfRangeProbe1Descriptor.class);
	        theHandledEventSet.add(HumidityInRangeProbe1Descriptor.class);
	    }
	    
	    if (environmentalCardAvailable && theBitmaskUtils.isBitSet(PROBE_TWO_HUMIDITY_BIT))
	    {
	       logger.debug("Bit 29 - Adding Probe 2 Humidity Out of Range/ In Range events");
	        theGeneratedEventList.add(new HumidityOutOfRangeProbe2Descriptor());
	        theGeneratedEventList.add(new HumidityInRangeProbe2Descriptor());
	        
	        theHandledEventSet.add(HumidityOutOfRangeProbe2Descriptor.class);
	        theHandledEventSet.add(HumidityInRangeProbe2Descriptor.class);
	    }
	    if ( (environmentalCardAvailable || integratedEnvCardAvailable) && theBitmaskUtils.isBitSet(CONTACT_ONE_BIT))
	    {
	       logger.debug("Bit 32 - Adding Contact 1 Fault/ Normal events");
	        theGeneratedEventList.add(new ContactFault1Descriptor());
	        theGeneratedEventList.add(new ContactNormal1Descriptor());
	        
	        theHandledEventSet.add(ContactFault1Descriptor.class);
	        theHandledEventSet.add(ContactNormal1Descriptor.class);
	    }
	    
	    if ( (environmentalCardAvailable || integratedEnvCardAvailable) && theBitmaskUtils.isBitSet(CONTACT_TWO_BIT))
	    {
	       logger.debug("Bit 33 - Adding Contact 2 Fault/ Normal events");
	        theGeneratedEventList.add(new ContactFault2Descriptor());
	        theGeneratedEventList.add(new ContactNormal2Descriptor());
	        
	        theHandledEventSet.add(ContactFault2Descriptor.class);
	        theHandledEventSet.add(ContactNormal2Descriptor.class);
	    }
	    if (environmentalCardAvailable && theBitmaskUtils.isBitSet(CONTACT_THREE_BIT))
	    {
	       logger.debug("Bit 34 - Adding Contact 3 Fault/ Normal events");
	        theGeneratedEventList.add(new ContactFault3Descriptor());
	        theGeneratedEventList.add(new ContactNormal3Descriptor());
	        
	        theHandledEventSet.add(ContactFault3Descriptor.class);
	        theHandledEventSet.add(ContactNormal3Descriptor.class);
	    }
	    if (environmentalCardAvailable && theBitmaskUtils.isBitSet(CONTACT_FOUR_BIT))
	    {
	       logger.debug("Bit 35 - Adding Contact 4 Fault/ Normal events");
	        theGeneratedEventList.add(new ContactFault4Descriptor());
	        theGeneratedEventList.add(new ContactNormal4Descriptor());
	        
	        theHandledEventSet.add(ContactFault4Descriptor.class);
	        theHandledEventSet.add(ContactNormal4Descriptor.class);
	    }
	    
	    this.theFlexEvents = theGeneratedEventList;	    
	}

	@SuppressWarnings("unchecked")
	private void generateEventListByModelName()
	{
		Vector<IFlexEventDescriptor> lelist = null;
	    theFlexEvents = new Vector<>();
		
		boolean  environmentalCardAvailable = theOmahaComponent.isEnvironmentalCardAvailable();
        boolean  integratedEnvCardAvailable = theOmahaComponent.isIntegratedEnvCardAvailable();
		
		String model = theOmahaComponent.getUPSModel();
		String fw = theOmahaComponent.getFirmwareRevision();
		
		if (model != null)
		{
			logger.info("Omaha - UPS Model Name:  " + model);
		}
		
		if (model == null)
		{
			logger.info("Omaha - Add List (3) - Default to Smart-UPS");
			lelist = this.getEventList(3);
		}
		else if (model.indexOf( kSmartUPSDPClusterModelType ) >= 0)
		{
	        if ( isGalaxy7xxx(fw, model) )
	        {
	           logger.info( "Omaha - Add Galaxy 7000 Events");
	            lelist = this.getEventList(1);
	        }
	        else if (isGalaxy5xxx(fw, model))
	        {
	           logger.info( "Omaha - Add Galaxy 5000/5500 Events");
	            lelist = this.getEventList(10);
	        }	        
	        else if (isGalaxy6xxx(fw, model))
	        {
	           logger.info( "Omaha - Add Galaxy 6000 Events");
	            lelist = this.getEventList(11);
	        }
	        else if ( isGalaxy9xxx(fw, model) )
	        {
	           logger.info( "Omaha - Add Galaxy 9000 Events");
	            lelist = this.getEventList(11);
	        }
	        else if ( isEPS6xxx(fw, model) )
	        {
	           logger.info( "Omaha - Add EPS 6000 Events");
	            lelist = this.getEventList(11);
	        }	        	        
	        else if ( isEPS7xxx(fw, model) )
	        {
	           logger.info( "Omaha - Add EPS 7000 Events");
	            lelist = this.getEventList(11);
	        }	        
	        else if ( isEPS8xxx(fw, model) )
	        {
	           logger.info( "Omaha - Add EPS 8000 Events");
	            lelist = this.getEventList(11);
	        }	        
	        else if ( isEPS8xxxE(fw, model) )
	        {
	           logger.info( "Omaha - Add EPS 8000E Events");
	            lelist = this.getEventList(11);
	        }
	        else if ( isValhalUPS(fw, model))
	        {
               logger.info( "Omaha - Add GALAXY VM(Valhal) Events");
                lelist = this.getEventList(12);
	        }	        
	        else if ( isYamuna_Ganga(fw, model))
	        {
	           logger.info( "Omaha - Add SRC Events");
	            lelist = this.getEventList(7);
	        }
	        else if ( isMStar(fw, model) )
	        {
	           logger.info( "Omaha - Add MGE Galaxy 3xx Events");
	            lelist = this.getEventList(8);
	        }
	        else if ( isSmartUPSVT(fw, model) || isGalaxy(fw, model))
	        {
	           logger.info( "Omaha - Add Smart-UPS RT/VT Events");
	            lelist = this.getEventList(6);
	        }
			else if (model.toUpperCase().indexOf(kSymmetraUPSType) >= 0)
			{
	           logger.info( "Omaha - Add Symmetra Events" );
				lelist = this.getEventList(1);
			}
           else if (isSmartUPSOnLine(fw, model))
           {
               logger.info( "Omaha - Add Smart-UPS RT/VT Events");
               lelist = this.getEventList(7);
           }	        
			else // default for Parallel UPS(s)
			{
               logger.info( "Omaha - Add Parallel DP Events");
               lelist = this.getEventList(5);
			}
		}
        else if (isGalaxy5xxx(fw, model))
        {
           logger.info( "Omaha - Add Galaxy 5000/5500 Events");
            lelist = this.getEventList(10);
        }
        else if (isGalaxy6xxx(fw, model))
        {
           logger.info( "Omaha - Add Galaxy 6000 Events");
            lelist = this.getEventList(11);
        }
        else if (isGalaxy9xxx(fw, model))
        {
           logger.info( "Omaha - Add Galaxy 9000 Events");
            lelist = this.getEventList(11);
        }
        else if (isEPS6xxx(fw, model))
        {
           logger.info( "Omaha - Add EPS 6000 Events");
            lelist = this.getEventList(11);
        }
        else if (isEPS7xxx(fw, model))
        {
           logger.info( "Omaha - Add EPS 7000 Events");
            lelist = this.getEventList(11);
        }
        else if (isEPS8xxx(fw, model))
        {
           logger.info( "Omaha - Add EPS 8000 Events");
            lelist = this.getEventList(11);
        }
        else if (isEPS8xxxE(fw, model))
        {
           logger.info( "Omaha - Add EPS 8000E Events");
            lelist = this.getEventList(11);
        }
        else if (isValhalUPS(fw, model))
        {
           logger.info( "Omaha - Add GALAXY VM(Valhal) Events");
            lelist = this.getEventList(9);
        }
        else if (isGalaxy7xxx(fw, model))
        {
           logger.info( "Omaha - Add Galaxy 7000 Events");
            lelist = this.getEventList(1);
        }
        else if (isYamuna_Ganga(fw, model))
        {
           logger.info( "Omaha - Add SRC Events");
            lelist = this.getEventList(7);
        }
        else if (isMStar(fw, model))
        {
           logger.info( "Omaha - Add Smartups VE Events");
            lelist = this.getEventList(8);
        }
		else if ( (model.indexOf( kSmartUPSDP300ModelType ) > 0))
		{
         logger.info( "Omaha - Add Smart-UPS DP Events");
			lelist = this.getEventList(4);
		}
		else if  (model.toUpperCase().indexOf( kSymmetraUPSType ) >= 0)
		{
         logger.info( "Omaha - Add Symmetra Events" );
			lelist = this.getEventList(1);
		}
        else if (model.indexOf( kSmartUPSDP100ModelType ) > 0)
        {
           logger.info("Omaha - Add Matrix Events (1)");
            lelist = this.getEventList(2);
        }
		else if  (model.toUpperCase().indexOf( kMatrixUPSType.toUpperCase() ) >= 0)
		{
           logger.info( "Omaha - Add Matrix Events (2)" );
			lelist = this.getEventList(2);
		}
       else if ( isSmartUPSOnLine(fw, model) || isSmartUPSVT(fw, model))
       {
           logger.info( "Omaha - Add Smart-UPS RT/VT Events");
           lelist = this.getEventList(7);
       }
		else if (isGalaxy(fw, model))
		{
           logger.info( "Omaha - Add Galaxy Events");
			lelist = this.getEventList(7);
		}
		// IBM models whose name contains a CTRL-A character
		else if (Pattern.matches( kIBMUnionModelType,model.toUpperCase()) && (model.indexOf(1) > 0 ))
		{
               logger.info( "Omaha - Add Smart-UPS RT/VT Events");
	            lelist = this.getEventList(7);
		}
		else
		{
	        // Add the default UPS - Smart-UPS.
           logger.info( "Omaha - Add List (3) - Default to Smart-UPS");
	        lelist = this.getEventList(3);
		}
		
		
        if (model != null && model.startsWith( kRedundantModelType ))
        {
            // Redundant UPS also reports the single power events.
            lelist.addElement(new SinglePowerFailedDescriptor());
            lelist.addElement(new SinglePowerRestoredDescriptor());
        }
        
	    if (environmentalCardAvailable )
		{
	       logger.info( "Omaha - Add Environmental Events" );
		    lelist.addElement(new EnvironmentCommunicationEstablishedDescriptor());
            lelist.addElement(new EnvironmentCommunicationLostDescriptor());

            lelist.addElement(new TempInRangeProbe1Descriptor());
            lelist.addElement(new TempOutOfRangeProbe1Descriptor());

            lelist.addElement(new HumidityInRangeProbe1Descriptor());
            lelist.addElement(new HumidityOutOfRangeProbe1Descriptor());

            lelist.addElement(new TempInRangeProbe2Descriptor());
            lelist.addElement(new TempOutOfRangeProbe2Descriptor());

            lelist.addElement(new HumidityInRangeProbe2Descriptor());
            lelist.addElement(new HumidityOutOfRangeProbe2Descriptor());
            
            lelist.addElement(new ContactNormal1Descriptor());
            lelist.addElement(new ContactNormal2Descriptor());
            lelist.addElement(new ContactNormal3Descriptor());
            lelist.addElement(new ContactNormal4Descriptor());
            
            lelist.addElement(new ContactFault1Descriptor());
            lelist.addElement(new ContactFault2Descriptor());
            lelist.addElement(new ContactFault3Descriptor());
            lelist.addElement(new ContactFault4Descriptor());
		}
	    else if ( integratedEnvCardAvailable)
	    {
	       logger.info( "Omaha - Add Integrated Env Events" );
            lelist.addElement(new TempInRangeProbe1Descriptor());
            lelist.addElement(new TempOutOfRangeProbe1Descriptor());

            lelist.addElement(new HumidityInRangeProbe1Descriptor());
            lelist.addElement(new HumidityOutOfRangeProbe1Descriptor());

            lelist.addElement(new ContactNormal1Descriptor());
            lelist.addElement(new ContactNormal2Descriptor());
            
            lelist.addElement(new ContactFault1Descriptor());
            lelist.addElement(new ContactFault2Descriptor());
	    }
	    
		
		theFlexEvents = lelist;
	}

	@Override
	public Object getValue( ) 
			throws CommunicationException {

		Object o = null;
		
		generate_events();

		o = theFlexEvents.clone();

		return o;
	}

	/**
	  The event list is read-only; this always fails.
	*/
	@Override
	public void setValue(Object value, SetResult result) 
			throws InvalidValueException, CommunicationException {

        result.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	@Override
	public IAvailability getAvailability() {
		return Availability.AVAILABLE;
	}
	@Override
	public IAllowedValues getAllowedValues() {
		return null;
	}
	@Override
	public IFormatter getFormatter() {
		return null;
	}

}
