package com.meldevo.m11.components.USBPowerSource.DataObjects.device.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;

/**
 * This object manages the combined firmware revisions of the device.
 * It represents the following Oid's:
 * DecimalFirmwareRevision
 * USBFirmwareRevision
 * FirmwareRevision
 */
public class FirmwareRevision extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{

	/**
	 * Only used to query the device; the cached strings below are what getData serves.
	 */
	private IDeviceTranslator theDeviceTranslator;

	/**
	 * Both caches stay null until the first successful updateData, and getData treats null as not
	 * initialized.
	 */
	private String theCachedDecimalValue;
	private String theCachedUSBValue;

	private static final String kDataObjectName = "FirmwareRevision";

	/**
	 * FirmwareRevision shares the decimal cache, so a change to the decimal value is reported
	 * under both OIDs.
	 */
	private static final ObjectId kDecimalFWRevOid = DecimalFirmwareRevision.kOid;
	private static final ObjectId kUSBFWRevOid = USBFirmwareRevision.kOid;
	private static final ObjectId kFirmwareRevOid = com.meldevo.m11.ds.powersource.identification.FirmwareRevision.kOid;


	/**
	 * Constructs a new object for the specified device translator.
	 */
	public FirmwareRevision( IDeviceTranslator theDeviceTranslator ) 
	{
		// setup the rest of our internals				
		this.theDeviceTranslator = theDeviceTranslator;

		setDataObjectName( kDataObjectName );
		// Marked not dynamic: the revision is read from the device but not expected to change
		// while connected.
		setDynamic( false );

		addSupportedOid( kDecimalFWRevOid );
		addSupportedOid( kUSBFWRevOid );
		addSupportedOid( kFirmwareRevOid );

	}	// constructor



	/**
	 * Gets the data represented by this Data Object.
	 */
	public GetResult getData( ObjectId id, int requestedProperty ) throws InvalidObjectIdException, NotInitializedException
	{
		// check to make sure we support OID
		if ( !supportsOid( id ) )
		{
			DEBUG.Trace( "FirmwareRevision invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		// setup the get result
		GetResult result = new GetResult();

		// check to see what property was requested
		switch ( requestedProperty )
		{

			case 0: // value

				// Any supported OID other than the decimal or combined one is the USB OID, so it
				// reads the USB cache.
				if( !( ( id.equals( kDecimalFWRevOid ) ) || ( id.equals( kFirmwareRevOid ) ) ) )
				{
					if ( theCachedUSBValue == null )
					{
						throw new NotInitializedException();
					}
					result.setValue( theCachedUSBValue );
				}
				else 
				{
					if ( theCachedDecimalValue == null )
					{
						throw new NotInitializedException();
					}
					result.setValue( theCachedDecimalValue );
				}
				break;

			// Accessibility reports whether the matching cache has been filled, without throwing.
			case 1: // accessibility

				if( !( ( id.equals( kDecimalFWRevOid ) ) || ( id.equals( kFirmwareRevOid ) ) ) )
				{
					result.setValue( ( theCachedUSBValue != null ) ? kAvailable : kNotAvailable );
				} 
				else
				{	
					result.setValue( ( theCachedDecimalValue != null ) ? kAvailable : kNotAvailable );
				}
				break;

			case 3: // formatter
				result.setValue ( new SimpleFormatter( this ) );
				break;

			// Property 2 and any other number fall through to an error result rather than an
			// exception.
			default:
				result.setError();
				break;
		} 

		// send the value back to the caller
		return result;

	}	// getData method



	/**
	 * Reads the data from the device.
	 */
	public GetResult getNonCachedData( ObjectId id ) throws  InvalidObjectIdException, CommunicationException, InvalidValueException
	{

		// make sure we support this oid
		if ( !supportsOid( id ) )
		{
			DEBUG.Trace( "FirmwareRevision invalid oid exception" );
			throw new InvalidObjectIdException();
		}

		// setup the get result
		GetResult result = new GetResult();

		// setup a value and ask the device translator for the new value
		Object value = null;
	
		try
		{
			// The OID's string form is the query key, so each of the three OIDs is asked for
			// separately.
			value = theDeviceTranslator.queryDevice( id.toString() );
			// The cast makes a non-string reply from the device fail here with a
			// ClassCastException, which the catch below turns into a CommunicationException.
			DEBUG.Trace( id.toString() + " FW=" + (String)value);
		}
		catch ( Exception e )
		{
			DEBUG.Trace( id.toString() + " FW=" + e.toString());
			if ( e instanceof InvalidValueException )
			{
				throw (InvalidValueException) e;
			}
			else if ( e instanceof InvalidObjectIdException )
			{
				throw (InvalidObjectIdException) e;
			}
			else if ( e instanceof CommunicationException)
			{
				throw (CommunicationException) e;
			}
			else 
			{
				// Any other failure is wrapped, so callers only ever see the three declared
				// exception types.
				throw new CommunicationException( e.toString(), e );
			}
		}

		// setup the return value
		result.setValue( (String) value );

		// return the result
		return result;

	}	// getNonCachedData



	/**
	 * Requests and updates the cache of data managed by this data object.
	 */
	public java.util.Vector updateData() throws InvalidValueException, CommunicationException
	{
		// get the value from the device
		GetResult getResult = null;

		java.util.Vector dataChanges = new java.util.Vector();

		try
		{
				// The decimal revision is read first; if this read throws, the USB read is never
				// attempted and neither cache changes.
				getResult = this.getNonCachedData( kDecimalFWRevOid );

				if ( getResult.hasError() )
				{
					throw new InvalidValueException();
				}
		}
		catch ( InvalidObjectIdException myException )
		{
			throw new InvalidValueException( myException );
		}

		String newState = (String) getResult.getValue();

		try
		{
			getResult = this.getNonCachedData( kUSBFWRevOid );

			if ( getResult.hasError() )
			{
				throw new InvalidValueException();
			}
		}
		catch ( InvalidObjectIdException myException )
		{
			throw new InvalidValueException( myException );
		}

		String newUSBState = (String) getResult.getValue();


		// if the new state is different from the cached state, then update the cache
		if ( theCachedDecimalValue == null || !theCachedDecimalValue.equals( newState ) )
		{
			theCachedDecimalValue = newState;

			dataChanges.addElement( new DataChange( kDecimalFWRevOid, theCachedDecimalValue ) );

			dataChanges.addElement( new DataChange( kFirmwareRevOid, theCachedDecimalValue ) );
		}

		// Reported separately, so a change in only the USB revision adds just one DataChange.
		if ( theCachedUSBValue == null || !theCachedUSBValue.equals( newUSBState ) )
		{
			theCachedUSBValue = newUSBState;

			dataChanges.addElement( new DataChange( kUSBFWRevOid, theCachedUSBValue ) );
		}

		// return the results to the caller
		return dataChanges;

	}

}
