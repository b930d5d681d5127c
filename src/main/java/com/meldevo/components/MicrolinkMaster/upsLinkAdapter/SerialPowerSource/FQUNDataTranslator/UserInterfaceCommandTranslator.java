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

/**
 * This class is responsible for translating read and write signals
 * to theUPS commands from the
 * UPS_USER_INTERFACE_COMMAND_ID.
 * The UI command translator translates the "write" commands to the correct
 * upslink commands to send to the UPS, as well as parses the output of
 * the upslink command to the correct microlink bitfield.
 *
 */
public class UserInterfaceCommandTranslator implements IFQUIDDataTranslator
{
    private static final Logger Logger = LogManager.getLogger( UserInterfaceCommandTranslator.class );
    // holds the UI command bitfield
    private MicroLinkBitfield theUserInterfaceCommand;
    boolean wasSet = false;

    /**
     * Contructor
     *
     * @throws Exception
     */
    public UserInterfaceCommandTranslator()
            throws Exception
    {
        // setup the translator
        theUserInterfaceCommand = new MicroLinkBitfield( 2, true );
        theUserInterfaceCommand.setMaskHex( "0001" ); // set all possible commands for read(output)
    }

    @Override
    public boolean writeData( ISerialUPS device, char[] dataToWriteAsASCIICharArray )
            throws IOException, DeviceClosedException
    {
        // Only bit 0 of the second character triggers the "A" command; this needs at least two
        // characters in the array.
        if ( TranslatorUtils.isBitSet( dataToWriteAsASCIICharArray[ 1 ], 0 ) )
        {
            String response = null;
            try
            {
                response = device.writeAndRead( "A" );
            }
            catch ( TimeoutException ex )
            {
                // A timeout leaves response null, so wasSet stays unchanged.
                Logger.error( ex );
            }

            if ( response != null && response.equals( "OK" ) )
            {
                // Write was successfully sent to the UPS
                wasSet = true;
            }
        }
        // Returns true in every case, even when nothing was sent or the UPS did not answer "OK".
        return true;
    }

    @Override
    public IMicroLinkDataType readData( ISerialUPS device )
            throws Exception
    {
        // report the command bit once a write was acknowledged by the UPS
        theUserInterfaceCommand.clear();

        if ( wasSet )
        {
            theUserInterfaceCommand.setBit( 0 );
        }

        return theUserInterfaceCommand;
    }

    // range not defined for this translator
    @Override
    public Integer[] getRange( ISerialUPS ups )
    {
        return null;
    }


}
