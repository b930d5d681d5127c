package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 *	Specializes the powerSource management for the Lynx shutdown device adapter.
 *
 */

public class LynxAdapter extends Adapter
{
	private static Logger logger = LogManager.getLogger(LynxAdapter.class);
	
	/**
	 * Returned by writesDelaysWithCommand(), so callers know the countdowns are written as part of
	 * each command below.
	 */
	private static final boolean kWritesDelaysWithCommand = true;
	/**
	 * Turn off value written when no turn off delay is requested.
	 */
	private static final int kNoTurnOff  = 1;
	private static final int kNoTurnOn   = 0;
	/**
	 * Stay off value that turnOff() writes in place of the configured stay off countdown.
	 */
	private static final int kNoReturn    = -1;
	/**
	 * Written to the turn off countdown by cancelCommand(); it is the only register a cancel
	 * touches.
	 */
	private static final int kCancellationValue    = -1;
	
	private String theTurnOffCountdownFQUN;
	private String theStayOffCountdownFQUN;
	private String theTurnOnCountdownFQUN;
	
	/**
	 * Defaults that stay in force until storage supplies an Integer for the matching key.
	 */
	private int    turnOffCountdownSetting   = 30;
	private int    turnOnCountdownSetting    =  0;
	private int    stayOffCountdownSetting   =  8;
	/**
	 * One-shot stay off value for the next reboot; 0 or less means the configured stay off setting
	 * is used.
	 */
	private int    stayOffCountdown          =  0;

	/**
	 * Creates a lynx shutdown device adapter.
	 * 
	 * @param amicrolink_slaveObject the microlink slave over which the adapter can communicate with the power source
	 * @param astorage_ref the storage facility to use for the adapter
	 * 
	 * @throws CommunicationException
	 */
	public LynxAdapter(IMicroLinkSlave amicrolink_slaveObject, IPermanentStorage astorage_ref, ComponentID acomponent_id)
		throws CommunicationException
	{
		super( amicrolink_slaveObject, astorage_ref, acomponent_id );
		
		// The FQUNs must exist before any command writes to them, so a failed query fails
		// construction.
		enumerateUsages(); // enumerate the needed FQUNs
		updateCountdownsFromConfig(); // get the config data
	}

	/**
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.Adapter#writesDelaysWithCommand()
	 */
	public boolean writesDelaysWithCommand()
	{
		return kWritesDelaysWithCommand;
	}

	/**
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.Adapter#shutdown(boolean, boolean, int)
	 */
	public void shutdown( final boolean aisTurnOffDelay, final boolean aisTurnOnDelay, final int anoutletsBitTotal ) 
		throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException
	{
		if( logger.isDebugEnabled() )
			logger.debug( "New Shutdown Command Issued!" );

		// Storage is re-read on every command, so configuration changes apply without building a
		// new adapter.
		updateCountdownsFromConfig();

		// calculate the turn off value and countdown for the shutdown
		int aturnOffCountdownSetting = kNoTurnOff;
		if( aisTurnOffDelay )
			aturnOffCountdownSetting = turnOffCountdownSetting;

		// calculate the turn on value for the shutdown
		int aturnOnCountdownSetting = kNoTurnOn;
		if( aisTurnOnDelay )
			aturnOnCountdownSetting = turnOnCountdownSetting;

		try
		{
			// Write shutdown data
			writeAndRetry( theTurnOnCountdownFQUN, aturnOnCountdownSetting );
			writeAndRetry( theStayOffCountdownFQUN, stayOffCountdownSetting );
			writeAndRetry( theTurnOffCountdownFQUN, aturnOffCountdownSetting );
		}
		catch ( com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e )
		{
			throw new MicroLinkWriteException( e );
		}
	}

	/**
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.Adapter#turnOff(boolean, int)
	 */
	public void turnOff( final boolean aisTurnOffDelay, final int anoutletsBitTotal ) 
		throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException
	{
		if( logger.isDebugEnabled() )
			logger.debug( "New TurnOff Command Issued!" );

		updateCountdownsFromConfig(); // Make sure all the config data is available

		// calculate the turn off value and countdown for the shutdown
		int aturnOffCountdownSetting = kNoTurnOff;
		if( aisTurnOffDelay )
			aturnOffCountdownSetting = turnOffCountdownSetting; // get value from config

		try
		{
			// Write shutdown data
			writeAndRetry( theTurnOnCountdownFQUN, kNoTurnOn );
			writeAndRetry( theStayOffCountdownFQUN, kNoReturn );
			writeAndRetry( theTurnOffCountdownFQUN, aturnOffCountdownSetting );
		}
		catch ( com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e )
		{
			throw new MicroLinkWriteException( e );
		}
	}

	/**
	 * This adapter does not support turning on of the Lynx
	 * 
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.Adapter#turnOn(boolean, boolean, int)
	 */
	public void turnOn( final boolean aisTurnOffDelay, final boolean aisTurnOnDelay, final int anoutletsBitTotal ) 
		throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException
	{	
	}

	/**
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.Adapter#reboot(boolean, boolean, boolean, int)
	 */
	public void reboot( final boolean aisTurnOffDelay, final boolean aisTurnOnDelay, 
							final boolean aisColdBootAllowed, final int anoutletsBitTotal ) 
		throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException
	{
		if( logger.isDebugEnabled() )
		{
			logger.debug( "Reboot Command Issued (" +
					"isTurnOffDelay=" + aisTurnOffDelay + ", " +
					"isTurnOnDelay=" + aisTurnOnDelay + ", " +
					"isColdBootAllowed=" + aisColdBootAllowed + ", " +
					"outletsBitTotal=" + anoutletsBitTotal + ", )" 
				);
		}

		updateCountdownsFromConfig(); // retrieve all configuration information

		/* calculate the turn off value and countdown for the shutdown */
		int aturnOffCountdownSetting = kNoTurnOff;
		if( aisTurnOffDelay )
			aturnOffCountdownSetting = turnOffCountdownSetting; // get value from config

		/* calculate the turn on value for the shutdown */
		int aturnOnCountdownSetting = kNoTurnOn;
		if( aisTurnOnDelay )
			aturnOnCountdownSetting = turnOnCountdownSetting; // get value from config

		// stay off value written for this reboot; the configured setting itself is left untouched
		int stayOffCountdownLeftover = stayOffCountdownSetting;

		if( logger.isDebugEnabled() )
			logger.debug(
				String.format("turnOffCountdownSetting=%d, stayOffCountdownSetting=%d, turnOnCountdownSetting=%d",
					turnOffCountdownSetting, stayOffCountdownSetting, turnOnCountdownSetting
				)
			);

		// do we need to use the return countdown?
		if( stayOffCountdown > 0 )
		{
			if( logger.isDebugEnabled() )
				logger.debug("Using stay off countdown timer as it is larger than min.  Will reset to min once used for this reboot");

			stayOffCountdownLeftover = stayOffCountdown; // yes, use it this time
			writeData( "StayOffCountdown", 0 ); // make sure it is set so that the next reboot is not influenced
		}

		try
		{
			if( logger.isDebugEnabled() )
				logger.debug(
					String.format("writing TOnD FQUN=%s value=%d, SOffD FQUN=%s value=%d, TOffD FQUN=%s value=%d",
						theTurnOnCountdownFQUN, aturnOnCountdownSetting, 
						theStayOffCountdownFQUN, stayOffCountdownLeftover, 
						theTurnOffCountdownFQUN, aturnOffCountdownSetting )
				);

			// write the values out to the lynx
			writeAndRetry( theTurnOnCountdownFQUN, aturnOnCountdownSetting );
			writeAndRetry( theStayOffCountdownFQUN, stayOffCountdownLeftover );
			writeAndRetry( theTurnOffCountdownFQUN, aturnOffCountdownSetting );
		}
		catch ( com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e )
		{
			logger.error( "Problem writing delays to unit" );
			throw new MicroLinkWriteException( e );
		}
	}

	/**
	 * @see com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters.Adapter#cancelCommand(int)
	 */
	public void cancelCommand( final int aoutletsBitTotal ) 
		throws MicroLinkWriteException, com.meldevo.m11.arch.CommunicationException, TimeoutException
	{
		try
		{
			// Only the turn off countdown is rewritten; the turn on and stay off values already on
			// the device are left as they are.
			writeAndRetry( theTurnOffCountdownFQUN, kCancellationValue );
		}
		catch ( com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException e )
		{
			throw new MicroLinkWriteException( e );
		}		
	}

	/**
	 * Retrieves all the FQUN used by the adapter.
	 * 
	 * @throws CommunicationException
	 */
	private void enumerateUsages()
		throws CommunicationException
	{
		try
		{
			// Only the first returned FQUN is used. An empty result throws inside the try and is
			// reported as a CommunicationException.
			final String [] afqunResultArray = theMicroLinkSlave.getFQUN(	"/root" +
																			"/namespace[@name='Power1']" +
																			"/collection[@name='UPSSystem']" +
																			"/collection[@name='OutputSystem']" +
																			"/fqun" 
																		);
			
			String afqunCollectionRoot = afqunResultArray[0]; // should only get one fqun in this instance
			
			// The three countdowns are fixed suffixes under the output collection root.
			theTurnOffCountdownFQUN = afqunCollectionRoot + ".2D";
			theStayOffCountdownFQUN = afqunCollectionRoot + ".2E";
			theTurnOnCountdownFQUN  = afqunCollectionRoot + ".2F";
		}
		catch( Exception aex )
		{	
			throw new CommunicationException(	"There was an error while querying the device for FQUNs.", 
												aex 
						  					);
		}			
	}

	/**
	 * Loads the countdown settings from storage.
	 */
	private void updateCountdownsFromConfig()
	{
		// Read the turn on countdown
		Object aObject = readData( "TurnOn" );
		if( null != aObject && aObject instanceof Integer )
			turnOnCountdownSetting = (Integer)aObject;
		
		// Read the turn off countdown
		aObject = readData( "TurnOff" );
		if( null != aObject && aObject instanceof Integer )
			turnOffCountdownSetting = (Integer)aObject;
		
		// Read the stay off countdown
		aObject = readData( "StayOff" );
		if( null != aObject && aObject instanceof Integer )
			stayOffCountdownSetting = (Integer)aObject;
	
		// Read the one-time stay off countdown used by the next reboot
		aObject = readData( "StayOffCountdown" );
		if( null != aObject && aObject instanceof Integer )
			stayOffCountdown = (Integer)aObject;
	}

}
