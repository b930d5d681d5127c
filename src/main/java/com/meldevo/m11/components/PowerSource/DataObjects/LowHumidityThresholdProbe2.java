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
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This object holds a humidity threshold kept in permanent storage, with a default of 10 when
 * nothing is stored.
 */
public class LowHumidityThresholdProbe2 extends BaseDataObject implements IDataObject
	
{
	private String theCurrentValue = null;
	private IStateMonitor theStateMonitor;

	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;

	private static final ObjectId kObjectId = com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe2.kOid;
	private static final String kConfigurationKey = "LowHumidityThresholdProbe2";
	private static final String kDataObjectName = "LowHumidityThresholdProbe2";
	private static final int kDefaultValue = 10;

	private Integer theCachedValue;

	/**
	 * This is the constructor for this class, which can be used to construct
	 * the LowHumidityThresholdProbe2 data object.
	 * <P>
	 * @param stateMonitor an IStateMonitor object that can be notified when
	 * results are ready (for use with asynchronous update commands)
	 * @param configuration an IConfiguration object that can be used to obtain
	 * an IPermanentStorage object and the ComponentId
	 * associated with the parent component.
	 *
	 * @see com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration
	 *
	 */
	public LowHumidityThresholdProbe2( IConfiguration configuration,
									 IStateMonitor stateMonitor )
	{
		theStateMonitor = stateMonitor;
		thePermanentStorage = configuration.getPermanentStorage();
		theComponentId = configuration.getComponentId();

		setDataObjectName( kDataObjectName );
		addSupportedOid( kObjectId );
	}

	/**
	 * This method may be called to obtain data for the LowHumidityThresholdProbe2
	 * data object.
	 * The supplied id must match the oid that this data object supports.
	 * If no value is cached yet, it is read from permanent storage.
	 * @see com.meldevo.m11.arch.ObjectId
	 * @see com.meldevo.m11.arch.datasource.IData
	 * @see com.meldevo.m11.arch.datasource.GetResult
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

				// The first read loads the value through getNonCachedData, so the default or the
				// stored value becomes cached from then on.
				if( theCachedValue == null )
				{
					try
					{
						returnResult = getNonCachedData( kObjectId );
						theCachedValue = (Integer) returnResult.getValue();
					}
					catch( Exception comm )
					{
						DEBUG.Trace( "LowHumidityThresholdProbe2 Exception" );
						returnResult.setError();
						return returnResult;
					}
				}

				returnResult.setValue( new Integer( theCachedValue.intValue() ));
				break;

			case 1:

				// This reports false until the first attribute 0 read or set has filled the cache.
				returnResult.setValue(new Availability( theCachedValue != null ));
				break;

			case 3:

				returnResult.setValue(new NumberFormatter( kDataObjectName,
														   2,
										   0 ));
				break;

			default:

				returnResult.setError();
		}

		return returnResult;
	}

	/**
	 * This method may be called to obtain the latest data for the
	 * LowHumidityThresholdProbe2 data object.
	 * The supplied id must match the oid that this data object supports.
	 * The value is read from permanent storage; if no entry is stored
	 * the default threshold is returned.
	 *
	 * @see com.meldevo.m11.arch.ObjectId
	 * @see com.meldevo.m11.arch.datasource.IData
	 * @see com.meldevo.m11.arch.datasource.GetResult
	 *
	 */
	public GetResult getNonCachedData(ObjectId id )
		throws InvalidObjectIdException, CommunicationException
	{

		if( id == null || !id.equals(kObjectId) )
		{
			throw new InvalidObjectIdException();
		}

		GetResult returnResult = new GetResult();
		// The default is used only when reading storage throws a StorageEntryException; whatever
		// else readData returns is passed on as it is.
		Integer theInternalThreshold = new Integer( kDefaultValue );

		try
		{
			theInternalThreshold = (Integer) thePermanentStorage.readData(theComponentId,
												kConfigurationKey);
		}
		catch(StorageEntryException se)
		{
		}

		returnResult.setValue( theInternalThreshold );

		return returnResult;

	}

	/**
	 * This method may be called to set data for the LowHumidityThresholdProbe2
	 * data object.  The supplied id must match the id that this data object
	 * supports.
	 * <P>
	 * The value must be between 0 and 90; it is written to permanent storage
	 * and clients are notified when it changes.
	 * <P>
	 * @see com.meldevo.m11.arch.ObjectId
	 *
	 */
	public void setData(	ObjectId	id,
							Object		value,
							SetResult	setResult)
		throws InvalidObjectIdException, CommunicationException,
			   InvalidValueException
	{

		if( id == null || !id.equals(kObjectId) )
		{
			throw new InvalidObjectIdException();
		}

		// A value that is not an Integer fails the cast here with a ClassCastException rather than
		// an InvalidValueException.
		if( value == null || verifyValue( (Integer)value ) == false )
		{
			throw new InvalidValueException();
		}

		try
		{
			// Storage is written before the cache, so a failed write leaves the cached value and
			// the listeners unchanged.
			thePermanentStorage.writeData(
									  theComponentId,
									  kConfigurationKey,
									  value);
		}
		catch(StorageEntryException se)
		{
			DEBUG.Trace( "LowHumidityThresholdProbe2 Storage Entry Exception" );
			setResult.setSuccessful(false);
			throw new CommunicationException( se );
		}

		if( theCachedValue == null || value.equals( theCachedValue ) == false)
		{
			theCachedValue = (Integer)value;
			theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
		}

		setResult.setSuccessful(true);
	}

	private boolean verifyValue( Integer value )
	{
		boolean flag = true;

		// The valid range is 0 to 90 inclusive; for example 90 is accepted and 91 is rejected.
		if( value.intValue() > 90 || value.intValue() < 0 )
		{
			if( OEMDebug.OEM )
			{
				OEMDebug.log(kDataObjectName + " unknown response " + value);
			}
			flag = false;
		}

		return flag;
	}

}
