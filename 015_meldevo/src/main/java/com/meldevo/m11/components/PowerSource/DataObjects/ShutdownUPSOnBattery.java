package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 *  The ShutdownUPSOnBattery class is intended to act as a "method"  There
 *  is no "value" associated with this data object.  The data object
 *  sends commands to the device, and if it receives a response from
 *  the device, it validates that response.
 */

public class ShutdownUPSOnBattery extends BaseDataObject implements IDataObject
{
	// Instance Variables
	/**
	 *  Device Translator to communicate with the device
	 */
	private IDeviceTranslator theDeviceTranslator = null;

	/**
	 * State Monitor used to notify of events, data change, etc
	 */
	private IStateMonitor theStateMonitor;

	/**
	 * The command that gets sent to the UPS
	 */
	private static final String kUPSLinkCommand = "S";

	/**
	 * The command that needs to occur before the command that is sent to the UPS
	 */
	private static final String kUPSLinkPreCommand = "U";

	/**
	 * DataObject name
	 */
	private static final String kDataObjectName = "ShutdownUPSOnBattery";

	/**
	 * The expected response from the UPS
	 */
	private static final String kExpectedResponse = "OK";

	/**
	 * ObjectId
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery.kOid;

	/**
	 * Constructor
	 * @param aStateMonitor		State monitor to notify of events and data changes
	 * @param aDeviceTranslator	Device Translator to communicate with the device
	 */
	public ShutdownUPSOnBattery( IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator )
	{
		theDeviceTranslator = aDeviceTranslator;
		theStateMonitor = aStateMonitor;
		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	/**
	 * Sends the pre-command twice and then the shutdown command to the device,
	 * and reports whether the device answered with the expected 'OK' response.
	 * @param aObjectId		ObjectId to set
	 * @param aNewValue		New value to set
	 * @param aSetResult	Set Result to describe results of the set
	 */
	@Override
	public void setData( ObjectId aObjectId, Object aNewValue, SetResult aSetResult )
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if( aObjectId != null && aObjectId.equals( kObjectId ) )
		{
			if( OEMDebug.OEM ) { OEMDebug.log( "ShutdownUPS" ); }

			String theRawResponse = null;
			try
			{
				// While the lock is held, no other exchange can come between the two pre-commands
				// and the shutdown command.
				theDeviceTranslator.lockDevice();

				// "U" is sent twice, 50 ms apart, before "S"; their replies are ignored.
				theDeviceTranslator.queryDevice( kUPSLinkPreCommand );
				try
				{
					Thread.sleep( 50 );
				}
				catch(Exception exception) {}

				theDeviceTranslator.queryDevice( kUPSLinkPreCommand );
				try
				{
					Thread.sleep( 50 );
				}
				catch(Exception exception) {}

				theRawResponse = theDeviceTranslator.queryDevice( kUPSLinkCommand );
				// The unlock is on the success path and in each catch except DeviceLockException,
				// where the lock was never taken.
				theDeviceTranslator.unlockDevice();
			}
			catch( TimeoutException exception )
			{
				if( M11Debug.Development ) { M11Debug.log( "timeout" ); }
				if( OEMDebug.OEM ) { OEMDebug.log( exception ); }
				theDeviceTranslator.unlockDevice();
				// A timeout is the only failure that throws; the others fall through and report an
				// unsuccessful result.
				throw new CommunicationException( exception );
			}
			catch( DeviceClosedException exception )
			{
				if( M11Debug.Development ) { M11Debug.log( "dev closed" ); }
				if( OEMDebug.OEM ) { OEMDebug.log( exception ); }
				theRawResponse = null;
				theDeviceTranslator.unlockDevice();
			}
			catch( DeviceLockException exception )
			{
				if( M11Debug.Development ) { M11Debug.log( "dev lock" ); }
				if( OEMDebug.OEM ) { OEMDebug.log( exception ); }
				theRawResponse = null;
			}
			catch( InterruptException exception )
			{
				if( M11Debug.Development ) { M11Debug.log( "Interrupted" ); }
				if( OEMDebug.OEM ) { OEMDebug.log( exception ); }
				theDeviceTranslator.unlockDevice();
				theRawResponse = null;
			}

			String theResponse = cleanResponse( theRawResponse );
			// Success needs the cleaned reply to be exactly "OK"; a null reply from a closed
			// device or interrupt gives false.
			aSetResult.setSuccessful( validateResponse( theResponse ) );
			if( OEMDebug.OEM ) { OEMDebug.log( theResponse ); }
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}

	  /**
	   * Set command response validator
	   */
	  private boolean validateResponse( String aValue )
	  {
		  // aNewValue is ignored; the command takes no value.
		  boolean valid = true;

		  if( aValue == null || !aValue.equals( kExpectedResponse ) )
		  {
			  if( OEMDebug.OEM ) { OEMDebug.log( "ShutdownUPSOnBattery unknown response "+ aValue ); }
			  valid = false;
		  }
		  return valid;
	 }
}
