/*
 * Turns fault-condition values pushed through dataChangeNotify into fan failure and fan normal
 * events, firing only when bit 0 of the value changes state, and keeps the last non-null value for
 * getData. Before adding a new event it passes the previously emitted one to undoLastEvent with
 * the same result vector. getData reports the cached bit as a Boolean and throws
 * NotInitializedException before any value has arrived.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.ElectronicsUnitFanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.ElectronicsUnitFanNormal;
import com.meldevo.m11.ds.powersource.device.FaultConditions;

import java.util.Vector;

public class ElectronicsUnitFanStatus extends BaseDataObject implements IDataObject, IStateDataObject
{
	private IPowerSourceDataSource	thePowerSourceDataSource;
	
	private static final ObjectId	kFaultEventId			= ElectronicsUnitFanFailure.kOid;
	private static final ObjectId	kNormalEventId			= ElectronicsUnitFanNormal.kOid;
	private static final ObjectId	kFaultConditionId		= FaultConditions.kOid;
	/**
	 * Bit 0 of the fault-condition value: 5 (binary 101) counts as a fan fault, 4 does not.
	 */
	private static final int		kFanFaultMask			= 1;
	
	private static final String kDataObjectName		= "ElectronicsUnitFanStatus";
	private static final ObjectId kObjectId			= com.meldevo.m11.ds.powersource.device.ElectronicsUnitFanFailure.kOid;
	
	private Integer theCachedValue					= null;
	/**
	 * The event most recently emitted, handed to undoLastEvent before the next one is added.
	 */
	private Event theLastEvent						= null;

	public ElectronicsUnitFanStatus( IPowerSourceDataSource powerSourceDataSource )
	{
		super();
		
		thePowerSourceDataSource = powerSourceDataSource;

		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	public GetResult getData(ObjectId oid, int getType)
			throws InvalidObjectIdException, NotInitializedException
	{
		if( oid != null && oid.equals(kObjectId) )
		{
			GetResult getResult = new GetResult();

			switch (getType)
			{
			case 0:
				if( theCachedValue != null )
				{
					getResult.setValue(new Boolean(isFanFault(theCachedValue)));
				}
				else
				{
					throw new NotInitializedException();
				}
				break;
			case 1:
				getResult.setValue(new Availability(theCachedValue != null));
				break;
			default:
				getResult.setError();
			}

			return getResult;
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}

	/**
	 * Any oid other than the fault-condition id yields an empty vector, as does a value that
	 * changes nothing.
	 */
	public Vector dataChangeNotify(ObjectId oid, Object value)
	{
		Vector					v;
		Event					e;
		Integer 				valued;

		v		= new Vector();
		e		= null;

		if( ( oid != null ) && oid.equals(kFaultConditionId) )
		{
			valued				= (Integer)value;

			if( valued != null )
			{
				if( isFanFault( valued ) )
				{
					// The very first value raises a failure event when it is a fault, but no
					// normal event when it is not.
					if( ( theCachedValue == null ) || !isFanFault( theCachedValue ) )
					{
						undoLastEvent( v, theLastEvent );
						e					= makeEvent(kFaultEventId);
						v.addElement( e );
						theLastEvent		= e;
					}
				}
				else
				{
					// Only a move out of a cached fault raises the normal event.
					if( ( theCachedValue != null ) && isFanFault( theCachedValue ) )
					{
						undoLastEvent( v, theLastEvent );
						e					= makeEvent(kNormalEventId);
						v.addElement( e );
						theLastEvent		= e;
					}
				}
			}
			// A null value leaves the cache unchanged, so a later normal reading still ends a fault.
			if( valued != null )
				theCachedValue			= valued;
		}
		return( v );
	}
	private boolean isFanFault(Integer val)
	{
		return((val.intValue()&kFanFaultMask) == kFanFaultMask);
	}
}
