/*
 * Exposes a persisted self-test result string under a single object id, stored in permanent
 * storage under the component id and the "SelfTestResult" key. getData serves the value from
 * theCachedValue. On the first value request it loads the stored string through getNonCachedData,
 * which falls back to "NO" when storage has no entry. setData writes to storage only when the new
 * string differs from the cache, then updates the cache and returns a DataChange. Every public
 * method is synchronized on the instance, so cache and storage updates do not interleave.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestResult;

public class SelfTestResult extends BaseDataObject implements
        IReadableDataObject, IWritableDataObject

/**
 * Class for handling self test result data
 */
{
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
    /**
     * Null until a value read or a write succeeds; status metadata reports unavailable while it is
     * null.
     */
    private String theCachedValue;

    private static final String kDataObjectName = "SelfTestResult";
    private static final ObjectId kObjectId = LastSelfTestResult.kOid;
    private static final String kConfigurationKey = "SelfTestResult";
    private static final String kDefaultValue = "NO";

    public SelfTestResult( IConfiguration aCommonData )
    {
        thePermanentStorage = aCommonData.getPermanentStorage();

        theComponentId = aCommonData.getComponentId();

        setDataObjectName( kDataObjectName );

        addSupportedOid( kObjectId );
    }

    /**
     * get metadata of object
     */
    @Override
    public synchronized GetResult getData( ObjectId anObjectId,
            int aMetadataType ) throws InvalidObjectIdException,
            NotInitializedException
    {
        GetResult result;

        // Each public method rejects any object id other than the one registered in the
        // constructor.
        if ( !supportsOid( anObjectId ) )
        {
            DEBUG.Trace( "SelfTestResult invalid oid exception" );
            throw new InvalidObjectIdException();
        }

        result = new GetResult();
        switch ( aMetadataType )
        {
        case 0: // value
            // Storage is read only while nothing is cached. If the load throws, the cache stays
            // null, this request returns a null value, and the next value request tries storage
            // again.
            if ( null == theCachedValue )
            {
                try
                {
                    result = getNonCachedData( kObjectId );

                    // The storage result replaces the fresh GetResult, so the setValue below
                    // writes the same string back into it.
                    theCachedValue = (String) result.getValue();
                }
                catch (Exception e)
                {
                }
            }

            result.setValue( theCachedValue );
            break;
        case 1: // status
            // Status reflects only whether a value is cached, so before the first value read it
            // reports unavailable even when storage holds an entry.
            result.setValue( ( null == theCachedValue ) ? kNotAvailable
                    : kAvailable );
            break;
        case 3: // formatter
            // Type 3 hands back a formatter bound to this object; type 2 and every other unlisted
            // type take the error branch.
            result.setValue( new TranslatingFormatter( this ) );
            break;
        default:
            result.setError();
            break;
        }

        return result;
    }

    @Override
    public synchronized GetResult getNonCachedData( ObjectId anObjectId )
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException
    {
        GetResult result;
        // Preset to the default so a missing storage entry yields "NO".
        String aResult = kDefaultValue;

        if ( !supportsOid( anObjectId ) )
        {
            DEBUG.Trace( "SelfTestResult invalid oid exception" );
            throw new InvalidObjectIdException();
        }

        result = new GetResult();

        try
        {
            // A non-string entry raises ClassCastException out of this method, which the catch in
            // getData absorbs.
            aResult = (String) thePermanentStorage.readData( theComponentId,
                    kConfigurationKey );
        }
        catch (StorageEntryException sto_e)
        {
            // its ok, go with the default;
        }

        result.setValue( aResult );

        return result;
    }

    @Override
    public synchronized DataChange setData( ObjectId anObjectId,
            Object aNewValue, SetResult result ) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException
    {
        String aParsedValue;
        DataChange aChange;

        if ( !supportsOid( anObjectId ) )
        {
            DEBUG.Trace( "SelfTestResult invalid oid exception" );
            throw new InvalidObjectIdException();
        }

        // The SetResult is required because success or failure is reported through it, and any
        // non-string value is rejected before storage is touched.
        if ( ( null == result ) ||
                ( null == aNewValue ) ||
                !( aNewValue instanceof String ) )
        {
            DEBUG.Trace( "SelfTestResult Verification failed" );
            throw new InvalidValueException();
        }

        aParsedValue = (String) aNewValue;
        aChange = null;

        try
        {
            // Example: with "NO" cached, setting "NO" skips the write and returns null, while
            // setting "YES" writes, caches and returns a change. With nothing cached, the write
            // always happens.
            if ( ( null == theCachedValue ) ||
                    !aParsedValue.equals( theCachedValue ) )
            {
                thePermanentStorage.writeData( theComponentId,
                        kConfigurationKey, aParsedValue );

                theCachedValue = aParsedValue;

                aChange = new DataChange( anObjectId, theCachedValue );
            }

            // Success is reported both when the value was written and when it was already current.
            result.setSuccessful( true );
        }
        catch (StorageEntryException sto_ee)
        {
            // A failed write leaves the cache untouched and returns null with success false.
            DEBUG.Trace( "SelfTestResult Storage Entry Exception" );
            result.setSuccessful( false );
        }

        return aChange;
    }
}
