package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates an incoming test command to the corresponding
 * USB command code and passes it to the USB device
 */
public class TestCommandTranslator extends CommandTranslator
{	  
	private static final Logger theLogger = LogManager.getLogger(TestCommandTranslator.class); 

    /**
     * The permanent storage object containing the last test values.
     */
    private IPermanentStorage thePermanentStorage = null;

    /** The USB command value used for starting the test */
    private Integer testStartUsageValue = null;

    /** The USB command value used for aborting a test */
    private Integer testAbortUsageValue = null;
    
    /** The key to the storage for the test result value */
    private String testResultKey = null;
    
    /** The key to the storage for the last tested date */
    private String lastTestDateKey = null;
   
    /**
     * Instantiates a new test command translator. Translates test commands into USB codes
     * @param pageName the page name for this usage
     * @param usageName the usage name for this usage
     * @param type the type of test this translator converts for
     */
    public TestCommandTranslator( String pageName, String usageName, TestType type)
    {
        super(pageName, usageName);
        theLogger.traceEntry(theUSBUsage);
        
        // Only SELFTEST and RTC set the keys and values; for any other type testResultKey stays
        // null, so translateAndWrite sends nothing and logs that it could not retrieve required
        // data.
        if (type == TestType.SELFTEST)
        {
            this.testResultKey            = "UPSLinkSelfTestResult";
            // Self test has no abort value, so an abort command (2) on this translator falls
            // through to the unsupported-value warning.
            this.testStartUsageValue      = 1;
            this.lastTestDateKey = "SelfTestDate";
        }
        else if (type == TestType.RTC)
        {
            this.testResultKey             = "UPSRuntimeCalibrationTestResult";
            this.testStartUsageValue       = 2;
            this.testAbortUsageValue       = 3;
            this.lastTestDateKey = "CalibrationDate";
        }
        
        // The field is always null at this point in construction, so every instance takes the
        // storage object from the factory (again at its first write while there is none).
        if (thePermanentStorage == null)
        {
        	thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
        }
    }

    /**
     * Called to translate and write data to the UPS
     * 
     * @param upsLink the USB UPS device to write the translated data to
     * @param command the command to send to the USB UPS device, cast as an Integer
     * @return true if successful
     */
    @Override
    public boolean translateAndWrite(IUsbUps upsLink, Integer command)
    {
    	theLogger.traceEntry(theUSBUsage);
        
    	boolean success = false;
    	// the translators are made before the agent's settings are registered
    	if (thePermanentStorage == null)
    	{
    		thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
    	}

    	// Both results default to 6, so a missing storage entry still lets the test start;
    	// readData returning null instead blocks every command.
    	Integer currentRTCtestResult = 6;
    	Integer currentSelfTestResult = 6;
    	
        try
        {
        	/**
        	 * Get the USB config data storage values
        	 */
        	currentRTCtestResult = (Integer) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, 
        			"UPSRuntimeCalibrationTestResult");
        }
        catch (StorageEntryException sEE)
        {
        	theLogger.warn( "No rtc result in config file, not a problem if no tests have been run: "
        			+ sEE );
        }
        
        try
        {
        	/**
        	 * Get the USB config data storage values
        	 */
        	currentSelfTestResult = (Integer) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID,  
        			"UPSLinkSelfTestResult");
        }
        catch (StorageEntryException sEE)
        {
        	theLogger.warn( "No self test result found in config file, not a problem if no tests have been run: "
        			+ sEE );
        }
        
        
              
        theLogger.debug("Got data from config RTC: " + currentRTCtestResult + " Self Test: " + currentSelfTestResult);
        /*
         * Check if data in config file
         */
        if (currentRTCtestResult != null && currentSelfTestResult != null && this.testResultKey != null)
        {
            /*
             * Do this for the start command
             */
            if (command == 1 && this.testStartUsageValue != null)
            {
                // Stored value 5 means a test is in progress; both the RTC and self test results
                // are checked, so neither test can start while the other runs.
                if (!currentRTCtestResult.equals(5) && !currentSelfTestResult.equals(5))
                {
                	try
                	{
                		IUPSStatus datamodel = DataModelRegistry.getDataModel(IUPSStatus.class);

                		boolean upsInBypass = false;
                		if(datamodel != null)
                		{
                			if(datamodel.isInAgentHsmStatus("UPS_IN_BYPASS_STATE"))
                			{
                				upsInBypass = true;
                			}
                		}
                		
                		// In bypass the test is not sent to the UPS; the result is recorded as 7
                		// (refused) and the date is still updated.
                		if(upsInBypass == false)
                		{
                			theLogger.debug("setting " + this.testStartUsageValue + " to 'In Progress', " +
                					"so no other tests can run and the UI will get this text, and PCBE won't shutdown on battery");
                			// The result is set to 5 before the UPS is contacted so that a second
                			// start request is rejected while this one is pending.
                			thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, this.testResultKey, 5);
                			
                			theLogger.trace("updating test date");
                			thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, lastTestDateKey, new Date());
                			
                			/*
                			 * If self-test and battery discharged, or battery disconnected, set status
                			 * to refused with a fake value because USB doesn't report the
                			 * self test result in that case
                			 */
                			
                			boolean upsInBattery = false;
                			if(datamodel != null)
                			{
                				if(datamodel.isInAgentHsmStatus("UPS_BATTERY_DISCHARGED_STATE"))
                				{
                					upsInBattery = true;
                				}
                			}
                			
                			// Defaults to false, so if the read throws, a self test is refused as
                			// if the battery were disconnected.
                			boolean batteryConnected = false;
                			try
                			{
                				batteryConnected = (Boolean)upsLink.get("0x84:0x02:0x85:0xD1", 2);

                			}
                			catch (ClassCastException | DeviceClosedException upsBCException)
                			{
                				theLogger.error( "Problem getting battery connected status from UPS, will " +
                						"report test as refused: " + upsBCException);

                			}
                			
                			// The refusal is written only for self test, because USB reports no
                			// self-test result when the battery is discharged or disconnected; a
                			// calibration goes ahead anyway.
                			if(testStartUsageValue == 1)
                			{
                				if(upsInBattery || !batteryConnected)
                				{
                					theLogger.warn("setting to a fake value to represent 'REFUSED' as USB doesn't report "
                							+ "self test result if battery discharged/disconnected.");
                					thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, 7);
                					// success is still false here, so the caller sees a failure
                					// while storage holds 7 rather than 5.
                					return success;
                				}
                			}
                			
                			/*
                			 * Initialize the test command
                			 */
                			success = upsLink.set(theUSBUsage, String.valueOf(0), 1);
                			if (success)
                			{
                				success = upsLink.set(theUSBUsage, testStartUsageValue.toString(), 1);
                			}
                			/*
                			 * If no success, write the failed value to permanent storage
                			 */
                			if (!success)
                			{
                				theLogger.info("There was a problem issuing the test command, " +
                						"changing status to Failed");
                				// 2 marks Failed, replacing the 5 (in progress) written above so
                				// that later tests are not blocked.
                				thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, 
                						testResultKey, 2);
                			}
                		}
                		else
                		{
                			thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, 7);
                			thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, lastTestDateKey, new Date());
                		}
                	}
                	catch(StorageEntryException sEE)
                	{
                		// A storage failure can happen after 5 was written; the result may then
                		// stay at in progress and block later starts.
                		theLogger.error("Could not update test data in config file");
                	}
     
                }
                else
                {
                    theLogger.error("Could not issue test command, another test already in progress");
                }
            }
            /*
             * Do this for the abort command
             */
            else if (command == 2 && this.testAbortUsageValue != null)
            {
                theLogger.debug("Aborting test...");
                // As with start, a 0 is written before the abort value; the stored result is not
                // touched here.
                success = upsLink.set(theUSBUsage, String.valueOf(0), 1);
                if (success)
                {
                    success = upsLink.set(theUSBUsage, this.testAbortUsageValue.toString(), 1);
                }
            }
            else
            {
                theLogger.warn( "Unsupported value : " + command +
                		" OR null command, testStartUsageValue: " +
                    this.testStartUsageValue + 
                    ", testAbortUsageValue: " + this.testAbortUsageValue );
            }
        }
        else
        {
            theLogger.error("Could not retrieve required data");
        }
               
        return success;
    }
}
