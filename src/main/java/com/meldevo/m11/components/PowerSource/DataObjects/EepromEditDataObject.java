/*
 * Runs device commands under the translator's lock with a shared retry policy for timeouts.
 * editGetNonCached sends one query; eepromEditSet sends the link query, writes the edit command
 * "-", then sends the set command and returns that last reply. A timeout unlocks and repeats the
 * whole sequence from the start with no delay. Closed-device and interrupt errors end the call
 * quietly, returning the response held so far, which starts as an empty string.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.CableLostException;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.util.OEMDebug.OEMDebug;

public class EepromEditDataObject
{
	private static final String kEditCommand				= "-";
	/**
	 * Consecutive timeouts allowed; the seventh one throws.
	 */
	private static final int	kCommErrRetryCount			= 7;
	
	public static String editGetNonCached( IDeviceTranslator deviceTranslator, String command ) throws CommunicationException
	{
		String					response = "";
		boolean				bFinished			= false;
		int					iCommErrRetryCount	= 0;
		
		while( !bFinished )
		{
			try
			{
				deviceTranslator.lockDevice();
				response = deviceTranslator.queryDevice( command );
				deviceTranslator.unlockDevice();
				
				if( iCommErrRetryCount > 0 )
				{
					iCommErrRetryCount = 0;
					if( ( null != response ) && OEMDebug.OEM )
					{
						OEMDebug.log( "Received :" + command + ":" + response.length() + ":" + response );
					}
				}
				
				bFinished = true;
			}
    		catch( TimeoutException timeoutException)
    		{
    			deviceTranslator.unlockDevice();
    			if( OEMDebug.OEM )
    			{
    				OEMDebug.log( "Communication timeout :" + command + timeoutException.getMessage() );
    			}
    			
    			// Example: timeouts 1 and 2 always retry; from the third on, a timeout caused by
    			// CableLostException throws at once, while other timeouts keep retrying until the
    			// seventh.
    			iCommErrRetryCount++;
    			
    			if( iCommErrRetryCount >= kCommErrRetryCount )
    			{
    				if( OEMDebug.OEM )
    				{
    					OEMDebug.log( "Communication will be lost. retry over" );
    				}
    				
    				throw new CommunicationException( timeoutException );
    			}
    			else if( ( iCommErrRetryCount > 2 ) && ( timeoutException.getCause() instanceof CableLostException))
    			{
    				if( OEMDebug.OEM )
    				{
    					OEMDebug.log( "Communication will be lost. no response." );
    				}

    				throw new CommunicationException( timeoutException );
    			}
    		}
			catch( DeviceClosedException deviceClosedException )
			{
    			if( OEMDebug.OEM )
    			{
    				OEMDebug.log( "A read was attempted while the device was closed :" + command );
    			}
    			deviceTranslator.unlockDevice();
    			bFinished = true;
			}
			catch( DeviceLockException deviceLockException )
			{
				// Unlike the other branches, this one does not call unlockDevice before ending the
				// loop.
				if( OEMDebug.OEM )
    			{
    				OEMDebug.log( "An attempt to read from the device was made when the lock was not owned. :" + command);
    			}
				bFinished = true;
			}
			catch( InterruptException interruptException )
			{
    			if( OEMDebug.OEM )
    			{
    				OEMDebug.log( "A read was attempted while the device was closed :" + command );
    			}
    			deviceTranslator.unlockDevice();
    			bFinished = true;
			}
			catch(Exception exception)
			{
    			// Any other exception unlocks and is wrapped with its message, without a retry.
    			if( OEMDebug.OEM )
    			{
    				OEMDebug.log( command + ":Exception :" + exception.toString() );
    			}
    			deviceTranslator.unlockDevice();
    			
    			throw(new CommunicationException( exception.getMessage(), exception ));
			}
		}
		return( response );
	}
	
	public static String eepromEditSet( IDeviceTranslator deviceTranslator, String eepromEditSetCommand, String eepromEditSetUpsLink ) throws CommunicationException
	{
		String					response = "";
		boolean				bFinished			= false;
		int					iCommErrRetryCount	= 0;
		
		while( !bFinished )
		{
			try
			{
				deviceTranslator.lockDevice();
				
				// enter edit mode.
				
				response = deviceTranslator.queryDevice( eepromEditSetUpsLink );

				// The link query's reply stays in response, so if this write or the next query
				// hits a closed device or an interrupt, that reply is what the method returns.
				deviceTranslator.writeToDevice( kEditCommand );		// Enter Edit Mode.

				response = deviceTranslator.queryDevice( eepromEditSetCommand );
				
				// The lock is released only after all three steps have gone out.
				deviceTranslator.unlockDevice();
				
				if( iCommErrRetryCount > 0 )
				{
					iCommErrRetryCount = 0;
					if( ( null != response ) && OEMDebug.OEM )
					{
						OEMDebug.log( "Received :" + eepromEditSetCommand + ":" + response.length() + ":" + response );
					}
				}
				
				bFinished = true;
			}
    		catch( TimeoutException timeoutException)
    		{
    			deviceTranslator.unlockDevice();
    			if( OEMDebug.OEM )
    			{
    				OEMDebug.log( "Communication timeout :" + eepromEditSetCommand + timeoutException.getMessage() );
    			}
    			
    			// Counts repetitions of the full three-step sequence, not of single steps.
    			iCommErrRetryCount++;
    			
    			if( iCommErrRetryCount >= kCommErrRetryCount )
    			{
    				if( OEMDebug.OEM )
    				{
    					OEMDebug.log( "Communication will be lost. retry over" );
    				}
    				
    				throw new CommunicationException( timeoutException );
    			}
    			else if( ( iCommErrRetryCount > 2 ) && ( timeoutException.getCause() instanceof CableLostException))
    			{
    				if( OEMDebug.OEM )
    				{
    					OEMDebug.log( "Communication will be lost. no response." );
    				}

    				throw new CommunicationException( timeoutException );
    			}
    		}
			catch( DeviceClosedException deviceClosedException )
			{
    			if( OEMDebug.OEM )
    			{
    				OEMDebug.log( "A read was attempted while the device was closed :" + eepromEditSetCommand );
    			}
    			deviceTranslator.unlockDevice();
    			bFinished = true;
			}
			catch( DeviceLockException deviceLockException )
			{
				if( OEMDebug.OEM )
    			{
    				OEMDebug.log( "An attempt to read from the device was made when the lock was not owned. :" + eepromEditSetCommand);
    			}
				bFinished = true;
			}
			catch( InterruptException interruptException )
			{
    			if( OEMDebug.OEM )
    			{
    				OEMDebug.log( "A read was attempted while the device was closed :" + eepromEditSetCommand );
    			}
    			deviceTranslator.unlockDevice();
    			bFinished = true;
			}
			catch(Exception exception)
			{
    			if( OEMDebug.OEM )
    			{
    				OEMDebug.log( eepromEditSetCommand + ":Exception :" + exception.toString() );
    			}
    			deviceTranslator.unlockDevice();
    			
    			throw(new CommunicationException( exception.getMessage(), exception ));
			}
		}
		return( response );
	}
}
