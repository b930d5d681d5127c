package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * The ShareUpsMode class is intended to access the configuration data object for the share UPS mode.
 * The value is kept in PowerSource's permanent storage.
 */

public class ShareUpsMode extends BaseDataObject implements IDataObject 
{
	private IStateMonitor theStateMonitor;
	private IPermanentStorage thePermanentStorage; 
	private ComponentID theComponentId;
	
	// Class constants
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.ShareUpsMode.kOid;
	private final static String kConfigurationKey = "ShareUpsMode";
	private final static String kDataObjectName = "ShareUpsMode";
	private final static String kDefaultValue = "No"; 
	private final static String kShareUpsModeEnabled = "Yes";
	
	// Cached value
	private String theCachedValue;
	
	
	/**
	 * Constructs a ShareUpsMode Dataobject
	 * @param aConfiguration		PowerSource's configuration object  
	 * @param aStateMonitor			PowerSource's State Monitor for generating events
	 */
	public ShareUpsMode( IConfiguration aConfiguration, IStateMonitor aStateMonitor )
	{
		if ( M11Debug.Invocations )	M11Debug.enter( this );
		
		theStateMonitor = aStateMonitor;
		thePermanentStorage = aConfiguration.getPermanentStorage();
		theComponentId = aConfiguration.getComponentId();
		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );

		if ( M11Debug.Invocations )	M11Debug.exit( this );
	}


	/**
	 * Return the value, availability or formatter of the ShareUpsMode
	 * @param aObjectId				The ObjectId to access
	 * @param aSelector				The selector of the data to return
	 * @return GetResult			The value, availability or formatter of the ShareUpsMode
	 * @throws InvalidObjectIdException
	 */
	@Override
	public GetResult getData( ObjectId aObjectId, int aSelector ) throws InvalidObjectIdException, NotInitializedException
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);

		if( aObjectId == null ||  !aObjectId.equals(kObjectId) )
			throw new InvalidObjectIdException();

		GetResult theResult = new GetResult();

		switch ( aSelector )
		{
			case 0 : // value
				// only read the share UPS setting value one time, store the value for any following query needs
				if ( theCachedValue == null )
				{
					try
					{
						theResult = getNonCachedData( kObjectId );
						// Only a value that passed verifyValue is cached; an error result leaves
						// getValue without a string, so the cast or a later step fails into the
						// catch below.
						theCachedValue = (String) theResult.getValue();
					}
					catch( Exception exception )
					{
						if( M11Debug.Development ) M11Debug.log( "ShareUpsMode Exception" );
						// Any failure to read or verify becomes NotInitializedException, and
						// theCachedValue stays null so the next query tries storage again.
						throw new NotInitializedException( "Value not initialized yet." );
					}
				}
				// After the first successful read every later value query returns the cached
				// string without touching storage; only setData changes it.
				theResult.setValue( theCachedValue );
				break;

			case 1 : // availability
				// Availability is true only once a value has been read or set, so querying
				// availability alone never triggers a storage read.
				theResult.setValue( new Availability( theCachedValue != null ) );
				break;

			case 3 : // formatter
				theResult.setValue( new TranslatingFormatter( kConfigurationKey ) );
				break;

			default:
				theResult.setError();
				break;
		}

		if ( M11Debug.Invocations ) M11Debug.exit( this );
		return theResult;
	}

	
	/**
	 * Return the value of the share UPS setting. Unlike getData() this always reads the value.
	 * @param aObjectId				The ObjectId to access
	 * @return GetResult			The value of the share UPS setting
	 * @throws InvalidObjectIdException, CommunicationException
	 */
	@Override
	public GetResult getNonCachedData( ObjectId aObjectId) 
		throws InvalidObjectIdException, CommunicationException
	{
		if ( M11Debug.Invocations ) M11Debug.enter( this );
		
		if ( aObjectId == null ||  !aObjectId.equals( kObjectId ) )
			throw new InvalidObjectIdException();

		String theValue;
		GetResult theResult  = new GetResult();
		
		try 
		{
			// Always goes to storage; a missing entry falls back to "No", so a fresh install reads
			// as "No" rather than an error.
			theValue = (String)thePermanentStorage.readData( theComponentId, kConfigurationKey );
		}
		catch ( StorageEntryException exception )
		{
			// nothing readable in storage, default to kDefaultValue
			theValue = kDefaultValue;
		}

		// A stored string other than "Yes" or "No" comes back as an error result, not as the raw
		// text.
		if( verifyValue( theValue ) )
		{
			theResult.setValue( theValue );
		}
		else
		{
			theResult.setError();
		}

		if ( M11Debug.Invocations ) M11Debug.exit( this );
		return theResult;
	}
	
	
	/**
	 * Store the share UPS setting into permanent storage.
	 * @param aObjectId				The ObjectId of the data object to write
	 * @param aNewValue				The value to write
	 * @param aResult				The result of setting the share UPS value
	 * @throws InvalidObjectIdException, CommunicationException, InvalidValueException
	 */
	@Override
	public void setData( ObjectId aObjectId, Object aNewValue, SetResult aResult ) 
		throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if ( M11Debug.Invocations ) M11Debug.enter( this );
		
		if ( aObjectId != null && aObjectId.equals(kObjectId) )
		{
			// Only "Yes" or "No" is written, with the same check as on the read path.
			if( aNewValue != null && aNewValue instanceof String && verifyValue( aNewValue.toString() ) )
			{
				String theValue = aNewValue.toString(); 
				
				try
				{
					// store in permanent storage
					thePermanentStorage.writeData( theComponentId, kConfigurationKey, theValue );
				}
				catch( StorageEntryException exception )
				{
					if( M11Debug.Development ) M11Debug.log( "ShareUpsMode Storage Entry Exception" );
					aResult.setSuccessful( false );
					// The cache is left unchanged on a write failure, so readers keep seeing the
					// last good value.
					throw new CommunicationException( exception );
				}
				
				// Throw dataChange event if value is different
				if( theCachedValue == null || !theValue.equals( theCachedValue ) )
				
				{
					theCachedValue = theValue;
					theStateMonitor.dataChangeNotify( kObjectId, theCachedValue );
				}

				aResult.setSuccessful( true );
			}
			else
			{
				if( M11Debug.Development ) M11Debug.log( "Verification failed" );
				throw new InvalidValueException();
			}
		}
		else
		{
			throw new InvalidObjectIdException();
		}

		if ( M11Debug.Invocations ) M11Debug.exit( this );
		return;
	}
	
	
	/**
	 *  Verifies that the passed in value is in the predetermined range.
	 *  @param aValue	The value to verify
	 */
	private boolean verifyValue( String aValue)
	{
		if ( M11Debug.Invocations ) M11Debug.enter( this );

		boolean theVerificationStatus = false;
		
		// aValue must not be null; getNonCachedData never passes null because storage failure is
		// mapped to the default.
		if( aValue.equals( kShareUpsModeEnabled ) || aValue.equals( kDefaultValue ) )
		{
			theVerificationStatus = true;
		}
		else
		{
			if( OEMDebug.OEM ) OEMDebug.log( "ShareUpsMode unknown response "+ aValue );
		}

		if ( M11Debug.Invocations ) M11Debug.exit( this );
		return theVerificationStatus;
	}

}
