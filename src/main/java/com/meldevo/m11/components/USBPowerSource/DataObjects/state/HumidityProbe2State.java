package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe2;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe2;
import com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;

import java.util.Vector;

/**
 * Same behaviour as probe 1 but bound to the probe 2 humidity, threshold and event ids.
 */
public class HumidityProbe2State extends BaseStateDataObject
	implements IReadableDataObject, IStateDataObject
{
	private IPowerSourceDataSource theDataSource;
	private static final ObjectId kHiThresholdId =
		HiHumidityThresholdProbe2.kOid;
	private static final ObjectId kLowThresholdId =
		LowHumidityThresholdProbe2.kOid;
	private static final ObjectId kHumidityId =
		HumidityProbe2.kOid;
	private static final ObjectId kFaultEventId =
		HumidityOutOfRangeProbe2.kOid;
	private static final ObjectId kNormalEventId =
		HumidityInRangeProbe2.kOid;
	private static final ObjectId kObjectId =
		HumidityViolationProbe2.kOid;
	private static final String kDataObjectName =
		"HumidityProbe2";
	private Float theCachedHumidityValue;
	private Integer theCachedHiThreshold;
	private Integer theCachedLowThreshold;
	private boolean isInFault;
	private Event theLastEvent;

	public
	HumidityProbe2State( IPowerSourceDataSource dataSource )
	{
		isInFault = false;
		theLastEvent = null;
		theDataSource = dataSource;
		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	/**
	 * A failed or erroring threshold read leaves that threshold null, and a null threshold is
	 * ignored by isViolation.
	 */
	private void
	initCachedValues()
	{
		// if any of value has error reading,
		// I read its value as null.
		try
		{
			GetResult result = theDataSource.getNonCached( kHiThresholdId );
			if( !result.hasError() )
			{
				Integer hi = (Integer)result.getValue();
				theCachedHiThreshold = new Integer( hi.intValue() );
			}
			else
			{
				theCachedHiThreshold = null;
			}
		}
		catch( Exception e )
		{
			theCachedHiThreshold = null;
		}

		try
		{
			GetResult result = theDataSource.getNonCached( kLowThresholdId );
			if( !result.hasError() )
			{
				Integer low = (Integer)result.getValue();
				theCachedLowThreshold = new Integer( low.intValue() );
			}
			else
			{
				theCachedLowThreshold = null;
			}
		}
		catch( Exception e )
		{
			theCachedLowThreshold = null;
		}
	}

	/**
	 * Get humidity violation status of probe2,
	 * if no humidity value has been received
	 * yet, NotInitializedException
	 * will be thrown.
	 */
	public GetResult
	getData( ObjectId oid, int property )
		throws InvalidObjectIdException, NotInitializedException
	{
		// Only the violation oid is readable; a null oid also gets InvalidObjectIdException.
		if( oid != null && oid.equals( kObjectId ) )
		{
			GetResult rval = new GetResult();
			switch( property )
			{
				case 0:
					if( theCachedHumidityValue == null )
					{
						// humidity probe is not connected
						throw new NotInitializedException();
					}
					else
					{
						rval.setValue( new Boolean( isInFault ) );
					}
					break;
				case 1:
					rval.setValue( new Availability( theCachedHumidityValue != null ) );
					break;
				// Property 2 is not handled and falls to the default error.
				case 3:
					rval.setValue( new TranslatingFormatter( this ) );
					break;
				default:
					rval.setError();
					break;
			}
			return rval;
		}
		else
		{
			throw new InvalidObjectIdException();
		}
	}

	public Vector
	dataChangeNotify( ObjectId oid, Object newData )
	{
		Vector rval = new Vector();
		if( oid != null && newData != null )
		{
			if( oid.equals( kHiThresholdId ) )
			{
				// Unguarded casts, so a payload of the wrong type throws out of this method.
				processHiThresholdChange( (Integer)newData, rval );
			}
			else if( oid.equals(kLowThresholdId ))
			{
				processLowThresholdChange( (Integer)newData, rval );
			}
			else if( oid.equals( kHumidityId ) )
			{
				processHumidityChange( (Float)newData, rval );
			}
		}
		return rval;
	}

	private void
	processHumidityChange( Float newData, Vector rval )
	{
		boolean someChanged = false;
		// A first reading always counts as a change; a repeated identical reading raises nothing.
		if( theCachedHumidityValue == null ||
			!theCachedHumidityValue.equals( newData ))
		{
			someChanged = true;
			if( newData != null )
			{
				// probe2 is connected
				
				if( theCachedHumidityValue == null )
				{
					// probe2 is just connected
					// I need to get threshold first
					initCachedValues();
				}
				theCachedHumidityValue = newData;
			}
			else
			{
				// probe2 is disconnected
				theCachedHumidityValue = null;
			}
		}

		if( someChanged == true )
		{
			checkViolations( rval );
		}
	}

	/**
	 * Process change event for hi threshold value, checking
	 * if probe2 humidity has violated the new threshold. Any
	 * new violation event will be added to return vector.
	 * @param newData changed hi threshold
	 * @param rval return vector for new events.
	 */
	private void
	processHiThresholdChange( Integer newData, Vector rval )
	{
		if( theCachedHiThreshold == null ||
		    !theCachedHiThreshold.equals( newData ) )
		{
			// The incoming Integer is stored directly rather than copied as in probe 1; equality
			// checks behave the same either way.
			theCachedHiThreshold = newData;
			checkViolations( rval );
		}
	}

	/**
	 * Process change event for low threshold value, checking
	 * if probe2 has violated the new threshold value. Any new
	 * violation will be added to rval vector.
	 */
	private void
	processLowThresholdChange( Integer newData, Vector rval )
	{
		if( theCachedLowThreshold == null || !theCachedLowThreshold.equals( newData ) )
		{
			theCachedLowThreshold = newData;
			checkViolations( rval );
		}
	}

	/**
	 * Raises at most one event per transition, undoing the previous one first so only the latest
	 * state event is outstanding.
	 */
	private void
	checkViolations( Vector rval )
	{
		Event temp = null;

		// Losing the reading while in fault undoes the fault event but raises no in-range event.
		if( isInFault == true && theCachedHumidityValue == null )
		{
			isInFault = false;
			undoLastEvent( rval, theLastEvent );
		}
		else if( isInFault == false && isViolation() == true )
		{
			isInFault = true;
			undoLastEvent( rval, theLastEvent );
			temp = makeEvent( kFaultEventId);
			rval.addElement( temp );
			theLastEvent = temp;
		}
		else if( isInFault == true && isViolation() == false )
		{
			isInFault = false;
			undoLastEvent( rval, theLastEvent );
			temp = makeEvent( kNormalEventId );
			rval.addElement( temp );
			theLastEvent = temp;
		}
	}

	/**
	 * Reading checking policy,
	 * if either low or hi threshold violation occurs,
	 * then humidity is out of range of low/hi threshold setup.
	 * If DS of any of hi/low threshold has error, then that DS
	 * will be ignored.
	 * @return false if reading conforms to current low/hi threshold,
	 * true, if at least one threshold is violated by reading.
	 */
	private boolean
	isViolation()
	{
		boolean rval = false;

		if( theCachedHumidityValue != null )
		{
			// Strict comparisons: a reading exactly at the hi or low threshold counts as in range.
			if( theCachedHiThreshold != null &&
				theCachedHumidityValue.floatValue() > theCachedHiThreshold.floatValue() )
			{
				rval = true;
			}
			else if( theCachedLowThreshold != null &&
				theCachedHumidityValue.floatValue() < theCachedLowThreshold.floatValue() )
			{
				rval = true;
			}
		}

		return rval;
	}
}
