/*
 * Turns outlet operations into a single bitfield write to the device's OutletCommand_BF usage.
 * Each public operation passes exactly one command bit to setOutletCommand_BF. That method looks
 * up the usage's FQUN and bit mask on the device, adds the allowed delay and cold-boot flags, the
 * caller's extra bits and a source-port bit derived from the stored ProtocolId, then masks the
 * result and writes it with one retry. A static flag shared by all instances can make the next
 * command that is not a turn-on be dropped once.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CadillacAdapter extends Adapter
{
    private static Logger logger = LogManager.getLogger( CadillacAdapter.class );

    /**
     * Single-bit flags: the first five are the command bits, of which exactly one is sent per
     * write; the next three are options.
     */
    private static final int kOutletCommandCancel = 1;
    private static final int kOutletCommandOutputOff = 4;
    private static final int kOutletCommandOutputOn = 2;
    private static final int kOutletCommandOutputShutdown = 8;
    private static final int kOutletCommandOutputReboot = 16;
    private static final int kOutletCommandColdBootAllowed = 32;
    private static final int kOutletCommandUseOnDelay = 64;
    private static final int kOutletCommandUseOffDelay = 128;
    private static final int kOutletCommandSourceUSBPort = 4096;		// 0x1000
    private static final int kOutletCommandSourceRJ45Port = 16384;		// 0x4000

    /**
     * Reported through writesDelaysWithCommand; the commands here carry only the UseOnDelay and
     * UseOffDelay flags and never write delay values.
     */
    private static final boolean kWritesDelaysWithCommand = false;
    
    /**
     * Static, so setting it through ignoreShutdownCommand affects every instance, and the first
     * one to drop a command clears it for all.
     */
    private static boolean ignoreShutdownCommand = false;
    
    
    public CadillacAdapter( final IMicroLinkSlave theMicroLinkSlave, 
            				final IPermanentStorage thePermanentStorage, 
            				final ComponentID theComponentID)
    {
        super(theMicroLinkSlave, thePermanentStorage, theComponentID);
    }


  	public void cancelCommand( final int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException
  	{
		if ( logger.isDebugEnabled() ) 
		{
			logger.debug("New Cancel command issued!");
		}

		setOutletCommand_BF( kOutletCommandCancel, false, false, false, extraBits );
  	}

	
  	public void reboot( final boolean useOffDelay, final boolean useOnDelay, final boolean coldBootAllowed, final int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException
  	{
		if ( logger.isDebugEnabled() ) 
		{
			logger.debug("New Reboot command issued!");
		}
  		
		setOutletCommand_BF( kOutletCommandOutputReboot, useOffDelay, useOnDelay, coldBootAllowed, extraBits );
  	}

  	
  	public void shutdown( final boolean useOffDelay, final boolean useOnDelay, final int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException
  	{
    	if ( logger.isDebugEnabled() ) 
		{
			logger.debug("New Shutdown command issued!");
		}
		
      	setOutletCommand_BF( kOutletCommandOutputShutdown, useOffDelay, useOnDelay, false, extraBits );
  	}
  	
  	
  	public void turnOff( final boolean useOffDelay, final int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException
  	{
    	if ( logger.isDebugEnabled() ) 
		{
			logger.debug("New Turn off command issued!");
		}
		
	    setOutletCommand_BF( kOutletCommandOutputOff, useOffDelay, false, false, extraBits );
  	}
  	
  	
  	public void turnOn( final boolean useOnDelay, final boolean coldBootAllowed, final int extraBits ) throws MicroLinkWriteException, CommunicationException, TimeoutException
  	{
		if ( logger.isDebugEnabled() )
		{
			logger.debug("New Turn On command issued!");
		}
		
      	setOutletCommand_BF( kOutletCommandOutputOn, false, useOnDelay, coldBootAllowed, extraBits );
  	}
  	
  	
  	private void setOutletCommand_BF( int command, final boolean useOffDelay, final boolean useOnDelay, final boolean coldBootAllowed, final int extraBits ) throws CommunicationException, MicroLinkWriteException, TimeoutException
  	{
	    // Checked before any device query, so a dropped command costs no traffic; a turn-on passes
	    // and leaves the flag set, while a cancel, turn-off, shutdown or reboot is dropped and
	    // clears it.
	    if ( ignoreShutdownCommand && !hasBit( command, kOutletCommandOutputOn ) )
    	{
	    	if ( logger.isDebugEnabled() )
	    	{
	        	logger.debug("Told to ignore this shutdown command...");
	        }
	    	ignoreShutdownCommand = false;
	    	return;
	    }

    	final String msg = new String();
	
		// Look up the FQUN of the outlet command usage on the device
		String[] outletCommandFqun;
		try
		{
		  	// Any lookup failure becomes a CommunicationException before anything is written; only
		  	// the first returned FQUN is used.
		  	outletCommandFqun = theMicroLinkSlave.getFQUN("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='OutletCommand_BF']/fqun");
		}
		catch ( final Exception e ) 
		{
			throw new CommunicationException("There was an error querying the device for FQUNs: " , e );
		}
	
		// Get item descriptor to store bitmask
		int usageMask;
		try 
		{
			// An empty FQUN array or a descriptor that is not a bit field fails inside this try
			// and is reported as a CommunicationException.
			final MicroLinkBitFieldDescriptor descriptor = ( MicroLinkBitFieldDescriptor )theMicroLinkSlave.getUsageDescriptor( outletCommandFqun[0] );
			usageMask = (int)descriptor.getMask();
		}
		catch ( final Exception e )
		{
			throw new CommunicationException("Could not retrieve the OutletCommand_BF descriptor: ", e );
		}
	
		// The command must still be exactly one command bit at this point, before any option flags
		// are added.
		if (		command != kOutletCommandOutputOff 
				&&  command != kOutletCommandOutputShutdown 
				&&  command != kOutletCommandOutputReboot 
				&&  command != kOutletCommandOutputOn 
				&&  command != kOutletCommandCancel )
		{
		  	throw new CommunicationException( "A command bit has not been set!" );
		}
		
		// Option flags are added only where they fit the command; for example, reboot(true, true,
		// true, 0) gives 16 | 128 | 64 | 32 = 240, while turnOn never gets UseOffDelay.
		if ( useOffDelay ) 
		{
			if ( hasBit( command, kOutletCommandOutputOn ) )
			{
				logger.debug( "Rejected UseOffDelay as command is OutputOn" );  				
			}
			else
			{
		  		command |= kOutletCommandUseOffDelay;
			}
		}
		
		if ( useOnDelay ) 
		{
			if ( hasBit( command, kOutletCommandOutputOff ) )
			{
				logger.debug( "Rejected UseOnDelay as command is OutputOff" );
			}
			else
			{
				command |= kOutletCommandUseOnDelay;
			}
		}
		
		if ( coldBootAllowed ) 
		{
			if ( hasBit( command, kOutletCommandOutputOff ) || hasBit( command, kOutletCommandOutputShutdown ) )
			{
				logger.debug( "Rejected ColdBootAllowed as command is OutputOff or OutputShutdown" );
			}
			else
			{
				command |= kOutletCommandColdBootAllowed;
			}
		}
		
		// The parts are added rather than OR-ed, so extraBits are expected not to repeat bits
		// already set; turn-off with off delay, no extra bits and a USB source gives 4 + 128 +
		// 4096 = 4228 (0x1084).
		final int requestedCommand = command + extraBits + getSourceBit();
		// Bits the device does not accept are stripped; with a mask of 0xFF, 0x1084 becomes 0x84,
		// and the difference is logged at info level.
		final int maskedCommand = requestedCommand & usageMask;
		
		// Log when the usage bitmask strips bits from the requested command
		if ( maskedCommand != requestedCommand ) 
		{  	 
			logger.info( String.format( "The requested outlet cmd (0x%x) conflicts with the usage bitmask (0x%x), applying mask results in: 0x%x", 
										requestedCommand, usageMask, maskedCommand ) );               	
		}
		
		logger.info("Writing to outlet command: " + maskedCommand);
		
		try 
		{
			writeAndRetry( outletCommandFqun[0], maskedCommand );
		}
		catch ( final com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e ) 
		{               
			// Converts the slave layer's write exception into this package's
			// MicroLinkWriteException; timeouts and communication errors from writeAndRetry pass
			// through as they are.
			throw new MicroLinkWriteException( e ); 
		}
  	}
  	
  	
  	/**
  	 * Only ProtocolId values 1 and 6 select the RJ45 bit (0x4000), and only 4, 5 and 7 select the
  	 * USB bit (0x1000); any other value, a missing entry or a non-Integer entry yields 0, so no
  	 * source bit is added.
  	 */
  	private int getSourceBit()
  	{
      	int sourceBit = 0;
      	try 
      	{
	      	Integer integer = (Integer)readData("ProtocolId");
	      	if ( integer.intValue() == 1 || integer.intValue() == 6 ) 
	      	{
	          	sourceBit = kOutletCommandSourceRJ45Port;
	      	}
	      	else if ( integer.intValue() == 4 || integer.intValue() == 5 || integer.intValue() == 7 ) 
	      	{
	          	sourceBit = kOutletCommandSourceUSBPort;
	      	}
      	}
      	catch ( Exception e ) 
      	{
	      	if ( logger.isDebugEnabled() ) 
	      	{
	          	logger.debug("Error while trying to determine the source bit: " + e.getMessage() );
	      	}
      	}
      	return sourceBit;
  	}
  	
  	
  	/**
  	 * True only when every bit of the second argument is set in the first.
  	 */
  	private boolean hasBit( final int value, final int bit )
  	{
    	return ( (value & bit) == bit );
  	}


	public boolean writesDelaysWithCommand()
	{
		return kWritesDelaysWithCommand;
	}


	/**
	 * Arms or disarms the one-time skip for all CadillacAdapter instances at once.
	 */
	public static void ignoreShutdownCommand(final boolean ignore)
	{
		ignoreShutdownCommand  = ignore;
	}
}
