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
import com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe1;
import com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe1;

import java.util.Vector;

/**
 * Tracks whether probe 1 humidity is outside its hi or low threshold and raises out-of-range or
 * in-range events on each transition.
 */
public class HumidityProbe1State extends BaseStateDataObject
	implements IReadableDataObject, IStateDataObject
{
	private IPowerSourceDataSource theDataSource;
	private static final ObjectId kHiThresholdId =
		HiHumidityThresholdProbe1.kOid;
	private static final ObjectId kLowThresholdId =
		LowHumidityThresholdProbe1.kOid;
	private static final ObjectId kHumidityId =
		HumidityProbe1.kOid;
	private static final ObjectId kFaultEventId =
		HumidityOutOfRangeProbe1.kOid;
	private static final ObjectId kNormalEventId =
		HumidityInRangeProbe1.kOid;
	private static final ObjectId kObjectId =
		HumidityViolationProbe1.kOid;
	private static final String kDataObjectName =
		"HumidityProbe1";
	private Float theCachedHumidityValue;
	private Integer theCachedHiThreshold;
	private Integer theCachedLowThreshold;
	private boolean isInFault;
	private Event theLastEvent;

	public
	HumidityProbe1State( IPowerSourceDataSource dataSource )
	{
		isInFault = false;
		theLastEvent = null;
		theDataSource = dataSource;
		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	/**
	 * Reads both thresholds fresh from the data source; a failed read or any exception leaves that
	 * threshold null, which isViolation treats as no limit.
	 */
	private void
	initCachedValues()
	{
		// if any of the threshold has error reading,
		// I read its value as null.
		try
		{
			GetResult result = theDataSource.getNonCached( kHiThresholdId );
			if( !result.hasError() )
			{
				// A non-Integer value throws here and is caught below, leaving the threshold null.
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

		// if any of the value has exception,
		// then I read its value as null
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
	 * Get humidity violation status of probe1,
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
				// Property 0 is the fault flag and is only meaningful while a humidity reading is
				// cached.
				case 0:
					if( theCachedHumidityValue == null )
					{
						// humidity probe is not connected,
						// so DS of this object can't be
						// applied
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
				// A payload of the wrong type throws ClassCastException out of this method, since
				// none of these casts is guarded.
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
		// The same reading twice does nothing; a first reading always counts as a change.
		if( theCachedHumidityValue == null ||
			!theCachedHumidityValue.equals( newData ))
		{
			someChanged = true;
			// Always true here, since dataChangeNotify drops null data, so the disconnect branch
			// is not reached through that path.
			if( newData != null )
			{
				// probe1 is connected
				
				if( theCachedHumidityValue == null )
				{
					// probe1 is just connected
					// I need to get threshold first

					// note: initCachedValues() should be
					// called before update humidity value
					// because both hi/low threshold should
					// be initialized first,
					// and read as null if error occurs
					initCachedValues();
				}
				theCachedHumidityValue = newData;
			}
			else
			{
				// no reading, probe1 is disconnected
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
	 * if probe1 humidity has violated the new threshold. Any
	 * new violation event will be added to return vector.
	 * @param newData changed hi threshold
	 * @param rval return vector for new events.
	 */
	private void
	processHiThresholdChange( Integer newData, Vector rval )
	{
		// Threshold changes are taken even when no reading is cached; the check then raises no
		// event because isViolation is false without a reading.
		if( theCachedHiThreshold == null ||
		    !theCachedHiThreshold.equals( newData ) )
		{
			theCachedHiThreshold = new Integer( newData.intValue() );
			checkViolations( rval );
		}
	}

	/**
	 * Process change event for low threshold value, checking
	 * if probe1 has violated the new threshold value. Any new
	 * violation will be added to rval vector.
	 */
	private void
	processLowThresholdChange( Integer newData, Vector rval )
	{
		if( theCachedLowThreshold == null || !theCachedLowThreshold.equals( newData ) )
		{
			theCachedLowThreshold = new Integer( newData.intValue() );
			checkViolations( rval );
		}
	}

	/**
	 * Compare threshold value against humidity reading value,
	 * called by either hi/low threshold ds changed or humidity
	 * value changed, because this DS applies more than
	 * one sensor reading.
	 * @param rval return vector
	 */
	private void
	checkViolations( Vector rval )
	{
		Event temp = null;

		// When the reading goes away while in fault, the fault event is undone without raising an
		// in-range event.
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
			// The comparisons are strict, so a reading equal to a threshold is in range; e.g.
			// reading 60.0 with hi 60 is not a violation, 60.5 is.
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
