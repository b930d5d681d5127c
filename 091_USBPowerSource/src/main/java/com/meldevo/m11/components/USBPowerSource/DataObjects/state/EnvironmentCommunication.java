/*
 * Tracks whether environment communication is established or lost, and turns data-change
 * notifications into flex events. dataChangeNotify sends status changes to processComChange, any
 * environment reading change to processComEstablished, and a confirm notification latches
 * theConfirmedFlag. These paths share theCachedValue and theLastEvent, and every new event is
 * preceded by undoing theLastEvent. getData only reads theCachedValue, which stays null until the
 * first status or environment change arrives.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.environment.contacts.ContactPosition1;
import com.meldevo.m11.ds.environment.contacts.ContactPosition2;
import com.meldevo.m11.ds.environment.contacts.ContactPosition3;
import com.meldevo.m11.ds.environment.contacts.ContactPosition4;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;

import java.util.Vector;

public class EnvironmentCommunication extends BaseStateDataObject
	implements IReadableDataObject, IStateDataObject
{
	private IPowerSourceDataSource thePowerSource;
	private Integer theCachedValue;
	private Event theLastEvent;
	/**
	 * Once set by a confirm notification, nothing in this class clears it, so every later
	 * notification yields an empty vector.
	 */
	private boolean theConfirmedFlag;

	/**
	 * Status codes compared against incoming status values; any other value is ignored by
	 * processComChange.
	 */
	private static final int kComEstablished	= 2;
	private static final int kComLost		= 3;

	private static final ObjectId kComLostEventId = EnvironmentCommunicationLost.kOid;
	private static final ObjectId kComEstEventId = EnvironmentCommunicationEstablished.kOid;

	private static final String kDataObjectName
		= "EnvironmentCommunication";

	private static final ObjectId kObjectId =
		EnvironmentCommunicationStatus.kOid;

	private static final ObjectId kEnvFirmwareRev =
		EnvironmentFirmwareRevision.kOid;

	private static final ObjectId kProbe1TempChangedId = TempProbe1.kOid;
	private static final ObjectId kProbe2TempChangedId = TempProbe2.kOid;
	private static final ObjectId kProbe1HumidityChangedId = HumidityProbe1.kOid;
	private static final ObjectId kProbe2HumidityChangedId = HumidityProbe2.kOid;
	private static final ObjectId kContact1ChangedId = ContactPosition1.kOid;
	private static final ObjectId kContact2ChangedId = ContactPosition2.kOid;
	private static final ObjectId kContact3ChangedId = ContactPosition3.kOid;
	private static final ObjectId kContact4ChangedId = ContactPosition4.kOid;

	private static final ObjectId kConfirmId = ConfirmEnvironmentCommLost.kOid;

	public
	EnvironmentCommunication( IPowerSourceDataSource powerSource )
	{
		thePowerSource = powerSource;
		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	/**
	 * Gets the environment communication status.
	 * If no status has been received yet,
	 * NotInitializedException is thrown.
	 */
	public GetResult
	getData( ObjectId oid, int property )
		throws InvalidObjectIdException, NotInitializedException
	{
		// Only kObjectId is registered through addSupportedOid, so every other oid is rejected
		// here.
		if( !supportsOid( oid ) )
		{
			DEBUG.Trace( "EnvironmentCommunication invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch( property )
		{
			case 0:

				if( theCachedValue != null )
				{
					result.setValue( theCachedValue );
				}
				else
				{
					// throw exception that value is not initialized yet
					throw new NotInitializedException();
				}
				break;

			case 1:

				// Uses the same null test as property 0, so it reports not available exactly when
				// property 0 would throw.
				result.setValue( ( null == theCachedValue )
					? kNotAvailable
					: kAvailable );
				break;

			default:

				// Any property other than 0 or 1 returns an error result rather than throwing.
				result.setError();
				break;
		}

		return result;
	}

	/**
	 * A change of the communication status is processed directly.
	 *
	 * <p>A change of the firmware revision, a temperature or humidity
	 * probe, or a contact means environment communication is
	 * established, and the existing communication-lost event will be
	 * undone.
	 *
	 * <p>Once the communication loss has been confirmed, all further
	 * change events are ignored.
	 */
	public Vector
	dataChangeNotify( ObjectId oid, Object newData )
	{
		Vector rval = new Vector();

		// A null oid or null data returns an empty vector and leaves all state unchanged.
		if( null != oid && null != newData )
		{
			if( theConfirmedFlag )
			{
				// do not process any change events if confirmed
			}
			else if( oid.equals( kObjectId ) )
			{
				Integer newValue = null;
				// change in environment communication status
				try
				{
					// A non-Integer payload throws here, is swallowed, and leaves newValue null,
					// so such a status change is dropped.
					newValue = (Integer)newData;
				}
				catch( Exception e ){};
				
				if( null != newValue )
				{
					rval.addAll( processComChange( newValue ) );
				}
			}
			else if( oid.equals( kEnvFirmwareRev )
				|| oid.equals( kProbe1TempChangedId )
				|| oid.equals( kProbe2TempChangedId )
				|| oid.equals( kProbe1HumidityChangedId )
				|| oid.equals( kProbe2HumidityChangedId )
				|| oid.equals( kContact1ChangedId )
				|| oid.equals( kContact2ChangedId )
				|| oid.equals( kContact3ChangedId )
				|| oid.equals( kContact4ChangedId ) )
			{
				// any change of environment data means
				// communication is established
				rval.addAll( processComEstablished() );
			}
			else if( oid.equals( kConfirmId ) )
			{
				// if confirm ds has changed, then communication loss
				// has been confirmed and my event has been removed

				theConfirmedFlag = true;
				// Undoes a newly built lost event rather than theLastEvent, and leaves
				// theLastEvent and theCachedValue as they were.
				undoLastEvent( rval,
					new Event( kComLostEventId ) );
			}
		}

		return rval;
	}

	// new com status has been received
	private Vector
	processComChange( Integer newComStatus )
	{
		Vector rval = new Vector();
		Event temp = null;

		// The first status only seeds the cache and emits nothing. Example: cache null, status 2
		// gives cache 2 and no event; then status 3 undoes the last event, emits a lost event and
		// caches 3; a repeated 3 emits nothing.
		if( null != newComStatus && newComStatus.intValue() == kComEstablished )
		{
			if( null == theCachedValue )
			{
				theCachedValue = new Integer( kComEstablished );
			}

			// Undoing before emitting keeps the previous lost event from staying active alongside
			// the new established event.
			if( theCachedValue.intValue() != kComEstablished )
			{
				undoLastEvent( rval, theLastEvent );

				temp = makeEvent( kComEstEventId );

				rval.addElement( temp );

				theLastEvent = temp;

				theCachedValue = new Integer( kComEstablished );
			}
		}

		else if( null != newComStatus && newComStatus.intValue() == kComLost )
		{
			if( null == theCachedValue )
			{
				theCachedValue = new Integer( kComLost );
			}

			if( theCachedValue.intValue() != kComLost )
			{
				// Same pattern as the established branch: the old event is undone first, then the
				// lost event becomes theLastEvent.
				undoLastEvent( rval, theLastEvent );

				temp = makeEvent( kComLostEventId );

				rval.addElement( temp );

				theLastEvent = temp;

				theCachedValue = new Integer( kComLost );
			}
		}

		return rval;
	}

	// new com status has not been received,
	// but other environment data change has been received
	private Vector
	processComEstablished()
	{
		Vector rval = new Vector();
		Event temp = null;

		// Unlike processComChange, a null cache does emit an event here. Example: with no status
		// received, a first temperature change undoes nothing that exists, emits an established
		// event and caches 2; further reading changes emit nothing while the cache stays 2.
		if( null == theCachedValue ||
			theCachedValue.intValue() != kComEstablished )
		{
			undoLastEvent( rval, theLastEvent );

			temp = makeEvent( kComEstEventId );

			rval.addElement( temp );

			theLastEvent = temp;

			theCachedValue = new Integer( kComEstablished );
		}

		return rval;
	}
}
