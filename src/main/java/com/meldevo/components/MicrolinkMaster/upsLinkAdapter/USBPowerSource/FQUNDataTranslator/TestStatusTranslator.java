package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.USBPowerSource.IUsbUps;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The test-state enum will represent the current status of the selected test.
 *
 */
public class TestStatusTranslator extends BitFieldTranslator
{
    private static final Logger theLogger = LogManager.getLogger(TestStatusTranslator.class);

    private static final long SECONDS_TO_WAIT = 30;
    private String testResultKey = null;
    private String lastTestDateKey = null;

    private IPermanentStorage thePermanentStorage = null; // TODO: could be a static?

    /**
     * Sets up permanent storage keys based on the test type.
     *
     * @see BitFieldTranslator
     */
    public TestStatusTranslator(final String theUSBUsage, final String uLUsage, final TestType type)
    {
        super(theUSBUsage, uLUsage);
        theLogger.traceEntry(theUSBUsage);

        // Any other TestType leaves both keys null.
        if ( type == TestType.SELFTEST )
        {
            testResultKey = "UPSLinkSelfTestResult";
            lastTestDateKey = "SelfTestDate" ;
        }
        else if ( type == TestType.RTC )
        {
            testResultKey = "UPSRuntimeCalibrationTestResult";
            lastTestDateKey = "CalibrationDate";
        }

        // The field is always null here, so each instance fetches storage from the factory (again
        // at its first read while there is none).
        if ( null==thePermanentStorage )
        {
            thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
        }
    }

    /**
     * Get's m11 data from permanent storage, UI is like: 0 to 7 bit position
     * Compare m11 result to status in UPS
     * - if m11 is in-progress, but UPS says different
     *      set status to UPS status and update m11
     * - if m11 says in-progress and UPS also says in-progress, make no change
     * @see BitFieldTranslator
     */
    @Override
    public void setULBits(final IUsbUps ups) throws Exception
    {
    	Integer testResult = ( Integer ) null;
    	// the translators are made before the agent's settings are registered
    	if ( null==thePermanentStorage )
    	{
    		thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
    	}
    	
        try
        {
            testResult = ( Integer )  thePermanentStorage.readData (MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey );
        } catch ( StorageEntryException e )
        {
            theLogger.debug(  "No test result in config file, not a problem if no tests have been run: " + e ) ;
            // With no stored result, 6 is used, which skips the in-progress branch and leaves the
            // bitfield unset.
            testResult = 6;
        }

        final Integer upsTestResult = ( Integer ) ups.get( theUSBUsage, 1);
        theLogger.debug( "Got data for " + theUSBUsage + " " + testResultKey + ": " +  testResult + ", ups: " + upsTestResult  );
        theLogger.trace( "getSecondsElapsedSinceTestTriggered(): " + getSecondsElapsedSinceTestTriggered() );

        // A stored 5 means in progress; the UPS value decides whether it has finished or is left
        // alone for up to SECONDS_TO_WAIT after the trigger.
        if ( testResult.intValue() == 5 )
        {
            theLogger.debug( "File for " + testResultKey + " shows test in progress, checking UPS for 'real' status" );

            // Test could still be in progress, UPS has some value other than not-supported/false
        	// and we've only been waiting less than Seconds for this test
            if ( upsTestResult != null
            		&& upsTestResult.intValue() == 6
            		&& ( getSecondsElapsedSinceTestTriggered() < SECONDS_TO_WAIT ) )
            {
                theLogger.debug( "Test could still be in progress, leaving unchanged in m11.cfg" );

            }
            else // test was not in progress in UPS, update m11.cfg
            {
                theLogger.debug( "Valid test status returned from UPS, OR test been in progress for too long" );

                // The UPS value replaces the stored one; if the UPS returned null, 6 (not
                // supported) is written instead.
                testResult= ( upsTestResult != null ) ? upsTestResult : Integer.valueOf( 6 );
                try
                {
                    thePermanentStorage.writeData (MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, testResult );
                }
                catch ( StorageEntryException e )
                {
                    theLogger.error( "Failed to update test status in config file! " + e );
                }
            }

        }
        // These could have been triggered externally (i.e., not via the UI), need to check UPS to see if is it running
        // Test only running if discharging'n OB state
        else if ( upsTestResult != null
        		&& upsTestResult.intValue() == 6
        		&& testResultKey.equals( "UPSLinkSelfTestResult" ) )
        {
        	try
        	{
                final boolean isDischarging = ( Boolean ) ups.get( "0x84:0x02:0x85:0x45", 2 );
                theLogger.debug( "isDischarging: " + isDischarging  );
                if ( isDischarging )
                {
                	final boolean isOnline = ( Boolean ) ups.get( "0x84:0x02:0x85:0xD0", 2 );
                    theLogger.debug( "isOnline: " + isOnline  );

                    if ( isOnline )
                    {
                    	final int lineFailCause = ( Integer ) ups.get( "0x84:0x1A:0xFF86:0x52", 1 );
                        theLogger.debug( "line Fail Cause: " + lineFailCause  );

                        // Discharging while online with line fail cause 5 is taken as a self test
                        // started outside the UI, so the status and trigger date are both
                        // recorded.
                        if ( lineFailCause == 5 )
                        {
                            testResult = 5;
                            try
                            {
                                theLogger.trace( "setting to in progress and updating test date - non UI trigger" );

                                thePermanentStorage.writeData (MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, testResult );
                                // Writing the date restarts the SECONDS_TO_WAIT window used by the
                                // in-progress check on later calls.
                                thePermanentStorage.writeData (MICROLINKPOWERSOURCE_COMPONENT_ID, lastTestDateKey, new Date() );

                            }
                            catch ( StorageEntryException e )
                            {
                                theLogger.error( "Failed to update test status in config file! " + e );
                            }
                        }
                    }
                }
            }
            catch ( ClassCastException e )
            {
                theLogger.error(  "Unexpected type " + e.getMessage() );
            }
        }

        theLogger.debug(  "After processing - " + testResultKey + ": " + testResult + " testResultUPS: " + upsTestResult  );

        // Now update Micorlink Bitfield
        if ( ! testResult.equals( 6 ) ) // already defaulted to not supported
        {
            // maps the test result to its MicroLink bit value
            final Integer[] uLMap =
                {
                        null /* not application for Disabled i.e. the definition of 0*/ , 4, 8,
                        8, 32, 2, null, 16
                };

            // testResult indexes uLMap directly, so it must be 0 to 7 and not 0 or 6, whose
            // entries are null; e.g. 4 maps to 32 and 5 (in progress) maps to 2.
            final Integer uLBitValue = uLMap[testResult];
            // Every mapped value is a single power of two, so its trailing-zero count is the bit
            // position, e.g. 32 gives 5 and 2 gives 1.
            final int bitPosition = Integer.numberOfTrailingZeros( uLBitValue );
            theLogger.debug(  "bitPosition: " + bitPosition + ", value converted to uL Bit position (uLBitValue): " + uLBitValue  );

            uLBitfield.setBit( bitPosition );
        }
    }

    /**
     * Gets looks up when test was last started in the m11 permanent storage, and calculates the number seconds elapsed (as a long)
     * @return number of seconds elapsed since last test was triggered
     */
    private long getSecondsElapsedSinceTestTriggered()
    {
        // The default is past SECONDS_TO_WAIT, so with no stored date an in-progress test is
        // treated as timed out: 30 plus 10 gives 40 seconds.
        final long DEFAULT = SECONDS_TO_WAIT+10;

        long timeDifSeconds = DEFAULT ;
        try
        {
            final Date lastTestDate = ( Date ) thePermanentStorage.readData (MICROLINKPOWERSOURCE_COMPONENT_ID, lastTestDateKey );
            theLogger.debug(  "Last test date for " + lastTestDateKey + ": " + lastTestDate);
            final Date currentDate = new Date();
            final long difference =  currentDate.getTime() - lastTestDate.getTime() ; // diff in millis sec

            // Integer division truncates, e.g. 29999 ms gives 29 seconds, still inside the wait
            // window.
            timeDifSeconds = difference / 1000; // 1 second = 1000 milliseconds.
        }
        catch ( StorageEntryException e )
        {
            theLogger.debug(  "No test date in config file, not a problem if no tests have been run: " + e ) ;
        }

        return timeDifSeconds;
    }
}
