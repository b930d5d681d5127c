package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SufficientRuntimeAvailable;

import java.util.Vector;

/**
 * Tracks the runtime state of the unit relative to the configured threshold
 * value for runtime.  There are three possible states output from this data
 * object: sufficient, insufficient and low runtime.
 *
 */
public class LowRuntimeState extends BaseDataObject
	implements IDataObject, IStateDataObject
{
	private IPowerSourceDataSource thePowerSourceDataSource;
	private static final ObjectId kLowRuntimeEventId = LowRuntimeRemaining.kOid;
	private static final ObjectId kInsufficientRuntimeEventId =	InsufficientRuntimeAvailable.kOid;
	private static final ObjectId kSufficientRuntimeEventId =
		SufficientRuntimeAvailable.kOid;
	private static final ObjectId kLowRuntimeThresholdId =
		com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold.kOid;
	private static final ObjectId kRuntimeRemainingId =
		com.meldevo.m11.ds.powersource.battery.RuntimeRemaining.kOid;
	private static final ObjectId kStatusRegisterId =
		com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;
	private static final ObjectId kBatteryDisconnectOid =
		com.meldevo.m11.ds.powersource.battery.BatteryDisconnected.kOid;
	/**
	 * This value is compared against the online state that DeviceState derives from the status
	 * register.
	 */
	private static int kOnBattery = 2;
	private static final String kDataObjectName = "LowRuntimeState";
	private static final ObjectId kObjectId =
		com.meldevo.m11.ds.powersource.battery.LowRuntimeState.kOid;

	private static final int kLowRuntime = 2;
	private static final int kInsufficientRuntime = 1;
	private static final int kSufficientRuntime = 0;

	private Integer theCachedRuntime = null;
	private Integer theCachedThreshold = null;
	private Boolean theCachedOnBatteryState = new Boolean( false );
	/**
	 * The state starts as sufficient, so the first test that also gives sufficient produces no
	 * event.
	 */
	private Integer theCachedLowRuntimeState = new Integer( kSufficientRuntime );
	private Event theLastEvent = null;

	/**
	 * This constructor is used to create data objects for
	 * data objects which have both a getData and dataChangeNotify method.
	 * @param sourceDataSource a IPowerSourceDataSource object from which we can
	 * obtain sibling data objects.
	 */
	public LowRuntimeState( IPowerSourceDataSource sourceDataSource )
	{
		thePowerSourceDataSource = sourceDataSource;

		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	/**
	 * This method is used to return the current low runtime state.
	 * <P>
	 * NotInitializedException will only be thrown after this data object has
	 * been undefined. It will be a transient
	 * error until this data object starts getting updated again by its
	 * component.
	 */
	public GetResult getData(ObjectId		id,
							 int 			attribute)
		throws InvalidObjectIdException, NotInitializedException
	{
		if( id == null || !id.equals(kObjectId) )
			throw new InvalidObjectIdException();

		GetResult returnResult = new GetResult();

		switch( attribute )
		{
			case 0:

				if( theCachedLowRuntimeState != null )
				{
					returnResult.setValue( new Integer(
						theCachedLowRuntimeState.intValue() ));
				}
				else
				{
					throw new NotInitializedException();
				}

				break;

			case 1:

				returnResult.setValue(
					new Availability( theCachedLowRuntimeState != null ));

				break;

			case 3:

				returnResult.setValue(
					new TranslatingFormatter( kDataObjectName ));

				break;

			default:

				// Unsupported attribute requested.
				returnResult.setError();
		}

		return returnResult;
	}


	/**
	 * This method is called to indicate that some dependent data object has
	 * changed in value and hence this object may need to notify its clients.
	 * <P>
	 * The state is set based on a threshold test, which can only be done
	 * once a threshold and a runtime are known.  No state is computed while
	 * the battery is disconnected.  When the runtime, the threshold or the
	 * on-battery state changes, the test is repeated and an event is
	 * produced if the resulting state differs from the previous one.
	 *
	 */
	public Vector dataChangeNotify(ObjectId id, Object value)
	{
		Vector events = new Vector();

		if( id != null )
		{
			if( id.equals( kRuntimeRemainingId ))
			{
				// The value is cast to Integer without a check, so the notifying object must
				// supply an Integer for these ids.
				processRuntimeChange( (Integer)value, events );
			}
			else if( id.equals( kLowRuntimeThresholdId ))
			{
				processThresholdChange( (Integer)value, events );
			}
			else if( id.equals( kStatusRegisterId ))
			{
				processStatusChange( (Integer)value, events );
			}
		}

		return events;
	}


	private void processRuntimeChange( Integer newRuntime, Vector events )
	{
		if( theCachedRuntime == null || theCachedRuntime.equals( newRuntime )
				== false )
		{
			theCachedRuntime = newRuntime;
			processChanges( events );
		}

	}

	private void processThresholdChange(Integer newThreshold, Vector events)
	{
		if( theCachedThreshold == null || theCachedThreshold.equals( newThreshold )
				== false )
		{
			theCachedThreshold = newThreshold;
			processChanges( events );
		}
	}

	private void processStatusChange( Integer newState, Vector events)
	{
		// The raw status register value is mapped to an online state first, and only a change into
		// or out of on-battery triggers a new test.
		Integer virtualState = DeviceState.getOnlineState( newState, thePowerSourceDataSource );

		if( virtualState.intValue() == kOnBattery  &&
			( theCachedOnBatteryState == null || theCachedOnBatteryState.booleanValue() == false ))
		{
			theCachedOnBatteryState = new Boolean( true );
			processChanges( events );
		}
		else if( virtualState.intValue() != kOnBattery &&
					theCachedOnBatteryState != null &&
					theCachedOnBatteryState.booleanValue() == true )
		{
			theCachedOnBatteryState = new Boolean( false );
			processChanges( events );
		}
	}

	private void processChanges( Vector events )
	{
		/*	We have to check whether the battery is disconnected and only
		 *	update the state when it is connected.
		 */

		Event theNewEvent;
		Integer newState = null;
		GetResult result;

		// A threshold change may not have arrived yet, so the threshold is read straight from the
		// source; a failure leaves it null and no state is computed.
		if( theCachedThreshold == null )
		{
			// Fetch the threshold if it is not known yet
			try
			{
				result = thePowerSourceDataSource.getNonCached(
							kLowRuntimeThresholdId );
				if( !result.hasError() )
				{
					theCachedThreshold = (Integer) result.getValue();
				}
			}
			catch( Exception e )
			{
			}
		}

		Boolean batDisconnected = false;

		try
		{
			// If this read fails, the battery is treated as connected.
			result = thePowerSourceDataSource.get( kBatteryDisconnectOid );
			if( !result.hasError() )
			{
				batDisconnected = ((Boolean)result.getValue()).booleanValue();
			}
		}
		catch( Exception ee )
		{
		}

		if( theCachedThreshold != null && theCachedOnBatteryState != null
				&& theCachedRuntime != null && batDisconnected == false )
		{
			newState = null;
			theNewEvent = null;

			// The test includes equality; for example, with a threshold of 120 and a runtime of
			// exactly 120, the state is low when on battery and insufficient when not.
			if( theCachedRuntime.intValue() <= theCachedThreshold.intValue() )
			{
				if( theCachedOnBatteryState.booleanValue() == true )
				{
					newState = new Integer( kLowRuntime );
					theNewEvent = makeEvent( kLowRuntimeEventId );
				}
				else
				{
					newState = new Integer( kInsufficientRuntime );
					theNewEvent = makeEvent( kInsufficientRuntimeEventId );
				}
			}
			else
			{
				newState = new Integer( kSufficientRuntime );
				theNewEvent = makeEvent( kSufficientRuntimeEventId );
			}

			// An event is only produced when the state actually changes, which keeps repeated
			// notifications from producing duplicate events.
			if( theCachedLowRuntimeState == null ||
				(theCachedLowRuntimeState.equals( newState ) == false)  )
			{
				theCachedLowRuntimeState = newState;

				// The previous state's event is undone before the new one is added, so only one of
				// the three runtime events is in force at any time.
				undoLastEvent( events, theLastEvent );
				events.addElement( theNewEvent );
				theLastEvent = theNewEvent;
			}
		}
	}

}
