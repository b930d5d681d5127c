package com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.state.BatteryPresent;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

/**
 * Builds one SNMP device state vector from three cached inputs: the status register, the bypass
 * state and the battery-present flag. Nothing is reported until a status register value has
 * arrived, even if the other two have changed.
 */
public class CompositeDeviceState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
	// Cached Data
	private StatusRegisterData theCachedStatusRegister = new StatusRegisterData();
	private int theCachedMode;
	/**
	 * Starts at 2 rather than kBypassFault (3), so no bypass fault is reported before a bypass
	 * value is received.
	 */
	private int theCachedBypassState = 2;
	/**
	 * Defaults to present, so kNoBatteryState is not reported before a battery-present value is
	 * received.
	 */
	private boolean theCachedBatteryPresentValue = true;
	
	// Supplies the data
	private IPowerSourceDataSource thePowerSource;
	
	private final static String kDataObjectName = "DeviceState";						// SNMP name
	
	// Object IDs used by this class
	private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.DeviceState.kOid;	// This DO's ID

	// Dependent Data Object IDs
	private final static ObjectId kStatusRegisterId = StatusRegister.kOid;
	private final static ObjectId kBypassId = BypassState.kOid;
	private final static ObjectId kBatteryPresentId = BatteryPresent.kOid;
	
	// Possible SNMP Values (Integers used rather than enum)
	private final static Integer kOverloadState = new Integer(3);
	private final static Integer kOnLineState = new Integer(1);
	private final static Integer kSmartTrimState = new Integer(8);
	private final static Integer kSmartBoostState = new Integer(7);
	private final static Integer kBadBatteryState = new Integer(4);
	private final static Integer kBatteryDischargedState = new Integer(6);
	private final static Integer kCalibratingState = new Integer(9);
	private final static Integer kOnBatteryState = new Integer(2);
	private final static Integer kLowBatteryState = new Integer(5);
	private final static Integer kNoState = new Integer(0);
	/**
	 * Possible SNMP values are listed below; any of them may appear together in one vector.
	 */
	private final static Integer kBypassFaultState = new Integer(19);
	private final static Integer kInternalFaultState = new Integer(24);
	private final static Integer kNoBatteryState = new Integer(15);
	private final static Integer kUnknownState = new Integer(23);
	private final static Integer kInitializingState = new Integer(22);
	
	// Bypass Fault Const. 
	private final static int kBypassFault = 3;
	
	// Class constructor
	public CompositeDeviceState( IPowerSourceDataSource thePowerSource )
	{
		// Initialize Local Variables
		this.thePowerSource = thePowerSource;
		
		// Perform Default Setup
		setDataObjectName( kDataObjectName );
		
		// This IDO Generates its Associated Events
		addSupportedOid( kObjectId );
	}
	
	// Get this data objects SNMP data
	@Override
	public GetResult getData( ObjectId oid, int request ) throws InvalidObjectIdException, NotInitializedException
	{
		// Validate Object ID
		if( !( supportsOid( oid ) ) )
		{
			DEBUG.Trace( "DeviceState invalid oid exception" );
			throw new InvalidObjectIdException();
		}
		
		// Create Result Object
		GetResult result = new GetResult();
		
		// Handle Request
		switch ( request )
		{
			// Handle Get Request
			case 0:
			{
					Vector stateVector = null;
					
					// Get Value
					if( kObjectId.equals( oid ) )
					{
						// A supported oid other than kObjectId leaves the vector null, so a get on
						// it throws NotInitializedException.
						stateVector = getStateVector();
					}
					
					// Handle Not Initialized
					if( null == stateVector )
					{
						throw new NotInitializedException();
					}
					
					result.setValue( stateVector );
				break;
			}
					
			// Handle Availability Check Request
			case 1:
			{
					Vector stateVector = null;
					
					// Attempt to Get Value
					if( kObjectId.equals( oid ) )
					{
						stateVector = getStateVector();
					}
					
					// Determine Availability
					if( stateVector == null )
					{
						// No status register has been received yet, or the oid is not kObjectId.
						result.setValue( kNotAvailable );
					}
					else
					{
						result.setValue( kAvailable );
					}
				break;
			}
			
			// Handle Format Request
			case 3:
			{
					if( kObjectId.equals( oid ) )
					{
						// Prepare State Formatter
						TranslatingFormatter formatter = new TranslatingFormatter( this );
						result.setValue( formatter );
					}
					else
					{
						// Only kObjectId has a formatter; other supported oids get an error result
						// rather than an exception.
						result.setError();
					}
				break;
			}

			// Handle All Other Requests
			default:
			{
					result.setError();
				break;
			}
		}
		
		return result;
	}

	// Get Data Change Events from data source
	@Override
	public Vector dataChangeNotify( ObjectId oid, Object data )
	{
		// Array of returned Events
		Vector eventVector = null;
		
		// Validate Data
		if( data != null )
		{
			// Determine ID that Changed
			if( oid.equals( kStatusRegisterId ) && ( data instanceof Integer ) )
			{
				// Cache data for the state vector
				theCachedStatusRegister = new StatusRegisterData( ( Integer )( data ) );
			}
			else if( oid.equals( kBypassId ) && ( data instanceof Integer ) )
			{
				// Cache data for the state vector
				theCachedBypassState = ( ( Integer )( data ) ).intValue();
			}
			else if( oid.equals( kBatteryPresentId ) && ( data instanceof Boolean ) )
			{
				// Cache data for the state vector
				theCachedBatteryPresentValue = ( ( Boolean )( data ) ).booleanValue();
			}
		}
		
		// Return Vector of Events
		return eventVector;
	}
	
	//
	// Private Implementation
	//
	
	// Returns the state vector based on the cached values
	private Vector getStateVector()
	{
		// Handle Not Initialized
		if( theCachedStatusRegister.getRegisterData() == null )
		{
			// A null register means not initialized; getData turns this into
			// NotInitializedException or kNotAvailable.
			return null;
		}
		
		Vector stateVector = new Vector();
		
		// Handle Bypass
		if( theCachedBypassState == kBypassFault )
		{
			// Bypass fault and missing battery are added first, and independently of the UPS mode,
			// so they can appear next to the on-battery or online entries.
			stateVector.addElement( kBypassFaultState );
		}
		
		// Handle Missing Battery
		if( theCachedBatteryPresentValue == false )
		{
			stateVector.addElement( kNoBatteryState );
		}
		
		// Validate that UPS is Not On Battery and Not Calibrating
		if( ( theCachedStatusRegister.getUpsMode() != 2 ) && 
			( !( theCachedStatusRegister.isBitSet( 1 ) ) ) )
		{
			// Processing SNMP ups.DeviceState Details
			if( theCachedStatusRegister.getUpsMode() == 1 )
			{
				// Overload
				if( theCachedStatusRegister.isBitSet( 32 ) )
				{
					stateVector.addElement( kOverloadState );
				}
				
				// Init Trim and Boost
				if( theCachedStatusRegister.isBitSet( 2 ) )
				{
					// Trim takes precedence: when bits 2 and 4 are both set, only SmartTrim is
					// reported.
					stateVector.addElement( kSmartTrimState );
				}
				else if( theCachedStatusRegister.isBitSet( 4 ) )
				{
					stateVector.addElement( kSmartBoostState );
				}
				
				// Bad/Discharged Battery
				if( theCachedStatusRegister.isBitSet( 128 ) )
				{
					stateVector.addElement( kBadBatteryState );
				}
				// In this branch, bit 64 is reported as discharged; in the on-battery branch the
				// same bit is reported as low battery.
				if( theCachedStatusRegister.isBitSet( 64 ) )
				{
					stateVector.addElement( kBatteryDischargedState );
				}

				// Online
				stateVector.addElement( kOnLineState );
			}
			else if( theCachedStatusRegister.getUpsMode() == 0 )
			{
				stateVector.addElement( kNoState );
			}
			else if( theCachedStatusRegister.getUpsMode() == 3 )
			{
				stateVector.addElement( kInitializingState );
			}
			else
			{
				// Any mode other than 0 to 3 is reported as unknown. Mode 2 never gets here.
				stateVector.addElement( kUnknownState );
			}
		}
		else
		{
			// Calibrating
			if( theCachedStatusRegister.isBitSet( 1 ) )
			{
				stateVector.addElement( kCalibratingState );
			}

			// Low Battery
			if( theCachedStatusRegister.isBitSet( 64 ) )
			{
				stateVector.addElement( kLowBatteryState );
			}
		
			// On Battery State
			stateVector.addElement( kOnBatteryState );
		}
		
		return stateVector;
	}
}
