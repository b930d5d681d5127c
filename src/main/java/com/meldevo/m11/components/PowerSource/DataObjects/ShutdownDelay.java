package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.config.InvalidShutdownDelay;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

/**
 * The ShutdownDelay class is intended to make it easy and safe for the
 * public classes of the Power Source component to access the configuration
 * data for the ShutdownDelay
 */
public class ShutdownDelay extends BaseDataObject implements IDataObject, IUpdatable
{
	// Class instances
	/**
	 *  Device Translator to communicate with the device
	 */
	private IDeviceTranslator theDeviceTranslator = null;

	/**
	 * State Monitor used to notify of events, data change, etc
	 */
	private IStateMonitor theStateMonitor;

	// Class variables
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid;

	/**
	 * The command used to talk to the UPS
	 */
	private static final String kUPSLinkCommand = "p";

	/**
	 * data object name used by the state monitor construct
	 */
	private static final String kDataObjectName = "ShutdownDelay";

	// Cached Values
	/**
	 * cached ShutdownDelay value
	 */
	private String theCachedValue;

	/**
	 * Valid values for the Shutdown Delay
	 */
	private Vector theAvailableValues;
	
	/**
	 * Disallowed values for the Shutdown Delay
	 */
	private Vector theDisallowedValues;
	
	/**
	 * Constructs the data object for the ShutdownDelay
	 * @param aStateMonitor				State Monitor for event generation
	 * @param aDeviceTranslator			Device Translator to communicate with the hardware
	 * @param aValues					Valid values for the system shutdown delay
	 * @param aCustomValues				Whether we allow custom shutdown delay values
	 */
	public ShutdownDelay( IStateMonitor aStateMonitor, IDeviceTranslator aDeviceTranslator, String aValues, char aCustomValues )
	{
		if ( M11Debug.Invocations ) M11Debug.enter( this );

		theDeviceTranslator = aDeviceTranslator;
		theStateMonitor = aStateMonitor;
		// Builds the allowed delay strings for the "p" command from aValues, with custom values
		// allowed by aCustomValues.
		theAvailableValues = EepromSelectDataObject.setAvailableValues( aValues, kUPSLinkCommand.charAt( 0 ), aCustomValues );

		// Zero in any of its 1- to 3-digit spellings is taken out of the allowed list and kept in
		// a separate disallowed list, so a device reading zero is found and replaced in
		// getNonCachedData.
		theAvailableValues.remove( new String( "0" ) );
		theAvailableValues.remove( new String( "00" ) );
		theAvailableValues.remove( new String( "000" ) );
		
		theDisallowedValues = new Vector();
		theDisallowedValues.add( new String( "0" ) );
		theDisallowedValues.add( new String( "00" ) );
		theDisallowedValues.add( new String( "000" ) );
		
		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );

		if ( M11Debug.Invocations ) M11Debug.exit( this );
	}



/**
 * Retrieve one of the ShutdownDelay specific pieces of
 * information. i.e. the value, the availability, formatter, or range.  User supplies an objectId,
 * and and desired selector, and receives:
 *      1) The value of the ShutdownDelay               - if selector is 0
 *      2) The availability of the ShutdownDelay        - if selector is 1
 *      3) The range of the ShutdownDelay               - if selector is 2
 *      4) The formatter of the ShutdownDelay           - if selector is 3
 * @param aObjectId         	ObjectId of the data we're looking for
 * @param aSelector         	Selector indicating which piece of data to return
 * @return GetResult         	The requested value
 * @throws InvalidObjectIdException, NotInitializedException
 */
@Override
public GetResult getData( ObjectId aObjectId, int aSelector )
	throws InvalidObjectIdException, NotInitializedException
{
	if ( M11Debug.Invocations ) M11Debug.enter( this );

	if( aObjectId == null ||  !aObjectId.equals( kObjectId ) )
		throw new InvalidObjectIdException();

      	GetResult theResult = new GetResult();
	switch ( aSelector ) {
		case 0 : // value
			if ( theCachedValue == null )
				{ throw new NotInitializedException(); }
			// A copy is returned so callers cannot hold the cached string itself.
			theResult.setValue( new String( theCachedValue ) );
			break;
		case 1 : // availability
		        theResult.setValue( new Availability( theCachedValue != null ) );
			break;
		case 2 : // range
			// The range is cloned so callers cannot change the list used by validateValue.
			theResult.setValue( theAvailableValues.clone() );
			break;
		case 3 : // formatter
			// Formats the value as a number; the 3 matches the longest zero spelling, "000".
			theResult.setValue( new NumberFormatter( kDataObjectName, 3, 0 ) );
			break;
	        	default:
		        theResult.setError();
			break;
	}

	if ( M11Debug.Invocations ) M11Debug.exit( this );

      	return theResult;

}
// end getData()

/**
 * Get the ShutdownDelay value directly from the device, trying up to 5 times.
 * If the device reports a disallowed value, the first allowed value is written
 * instead and an InvalidShutdownDelay event is thrown.
 * @param aObjectId 	ObjectId of the data we're looking for
 * @return GetResult 	The ShutdownDelay value, or an error
 * @throws CommunicationException, InvalidObjectIdException
 */
@Override
public GetResult getNonCachedData( ObjectId aObjectId )
	throws InvalidObjectIdException, CommunicationException
{
	if ( M11Debug.Invocations ) M11Debug.enter( this );

	if ( aObjectId == null ||  !aObjectId.equals( kObjectId ) )
		throw new InvalidObjectIdException();

	GetResult theResult = new GetResult();
	String theRawResponse = null;
	String theResponse = null;
	boolean theVerificationStatus = false;
	int theRetryCount = 0;

	// Up to 5 reads, 50 ms apart, so a bad read costs at most about 250 ms of sleeping before
	// giving up.
	while( theRetryCount < 5 && theVerificationStatus == false )
	{
	    theRawResponse = EepromSelectDataObject.selectGetNonCached( theDeviceTranslator, kUPSLinkCommand );
		theResponse = cleanResponse( theRawResponse );

		if( validateValue( theResponse ) )
		{
			theVerificationStatus = true;
			break;
		}
		theRetryCount++;

		if( OEMDebug.OEM ) {  OEMDebug.log( theResponse ); }

		try
		{
		   Thread.sleep( 50 );
		}
		catch(Exception exception) {}
	}

	if( !theVerificationStatus ) // verification status is false
	{
		if( OEMDebug.OEM ) { OEMDebug.log( "InvalidShutdownDelay " + theResponse ); }

		// Recovery runs only when the device reports a zero spelling and the allowed list has more
		// than one entry.
		if( isDisallowedValue( theResponse ) && theAvailableValues.size() > 1 )
		{
			Event theEvent;
			SetResult theSetResult = new SetResult();
			// theCachedValue is set to the disallowed reading first so setData sees a difference
			// and really writes the replacement.
			theCachedValue = theResponse;

			// Picks the first allowed entry; zeros were removed in the constructor, so this is
			// normally element 0.
			for ( int i = 0; i < theAvailableValues.size(); i++ )
			{
				String theAttemptValue = theAvailableValues.elementAt( i ).toString();

				if( !isDisallowedValue( theAttemptValue ) )
				{
					theResponse = theAttemptValue;
					break;
				}
			}

			try
			{
				// On success setData also updates the cache and sends a data change before the
				// InvalidShutdownDelay event.
				setData( com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid, theResponse, theSetResult );
			}
			catch( Exception exception )
			{
				theSetResult.setSuccessful(false);
			}
			if( theSetResult.wasSuccessful())
			{
				if( OEMDebug.OEM ) { OEMDebug.log( "event InvalidShutdownDelay new_value:"+ theResponse ); }

				theEvent = new Event( InvalidShutdownDelay.kOid, EventFormatter.getEventFormatter() );
				theStateMonitor.throwEvent(theEvent);
				theResult.setValue( theResponse );
			}
			else
			{
				// If the write fails, theCachedValue keeps the disallowed reading.
				theResult.setError();
			}
		}
		else
		{
			if( OEMDebug.OEM ) { OEMDebug.log( "ShutdownDelay unknown response "+ theResponse ); }

			theResult.setError();
		}
	}
	else	// verification status is true; set the value to the theResponse
	{
		theResult.setValue( theResponse );
	}
	if ( M11Debug.Invocations ) M11Debug.exit( this );

	return theResult;

}
// end getNonCachedData()

/**
 * set data method required for the IDataObject interfaces.  Generally not
 * for use by the public.
 * @param aObjectId			Id to set
 * @param aNewValue			Value to set with
 * @param aResult			Will be filled in with the result of the set command
 * @throws InvalidObjectIdException, InvalidValueException, CommunicationException
 */
@Override
public void setData( ObjectId aObjectId, Object aNewValue, SetResult aResult ) throws InvalidObjectIdException,
																  				  InvalidValueException,
																  				  CommunicationException
{
	if ( M11Debug.Invocations ) M11Debug.enter( this );

	if ( aObjectId == null ||  !aObjectId.equals( kObjectId ) )
		throw new InvalidObjectIdException();

	String theResponse;

	if( aNewValue == null ||
           !( aNewValue instanceof String ))
	{
		throw new InvalidValueException();
	}

	// Writing a value equal to the cache skips both the device command and validation, yet still
	// reports success.
	if( theCachedValue == null
	    || theCachedValue != null && !theCachedValue.equals( aNewValue ))
	{
		if( !validateValue( (String)aNewValue ) )
		{
			throw new InvalidValueException();
		}
		theResponse = EepromSelectDataObject.eepromSelectSet( theDeviceTranslator, aNewValue, kUPSLinkCommand );

		// The device must echo exactly the requested value, or the write counts as a communication
		// failure and the cache stays as it was.
		if( theResponse == null || !theResponse.equals( aNewValue ) )
		{
			throw new CommunicationException();
		}

		theCachedValue = theResponse;

		theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
	}

	aResult.setSuccessful( true );

	if( M11Debug.Invocations ) M11Debug.exit( this );

	return;
}


	/**
	 * The updatable interface which checks and updates the value of the shutdown
	 * delay.
	 */
	@Override
	public void updateData()
		throws InvalidValueException
	{
		if ( M11Debug.Invocations ) M11Debug.enter( this );

		try {
			GetResult theResult = getNonCachedData( kObjectId );
			if( theResult.hasError() )
				{ throw new InvalidValueException(); }

			String theUPSValue = (String)theResult.getValue();

			if( theCachedValue == null ||
			    theCachedValue != null && !theUPSValue.equals( theCachedValue ) )
			{
				theCachedValue = theUPSValue;
				theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
			}
		}
		catch( CommunicationException e )
		{
			if( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment,
							   "ShutdownDelay comm err" );

			// report the device as disconnected
			theStateMonitor.dataChangeNotify( kDetectDeviceId, new Integer( 2 ) );
		}
		catch( InvalidObjectIdException e )
		{
			if( M11Debug.Development ) M11Debug.log( M11Debug.kSeverityDevelopment,
							   "ShutdownDelay invalid object id" );
		}

		if ( M11Debug.Invocations ) M11Debug.exit( this );
	}

	/**
	 * The ShutdownDelay is an dynamic data object
	 */
	@Override
	public boolean isDynamic()
	{
		if ( M11Debug.Invocations ) M11Debug.enter( this );
		if ( M11Debug.Invocations ) M11Debug.exit( this );
		return true;
	}

	/**
	 *  Verifies that the passed in value is in the predetermined range.
	 *  @param aValue	The value to verify
	 */
	private boolean validateValue( String aValue)
	{
		if ( M11Debug.Invocations ) M11Debug.enter( this );

		boolean theVerificationStatus = true;
		// Only exact entries in the allowed list pass, so "5" and "05" are different values.
		if ( aValue == null || theAvailableValues.indexOf( aValue ) == -1 )
		{
			theVerificationStatus = false;
		}
		if ( M11Debug.Invocations ) M11Debug.exit( this );

		return theVerificationStatus;
	}
	
	/**
	 *  Checks whether the passed in value is one of the disallowed values.
	 *  @param aValue	The value to check
	 */
	private boolean isDisallowedValue( String aValue)
	{
		if ( M11Debug.Invocations ) M11Debug.enter( this );

		boolean theVerificationStatus = false;
		
		if ( aValue != null && theDisallowedValues.indexOf( aValue ) != -1 )
		{
			theVerificationStatus = true;
		}
		
		if ( M11Debug.Invocations ) M11Debug.exit( this );
		return theVerificationStatus;
	}

}
