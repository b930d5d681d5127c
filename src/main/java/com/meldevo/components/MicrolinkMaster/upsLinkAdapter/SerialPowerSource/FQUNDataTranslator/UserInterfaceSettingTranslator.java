/*
 * Translates the setting read and edited with command "k" into a two-bit field and back. writeData
 * turns bit 0 or bit 1 of the incoming data into "0" or "N" and passes it to the shared edit
 * helper. readData queries the current value and sets the matching bit.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserInterfaceSettingTranslator implements IFQUIDDataTranslator
{
    private static final Logger Logger = LogManager.getLogger( UserInterfaceSettingTranslator.class );
    /**
     * Created once and returned by every readData call, so an earlier result changes when the next
     * read runs.
     */
    private MicroLinkBitfield theUserInterfaceSettingCommand;

    /**
     * Contructor
     *
     * @throws Exception
     */
    public UserInterfaceSettingTranslator()
            throws Exception
    {
        // setup the translator
        theUserInterfaceSettingCommand = new MicroLinkBitfield( 2, false );
        // 0x0003 limits the field to bits 0 and 1.
        theUserInterfaceSettingCommand.setMaskHex( "0003" );
    }

    @Override
    public boolean writeData( ISerialUPS device, char[] dataToWriteAsASCIICharArray )
            throws IOException, DeviceClosedException
    {
        boolean result = false;
        try
        {
            String setting = "0";
            // Only the second char is examined, so the array needs at least two elements; a
            // shorter one throws an exception that is not caught here.
            char val = dataToWriteAsASCIICharArray[ 1 ];

            // Bit 0 takes precedence when both bits are set, so value 3 gives "0"; with neither
            // bit set, the default "0" is written.
            if ( TranslatorUtils.isBitSet( val, 0 ) )
            {
                setting = "0";
            }
            else if ( TranslatorUtils.isBitSet( val, 1 ) )
            {
                setting = "N";
            }
            result = TranslatorUtils.editSetting(
                    this,
                    "k",
                    device,
                    setting
            );
        }
        catch ( TimeoutException ex )
        {
            Logger.error( "Timeout writing to device:" + ex.getLocalizedMessage() );
        }
        catch ( DeviceClosedException ex )
        {
            Logger.error( "Error, writing to closed device:" + ex.getLocalizedMessage() );
        }
        // False when a timeout or a closed device was caught, otherwise whatever the edit helper
        // returned.
        return result;
    }

    @Override
    public IMicroLinkDataType readData( ISerialUPS device )
            throws TimeoutException, DeviceClosedException, IOException, Exception
    {
        String setting = read( device, "k" );
        theUserInterfaceSettingCommand.clear();
        // Replies L, T and 0 map to bit 0 and N maps to bit 1; any other reply leaves the field
        // cleared.
        if ( setting.equals( "N" ) )
        {
            theUserInterfaceSettingCommand.setBit( 1 );
        }
        else if ( setting.equals( "L" ) )
        {
            theUserInterfaceSettingCommand.setBit( 0 );
        }
        else if ( setting.equals( "T" ) )
        {
            theUserInterfaceSettingCommand.setBit( 0 );
        }
        else if ( setting.equals( "0" ) )
        {
            theUserInterfaceSettingCommand.setBit( 0 );
        }
        return theUserInterfaceSettingCommand;
    }

    // Range not defined for this translator
    @Override
    public Integer[] getRange( ISerialUPS ups )
    {
        return null;
    }

}
