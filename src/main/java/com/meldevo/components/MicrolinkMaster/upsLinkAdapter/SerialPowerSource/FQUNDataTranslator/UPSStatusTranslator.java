/*
 * Builds the UPS status bitfield by combining test results kept in permanent storage with live
 * queries to the serial UPS. readData first sets the test bit from the stored self-test or
 * runtime-calibration result. It then checks the online state, and checks for battery operation
 * only when the unit is not online. Finally it reads the bypass register and adjusts the online
 * and bypass bits. The storage handle is fetched once in the constructor and read on every call,
 * while writes are refused and no range is defined.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UPSStatusTranslator implements IFQUIDDataTranslator
{
    private static final Logger theLogger = LogManager.getLogger( UPSStatusTranslator.class );
    /**
     * Replaced with a new object on every readData call, so a bitfield handed out earlier is not
     * changed by a later read.
     */
    private MicroLinkBitfield theUPSStatusMicroLinkBitfield;
    private IPermanentStorage thePermanentStorage = null;

    public UPSStatusTranslator()
            throws Exception
    {
        // Fetches the adapter's storage from the factory singleton; readData uses it without a
        // null check, so it must be in place before any read.
        if ( thePermanentStorage == null )
        {
            // get the upslink adapter permanent storage
            thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
        }
    }


    @Override
    public boolean writeData( ISerialUPS device, char[] dataToWriteAsASCIICharArray )
            throws IOException
    {
        // Writes are refused without contacting the UPS, and returning false tells the caller that
        // nothing was written.
        theLogger.warn( "Unsupported Method!" );
        return false;
    }

    @Override
    public IMicroLinkDataType readData( ISerialUPS device ) throws Exception
    {
        theUPSStatusMicroLinkBitfield = new MicroLinkBitfield( 2, false );
        // 0x04AE covers bits 1, 2, 3, 5, 7 and 10, exactly the bits this method sets or clears.
        theUPSStatusMicroLinkBitfield.setMaskHex( "04AE" ); // Mask for UPS Status

        int counter = 0;
        boolean online = false;
        theLogger.debug( "----Checking Test------" );
        // These defaults stand when a storage entry is missing, so a missing result counts as not
        // in progress instead of failing the read.
        String selfTestResult = "NO";
        String rtcResult = "NO";

        try
        {
            selfTestResult = (String) thePermanentStorage.readData(
                    MICROLINKPOWERSOURCE_COMPONENT_ID,
                    "UPSLinkSelfTestResultSerial"
            );


        }
        catch ( StorageEntryException ex )
        {
            theLogger.debug( "No self test result in config file, not a problem if no tests have been run: {}", ex.getMessage() );
        }

        try
        {
            rtcResult = (String) thePermanentStorage.readData(
                MICROLINKPOWERSOURCE_COMPONENT_ID,
                    "UPSRuntimeCalibrationTestResultSerial"
            );
        }
        catch ( StorageEntryException ex )
        {
            theLogger.debug( "No rtc test result in config file, not a problem if no tests have been run: {}", ex.getMessage() );
        }

        theLogger.debug( "selfTestResult: {}, rtcResult: {}", selfTestResult, rtcResult );
        // The comparison is exact and case-sensitive, so any other stored value leaves the test
        // bit clear at this point.
        boolean testInProgress = selfTestResult.equals( "IN_PROGRESS" ) || rtcResult.equals( "IN_PROGRESS" );

        // set the test in progress bit if either test is in progress
        if ( testInProgress )
        {
            theLogger.debug( "Setting test bit as test in progress - selfTestResult: {}, rtcResult: {}", selfTestResult, rtcResult );
            theUPSStatusMicroLinkBitfield.setBit( 7 );
        }

        theLogger.debug( "---- Checking Online ----" );
        // the online check is skipped while a test is in progress
        if ( !testInProgress )
        {
            // While a test runs, online stays false, so the on-battery check below always runs
            // during a test.
            online = TranslatorUtils.checkUPSState( device, 3 );
            theLogger.debug( "Result from UPS isOnline: " + online );

            if ( online )
            {
                theUPSStatusMicroLinkBitfield.setBit( 1 );
            }
        }

        theLogger.debug( "---- Checking On Battery ----" );

        // only check for battery operation if the unit is not online
        if ( !online )
        {
            // Reached only when the unit is not online, either because the UPS said so or because
            // a running test skipped the online check.
            boolean onBattery = TranslatorUtils.checkUPSState( device, 4 );


            theLogger.debug( "Result from UPS isOnBattery: " + onBattery );

            if ( onBattery )
            {
                theUPSStatusMicroLinkBitfield.setBit( 2 );
                String lqValue = read( device, "9" );
                String ccValue = read( device, "G" );
                theLogger.debug( "CC: " + ccValue + ", LQ: " + lqValue );
                // Bit 7 can also be set here without a stored test, but only while on battery and
                // only when both replies match, ignoring case: LQ "ff" with CC "S" sets it, while
                // LQ "FE" does not.
                if ( "FF".equalsIgnoreCase( lqValue ) && "S".equalsIgnoreCase( ccValue ) )
                {
                    theLogger.debug( "---- Setting test ----" );
                    theUPSStatusMicroLinkBitfield.setBit( 7 );
                }
            }
        }

        theLogger.debug( "theUPSStatusMicroLinkBitfield b4 bypass: " + theUPSStatusMicroLinkBitfield.getValueAsLong() );

        theLogger.debug( "---- Checking Bypass ----" );
        // The reply to "~" is converted from hex to a decimal string, and each check below tests
        // one bit position of that value.
        String bypassCommanded = TranslatorUtils.convertHexToDecimal( read(
                device,
                "~"
        ) );
        theLogger.debug( "bypass commanded: " + bypassCommanded );

        // Bit 5 - Manual commanded bypass
        if ( TranslatorUtils.checkIfBitSet( bypassCommanded, 5 ) )
        {
            theLogger.debug( "Unit is in Manual commanded bypass, clearing on line bit" );
            theUPSStatusMicroLinkBitfield.clearBit( 1 );
            theUPSStatusMicroLinkBitfield.setBit( 3 );
            theUPSStatusMicroLinkBitfield.setBit( 5 );
        }

        // Bit 3 - Commanded Bypass
        if ( TranslatorUtils.checkIfBitSet( bypassCommanded, 3 ) )
        {
            theLogger.debug( "Unit is in user commanded bypass, clearing on line bit" );
            theUPSStatusMicroLinkBitfield.clearBit( 1 );
            theUPSStatusMicroLinkBitfield.setBit( 3 );
            theUPSStatusMicroLinkBitfield.setBit( 10 );
        }

        // Bit 2 - Commanded Bypass
        if ( TranslatorUtils.checkIfBitSet( bypassCommanded, 2 ) )
        {
            theLogger.debug( "Unit is going to user commanded bypass, clearing on line bit" );
            theUPSStatusMicroLinkBitfield.clearBit( 1 );
            theUPSStatusMicroLinkBitfield.setBit( 3 );
            theUPSStatusMicroLinkBitfield.setBit( 10 );
        }

        // Bit 1 - going to commanded bypass
        if ( TranslatorUtils.checkIfBitSet( bypassCommanded, 1 ) )
        {
            theLogger.debug( "Unit is going to user commanded bypass, clearing on line bit" );
            theUPSStatusMicroLinkBitfield.clearBit( 1 );
            theUPSStatusMicroLinkBitfield.setBit( 3 );
            theUPSStatusMicroLinkBitfield.setBit( 5 );
        }

        // Bit 4 - returning from bypass
        if ( TranslatorUtils.checkIfBitSet( bypassCommanded, 4 ) )
        {
            // This block runs last, so it overrides the earlier ones: with register bits 3 and 4
            // both set, bits 3 and 10 are first set and then cleared again, and bit 1 ends up set,
            // reporting online.
            theLogger.debug( "Unit is returning from bypass, setting on line bit" );
            theUPSStatusMicroLinkBitfield.setBit( 1 );
            theUPSStatusMicroLinkBitfield.clearBit( 3 );
            theUPSStatusMicroLinkBitfield.clearBit( 10 );
            theUPSStatusMicroLinkBitfield.clearBit( 5 );
        }

        theLogger.debug( "theUPSStatusMicroLinkBitfield: " + theUPSStatusMicroLinkBitfield.getValueAsLong() );
        return theUPSStatusMicroLinkBitfield;
    }

    @Override
    public Integer[] getRange( ISerialUPS device )
    {
        // No range is defined for the status value, so callers receive null.
        return null;
    }

}
