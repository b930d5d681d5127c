package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUIDToSerialConverter;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.UPSSupportedCommandsUtil;
import com.meldevo.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This translator converts the output voltage setting between UPSLink values and
 * microLink bit positions, in read and write mode, using its own hashmap for translation
 */
public class VoltageACSettingTranslator implements IFQUIDDataTranslator
{
    private static final Logger Logger = LogManager.getLogger( VoltageACSettingTranslator.class );
    private MicroLinkBitfield theVoltageACSettingBitField;

    // upslink value to UL voltage setting
    private HashMap<String, Integer> UPSLinkToULVoltageSettings = new HashMap<String, Integer>();

    /**
     * Constructor, will fill the HashMap to use for translation
     *
     * @throws Exception
     */
    public VoltageACSettingTranslator()
            throws Exception
    {
        // Four-byte field; the starting mask is replaced on every read by one built from the
        // voltages the UPS supports.
        theVoltageACSettingBitField = new MicroLinkBitfield( 4, true );
        theVoltageACSettingBitField.setMaskHex( "00C0087F" );
        UPSLinkToULVoltageSettings.put( "100", 0 );
        UPSLinkToULVoltageSettings.put( "110", 11 );
        UPSLinkToULVoltageSettings.put( "115", 18 );
        UPSLinkToULVoltageSettings.put( "120", 1 );
        UPSLinkToULVoltageSettings.put( "125", 19 );
        UPSLinkToULVoltageSettings.put( "200", 2 );
        UPSLinkToULVoltageSettings.put( "208", 3 );
        UPSLinkToULVoltageSettings.put( "220", 4 );
        // Both 225 and 230 map to bit 5, so a read of either sets the same bit, and a write picks
        // only 230.
        UPSLinkToULVoltageSettings.put( "225", 5 ); // shares the bit position with 230
        UPSLinkToULVoltageSettings.put( "230", 5 );
        UPSLinkToULVoltageSettings.put( "240", 6 );
    }

    @Override
    public boolean writeData( ISerialUPS device, char[] dataToWriteAsASCIICharArray )
            throws IOException
    {
        boolean result = false;
        try
        {
            // get the bit position from the char array as a uLlink bit position
            Integer bitPosition = Utils.convertCharArrayToBitPosition( dataToWriteAsASCIICharArray );
            Logger.debug( "uLBitPosition: " + bitPosition );
            // start with a null string
            String upsLinkValue = null;
            // iterate through the HashMap to find the voltage setting (upsLinkValue)
            // when the values match (uL Bit Position is equal to the value in the hashmap)
            for ( Map.Entry entry : UPSLinkToULVoltageSettings.entrySet() )
            {
                Logger.trace( "entry: " + entry );
                // skip 225 (find 230) -- Could break if 225 is set as an output voltage...
                if ( !entry.getKey().equals( "225" ) && Objects.equals( bitPosition, entry.getValue() ) )
                {
                    upsLinkValue = (String) entry.getKey();
                    break;
                }
            }
            Logger.debug( "UPSLink value after conversion: " + upsLinkValue );
            // A bit position with no entry writes nothing and result stays false.
            if ( upsLinkValue != null )
            {
                result = TranslatorUtils.editSetting(
                        this,
                        "o",
                        device,
                        upsLinkValue
                );
            }


            // After the voltage write, the "01:01:02" translator is sent char 4 and read back; its
            // failure is logged and does not change result.
            IFQUIDDataTranslator dataTranslator = FQUIDToSerialConverter.INSTANCE.lookup( "01:01:02" );
            if ( dataTranslator != null )
            {
                try
                {
                    dataTranslator.writeData( device, new char[]{ 4 } );
                    dataTranslator.readData( device );
                    Logger.debug( "Read supported commands response and changed frequency of check (Ctrl Z)" );
                }
                catch ( Exception e )
                {
                    Logger.warn( "Unable to read supported commands response and change frequency of check (Ctrl Z)" );
                }
            }
        }
        catch ( TimeoutException ex )
        {
            Logger.error( "Timeout writing to device:" + ex.getLocalizedMessage() );
        }
        catch ( DeviceClosedException ex )
        {
            Logger.error( "Error, writing to closed device:" + ex.getLocalizedMessage() );
        }
        return result;
    }

    @Override
    public IMicroLinkDataType readData( ISerialUPS device )
            throws TimeoutException, DeviceClosedException, IOException, Exception
    {
        String current = read( device, "o" );
        theVoltageACSettingBitField.clear();

        // null when the UPS reply has no entry in the map.
        Integer currentBitPosition = UPSLinkToULVoltageSettings.get( current );
        Logger.debug( "current UPSLink Bit Position converted to uL: " + currentBitPosition );
        String cmd = "o";
        Vector availableCommands = UPSSupportedCommandsUtil.getAvailableCommands( cmd.charAt( 0 ) );
        // With no supported list, the current value alone forms the mask, so the set bit is still
        // inside it.
        if ( availableCommands.isEmpty() )
        {
            Logger.debug( "Set bitmask to current output voltage, as no allowed values could be mapped" );

            // Need to add the current value to available commands to make sure a bit was set
            availableCommands.add( current );
        }


        Integer bitmask = 0;
        for ( String avCommand : (Vector<String>)availableCommands )
        {

            Integer voltageBitPosition = UPSLinkToULVoltageSettings.get( avCommand );
            Logger.debug( "voltageBitPosition: " + voltageBitPosition );

            try
            {
                // get the int value of the ul bit by left shifting 1 to the specified position
                Integer bitValue = 1 << voltageBitPosition;
                Logger.trace( "bitValue: " + bitValue );
                // add the bit value to the calculated bitmask if it is not already present
                if ( (bitmask & bitValue) == 0 )
                {
                    bitmask += bitValue;
                }
            }
            catch ( Exception ex )
            {
                // Logs error with a threshold if current allowed Output voltage is not in translator its uL definitions.
                Utils.logWithThreshold(
                        Logger,
                        Level.ERROR,
                        String.format(
                                "Output Voltage %s supported by UPS is not in translator UPSLinkToULVoltageSettings HashMap: %s",
                                avCommand,
                                ex
                        ) );
            }
            Logger.debug( "calculatedBitmask: " + bitmask );
        }
        // after going through the bitmask, convert to hex to add
        String hexMask = Integer.toHexString( bitmask );
        Logger.debug( "calculatedBitmaskHex: " + hexMask );
        // and add to the bitfield as the mask value
        theVoltageACSettingBitField.setMaskHex( hexMask );

        // set the bit if you were able to find value otherwise log and return 0
        if ( null != currentBitPosition )
        {
            theVoltageACSettingBitField.setBit( currentBitPosition );
            // reset message for tracing repeat error...
            Utils.resetlogThreshold( mappingUnavailableMsg );
        }
        else
        {
            // logged with a threshold so the logs are not flooded
            Utils.logWithThreshold(
                    Logger,
                    Level.ERROR,
                    mappingUnavailableMsg
            );
        }
        return theVoltageACSettingBitField;
    }

    @Override
    public Integer[] getRange( ISerialUPS ups )
    {
        return null;
    }

    // Error message when mapping is unavailable
    private static String mappingUnavailableMsg =
            "Result could not be converted to bit position, returning mask zero";

}
