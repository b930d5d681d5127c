package com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.GracefulShutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSOnlineHighEfficiency;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostNotEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimNotEnabled;
import com.meldevo.m11.ds.powersource.device.UPSInternalFaultStatus;
import com.meldevo.m11.ds.powersource.input.InputLineFailCause;
import com.meldevo.m11.ds.powersource.state.HighEfficiency;
import com.meldevo.m11.ds.powersource.state.LowBattery;
import com.meldevo.m11.ds.powersource.state.OnBattery;
import com.meldevo.m11.ds.powersource.state.OnLine;
import com.meldevo.m11.ds.powersource.state.Overload;
import com.meldevo.m11.ds.powersource.state.ReplaceBatteryStatus;
import com.meldevo.m11.ds.powersource.state.SmartBoostActivated;
import com.meldevo.m11.ds.powersource.state.SmartTrimActivated;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * Tracks status register changes and turns them into power, trim, boost, overload and battery
 * events. It also answers per-oid boolean or integer state queries from the last cached register.
 */
public class DeviceState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
	// Cached Data
	private StatusRegisterData theCachedStatusRegister = new StatusRegisterData();
	/**
	 * The last event of each group is kept so the next transition can undo it through
	 * undoLastEvent before the opposite event is added.
	 */
	private Event theLastOnLineEvent = null;
	private Event theLastTrimEvent;
	private Event theLastBoostEvent;
	private Event theLastLowBatteryEvent;
	/**
	 * Only written after all process* calls, so during processing it still holds the previous
	 * mode. The transition checks depend on this.
	 */
	private int theCachedMode;
	
	// Supplies the data
	private IPowerSourceDataSource thePowerSource;
	
	private final static String kDataObjectName = "DeviceState";						// SNMP name
	
	// Object IDs used by this class
	private final static ObjectId kSmartTrimId = SmartTrimActivated.kOid;
	private final static ObjectId kSmartBoostId = SmartBoostActivated.kOid;
	private final static ObjectId kOnBatteryId = OnBattery.kOid;						// This DO's ID
	private final static ObjectId kOnLineId = OnLine.kOid;								// This DO's ID
	private final static ObjectId kOverloadId = Overload.kOid;							// This DO's ID
	private final static ObjectId kLowBatteryId = LowBattery.kOid;						// This DO's ID
	private final static ObjectId kBadBatteryId = ReplaceBatteryStatus.kOid;			// This DO's ID
	private final static ObjectId kHighEfficiencyId = HighEfficiency.kOid;				// This DO's ID
	private final static ObjectId kInternalFaultId = UPSInternalFaultStatus.kOid;
	private final static ObjectId kStatusRegisterId = StatusRegister.kOid;				// Depends on this ID
	
	// Event to Generate
	private final static ObjectId kPowerRestoredEventId = PowerRestored.kOid;				// Power Restored Evt
	private final static ObjectId kPowerFailedEventId = PowerFailed.kOid;					// Power Failed Evt
	private final static ObjectId kSmartTrimEventId = SmartTrimEnabled.kOid;				// Smart Trim Evt
	private final static ObjectId kSmartBoostEventId = SmartBoostEnabled.kOid;				// Smart Boost Evt
	private final static ObjectId kSmartTrimOffEventId = SmartTrimNotEnabled.kOid;			// Smart Trim Off Evt
	private final static ObjectId kSmartBoostOffEventId = SmartBoostNotEnabled.kOid;			// Smart Boost Off Evt
	private final static ObjectId kReplaceBatteryEventId = BatteryNeedsReplacing.kOid;		// Battery Bad Evt
	private final static ObjectId kBatteryReplacedEventId = BatteryReplaced.kOid;			// Battery Replaced Evt
	private final static ObjectId kOverloadEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload.kOid;	// Overload Evt
	private final static ObjectId kOverloadSolvedEventId = OverloadSolved.kOid;				// Overload Solved Evt
	private final static ObjectId kLowBatteryEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery.kOid;		// Low Battery Evt
	private final static ObjectId kGracefulShutdownEventId = GracefulShutdown.kOid;			// Graceful Shutdown Evt
	private final static ObjectId kBatteryDischargedEventId = BatteryDischarged.kOid;		// Battery Discharged
	private final static ObjectId kBatteryChargeInRangeEventId = BatteryChargeInRange.kOid;	// Battery Charge In Range
	private final static ObjectId kUPSOnlineHighEfficiencyEventId = UPSOnlineHighEfficiency.kOid;
	
	// Event Types (Integers used rather than enum)
	private final static Integer kLowBattery = new Integer( 1 );					// Low
	private final static Integer kBatteryDischarged = new Integer( 2 );				// Discharged
	private final static Integer kBatteryChargeInRange = new Integer( 3 );			// In Range
	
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
	private final static Integer kUnknownState = new Integer(23);
	private final static Integer kInitializingState = new Integer(22);
	
	// Low Battery Values
	private final static String kLowBatteryFromAccessory = "K";						// Low Battery
	
	// Class constructor
	public DeviceState( IPowerSourceDataSource thePowerSource )
	{
		// Initialize Local Variables
		this.thePowerSource = thePowerSource;
		
		// Perform Default Setup
		setDataObjectName( kDataObjectName );
		
		// This IDO Generates its Associated Events
		addSupportedOid( kOnBatteryId );
		addSupportedOid( kOnLineId );
		addSupportedOid( kOverloadId );
		addSupportedOid( kLowBatteryId );
		addSupportedOid( kBadBatteryId );
		addSupportedOid( kHighEfficiencyId );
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
					Object stateValue = null;
					
					// A supported oid that getStateValue does not handle (the high efficiency oid)
					// returns null, so a get on it throws NotInitializedException.
					stateValue = getStateValue( oid );
					
					// Handle Not Initialized
					if( null == stateValue )
					{
						throw new NotInitializedException();
					}
					
					result.setValue( stateValue );
				break;
			}
					
			// Handle Availability Check Request
			case 1:
			{
					Object stateValue = null;
					
					// Determine Availability
					stateValue = getStateValue( oid );
					
					if( stateValue == null )
					{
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
					// Only the low battery oid has a formatter, because its value is an integer
					// code rather than a boolean.
					if( kLowBatteryId.equals( oid ) )
					{
						// Prepare LowBatteryState Formatter
						TranslatingFormatter formatter = new TranslatingFormatter( this, "LowBatteryState" );
						result.setValue( formatter );
					}
					else
					{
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
			if( kStatusRegisterId.equals( oid ) && ( data instanceof Integer ) )
			{
				// Create Vector for Events
				eventVector = new Vector();
				
				// Process Mode
				processStatusRegister( ( Integer )( data ), eventVector );
			}
			else if( kHighEfficiencyId.equals( oid ) && ( data instanceof Boolean ) )
			{
				// Create Vector for Events
				eventVector = new Vector();
				
				// Process Mode
				processHighEfficiency( ( Boolean )( data ), eventVector);
			}
		}
		
		// Return Vector of Events
		return eventVector;
	}
	
	//
	// Private Implementation
	//
	
	// Process High Efficiency status; no events are generated
	private void processHighEfficiency( Boolean data, Vector eventVector )
	{
	}
	
	// Process UPS Status Register
	private void processStatusRegister( Integer rawData, Vector eventVector )
	{
		// ups Mode
		StatusRegisterData statusRegisterData = new StatusRegisterData( rawData );
		int upsMode = statusRegisterData.getUpsMode();
		
		if ( ( rawData != null ) && ( OEMDebug.OEM == true ) )
		{
			OEMDebug.log( "0x" + Integer.toHexString( rawData.intValue() ) + ":" + upsMode );
		}
		
		// Process Differences
		processOnLineState( statusRegisterData, eventVector, upsMode );
		// Events are appended in this order, so a consumer sees online or power events before
		// trim, boost, overload and battery events from the same update.
		processSmartTrimState( statusRegisterData, eventVector );
		processSmartBoostState( statusRegisterData, eventVector );
		processOverloadState( statusRegisterData, eventVector );
		processLowBatteryState( statusRegisterData, eventVector );
		processBadBatteryState( statusRegisterData, eventVector );
		
		//Record changes
		theCachedStatusRegister = statusRegisterData;
		theCachedMode = upsMode;
	}
	
	// Process OnLine / Power Restore / Power Fail Events
	private void processOnLineState( StatusRegisterData statusRegisterData, Vector eventVector, int upsMode )
	{
		// Determine Event to Create
		ObjectId eventId = null;
		
		// Power restored needs a previous register and a mode change into 1. The first register
		// ever seen never produces a restore.
		if ( upsMode == 1 )
		{
			// Power Restored
			if ( ( theCachedStatusRegister.getRegisterData() != null ) && ( theCachedMode != upsMode ) )
			{
				eventId = kPowerRestoredEventId;
			}
		}
		else if ( upsMode == 2 )
		{
			// Power Failed
			if ( ( ( theCachedStatusRegister.getRegisterData() == null ) || ( theCachedMode != upsMode ) ) && ( !isSignalFake() ) )
			{
				eventId = kPowerFailedEventId;
			}
		}
		
		// Generate Event
		if ( eventId != null )
		{
			// Undo Last Event
			undoLastEvent( eventVector, theLastOnLineEvent );
			
			// Create and Store Event
			theLastOnLineEvent = makeEvent( eventId );
			eventVector.addElement( theLastOnLineEvent );
		}
	}
	
	// Process SmartTrim Events
	private void processSmartTrimState( StatusRegisterData statusRegisterData, Vector eventVector )
	{
		// Check for a change of the trim bit
		switch ( theCachedStatusRegister.isValueChanged( statusRegisterData, 2 ) )
		{
			// Bit turned on
			case 1:
				{
				// Undo Last Event
				undoLastEvent( eventVector, theLastTrimEvent );
					
				// Generate 'Enabled' Event
				Event trimEvent = makeEvent( kSmartTrimEventId );
				eventVector.addElement( trimEvent );
				theLastTrimEvent = trimEvent;
				}
			break;
			
			// Bit turned off
			case 2:
				{
				// With no previous register, a bit that is off produces no 'not enabled' event.
				// Startup then only reports conditions that are active. The same guard is used for
				// the other bits.
				if ( theCachedStatusRegister.getRegisterData() != null )
				{
					// Undo Last Event
					undoLastEvent( eventVector, theLastTrimEvent );
					
					// Generate 'Not Enabled' Event
					Event trimEvent = makeEvent( kSmartTrimOffEventId );
					eventVector.addElement( trimEvent );
					theLastTrimEvent = trimEvent;
				}
				}
			break;
			
			default:
			break;
		}
	}
	
	// Process SmartBoost Events
	private void processSmartBoostState( StatusRegisterData statusRegisterData, Vector eventVector )
	{
		// Check for a change of the boost bit
		switch ( theCachedStatusRegister.isValueChanged( statusRegisterData, 4 ) )
		{
			// Bit turned on
			case 1:
				{
				// Undo Last Event
				undoLastEvent( eventVector, theLastBoostEvent );
					
				// Generate 'Enabled' Event
				Event boostEvent = makeEvent( kSmartBoostEventId );
				eventVector.addElement( boostEvent );
				theLastBoostEvent = boostEvent;
				}
			break;
			
			// Bit turned off
			case 2:
				{
				if ( theCachedStatusRegister.getRegisterData() != null )
				{
					// Undo Last Event
					undoLastEvent( eventVector, theLastBoostEvent );
				
					// Generate 'Not Enabled' Event
					Event boostEvent = makeEvent( kSmartBoostOffEventId );
					eventVector.addElement( boostEvent );
					theLastBoostEvent = boostEvent;
				}
				}
			break;
			
			default:
			break;
		}
	}
	
	// Process Overload / Overload Solved Events
	private void processOverloadState( StatusRegisterData statusRegisterData, Vector eventVector )
	{
		// Check for a change of the overload bit
		switch ( theCachedStatusRegister.isValueChanged( statusRegisterData, 32 ) )
		{
			// Bit turned on
			case 1:
				// Overload and bad battery keep no last event. A fresh event of the opposite type
				// is passed to undoLastEvent instead.
				undoLastEvent( eventVector, makeEvent( kOverloadSolvedEventId ) );
				eventVector.addElement( makeEvent( kOverloadEventId ) );
			break;
			
			// Bit turned off
			case 2:
				if ( theCachedStatusRegister.getRegisterData() != null )
				{
					undoLastEvent( eventVector, makeEvent( kOverloadEventId ) );
					eventVector.addElement( makeEvent( kOverloadSolvedEventId ) );
				}
			break;
			
			default:
			break;
		}
	}
	
	// Process BadBattery / BatteryReplaced Events
	private void processBadBatteryState( StatusRegisterData statusRegisterData, Vector eventVector )
	{
		// Check for a change of the bad battery bit
		switch ( theCachedStatusRegister.isValueChanged( statusRegisterData, 128 ) )
		{
			// Bit turned on
			case 1:
				undoLastEvent( eventVector, makeEvent( kBatteryReplacedEventId ) );
				eventVector.addElement( makeEvent( kReplaceBatteryEventId ) );
			break;

			// Bit turned off
			case 2:
				if ( theCachedStatusRegister.getRegisterData() != null )
				{
					undoLastEvent( eventVector, makeEvent( kReplaceBatteryEventId ) );
					eventVector.addElement( makeEvent( kBatteryReplacedEventId ) );
				}
			break;
			
			default:
			break;
		}
	}
	
	// Process Low Battery / Battery Discharged / Charge In Range Events
	private void processLowBatteryState( StatusRegisterData statusRegisterData, Vector eventVector )
	{
		// Check for a change of the low battery bit
		switch ( theCachedStatusRegister.isValueChanged( statusRegisterData, 64 ) )
		{
			// Bit turned on
			case 1:
			{
			// Do not generate Low Battery event if UPS is Calibrating
			if ( ( statusRegisterData.isBitSet( 1 ) == false ) )
			{
				// Determine If in a Discharged State
				if ( statusRegisterData.isBitSet( 16 ) )
				{
					// Undo Last Event
					undoLastEvent( eventVector, theLastLowBatteryEvent );
					
					// Create New Event
					Event batteryEvent = makeEvent( kBatteryDischargedEventId );
					eventVector.addElement( batteryEvent );
					theLastLowBatteryEvent = batteryEvent;
				}
				else
				{
					// Undo Last Event
					undoLastEvent( eventVector, theLastLowBatteryEvent );
					
					// Create New Event
					Event batteryEvent = makeEvent( kLowBatteryEventId );
					eventVector.addElement( batteryEvent );
					theLastLowBatteryEvent = batteryEvent;
				}
			}
			}
			break;
			
			// Bit turned off
			case 2:
			{
			if ( ( statusRegisterData.isBitSet( 1 ) == false ) &&
				 ( theCachedStatusRegister.getRegisterData() != null ) )
			{
				// Undo Last Event
				undoLastEvent( eventVector, theLastLowBatteryEvent );
				
				// Create New Event
				Event batteryEvent = makeEvent( kBatteryChargeInRangeEventId );
				eventVector.addElement( batteryEvent );
				theLastLowBatteryEvent = batteryEvent;
				
				}
			}
			break;
			
			default:
			break;
		}
	}
	
	// Returns the state based on the cached values
	private Object getStateValue( ObjectId oid )
	{
		// Returns Boolean for online, on battery, overload and bad battery, and Integer 1 to 3 for
		// low battery. It returns null when no register has been received or the oid is not
		// handled here.
		Object retValue = null;
		
		// Handle Not Initialized
		if( theCachedStatusRegister.getRegisterData() == null )
		{
			return null;
		}
		
		// Get Value
		if( kLowBatteryId.equals( oid ) )
		{
			retValue = getLowBatteryCondition( theCachedStatusRegister, theCachedMode );
		}
		else if(  kOnBatteryId.equals( oid ) )
		{
			// Uses the cached mode and not the register bits, so calibrating with mode 1 still
			// reads as online.
			if( theCachedMode == 2 )
			{
				retValue = Boolean.TRUE;
			}
			else
			{
				retValue = Boolean.FALSE;		
			}
		}
		else if( kOnLineId.equals( oid ) )
		{
			if( theCachedMode == 1 )
			{
				retValue = Boolean.TRUE;
			}
			else
			{
				retValue = Boolean.FALSE;
			}
		}
		else
		{
			int statusBit = 0;
			
			if( kOverloadId.equals( oid ) )
			{
				statusBit = 32;
			}
			else if( kBadBatteryId.equals( oid ) )
			{
				statusBit = 128;
			}
			
			// A statusBit of 0 means the oid is not handled here, for example the high efficiency
			// oid, so the method returns null.
			if( statusBit != 0 )
			{
				retValue = new Boolean( theCachedStatusRegister.isBitSet( statusBit ) );
			}
		}
		
		return retValue;
	}
	
	// Returns the state vector based on the cached values
	private Vector getStateVector()
	{
		// Handle Not Initialized
		if( theCachedStatusRegister.getRegisterData() == null )
		{
			return null;
		}
		
		Vector stateVector = new Vector();
		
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
	
	// Get Low Battery Condition
	private Integer getLowBatteryCondition( StatusRegisterData statusRegisterData, int upsMode )
	{
		Integer retData = DeviceState.kBatteryChargeInRange;
		
		// Determine status
		if ( statusRegisterData.isBitSet( 64 ) )
		{
			//  Low Battery State determination
			if( upsMode == 1 )
			{
				retData = kBatteryDischarged;
			}
			else
			{
				retData = kLowBattery;
			}
		}
		
		return retData;
	}
	
	// Checks whether the accessory reports the line failure as fake
	private boolean isSignalFake() 
	{
		boolean isFake = false;
		
		// Poll the input line fail cause up to 4 times
		GetResult getResult;
		
		// Polls up to 4 times with 1 s sleeps and stops early on a match. Exceptions are
		// swallowed, including those from the sleep, so a failing source reads as not fake.
		for ( int attempt = 0; attempt < 4; attempt++ )
		{
			// Query the input line fail cause
			try 
			{
				ObjectId dataAttrib = InputLineFailCause.kOid;
				getResult = thePowerSource.getNonCached( dataAttrib );
				
				// Handle Valid Data
				if ( ( getResult != null ) && ( getResult.hasError() == false ) )
				{
					// A non-String value throws ClassCastException; the catch absorbs it, and that
					// attempt skips its sleep.
					String data = ( String )( getResult.getValue() );
					
					if ( ( data != null ) && ( data.equals( kLowBatteryFromAccessory ) ) )
					{
						isFake = true;
						break;
					}
				}
				
				Thread.sleep( 1000 );
			}
			catch ( Exception ex ) 
			{
				// SOMETHING FAILED...just continue
			} 
		}

		return isFake;
	}

}
