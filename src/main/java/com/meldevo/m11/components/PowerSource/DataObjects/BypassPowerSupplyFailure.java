/*
 * Turns fault-condition register values pushed through dataChangeNotify into a bypass supply
 * failure flag and matching fault or normal events. Each non-null register value is cached, and an
 * event is produced only when the fault bit differs from the cached state. getData answers from
 * the cache alone: availability once any value has arrived, and the fault bit as a Boolean. The
 * last event produced is kept so it can be passed to undoLastEvent before the next one is added.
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BypassPowerSupplyNormal;
import com.meldevo.m11.ds.powersource.device.FaultConditions;

import java.util.Vector;

public class BypassPowerSupplyFailure
    extends BaseDataObject
    implements IDataObject, IStateDataObject
{
    private IPowerSourceDataSource thePowerSourceDataSource;

    private static final ObjectId kFaultEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.device.BypassPowerSupplyFailure.kOid;
    private static final ObjectId kNormalEventId = BypassPowerSupplyNormal.kOid;
    private static final ObjectId kFaultConditionId = FaultConditions.kOid;

    /**
     * Bit 2 of the register; for example 0x06 has it set and 0x03 does not.
     */
    private static final int kSupplyFaultMask = 4;

    private static final String kDataObjectName = "BypassPowerSupplyFailure";
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.BypassPowerSupplyFailure.kOid;
    private Integer theCachedValue = null;
    /**
     * Holds the most recent fault or normal event produced here; null until the first transition.
     */
    private Event theLastEvent = null;

    /**
     * BypassPowerSupplyFailure Constructor
     */
    public BypassPowerSupplyFailure( IPowerSourceDataSource dataSource )
    {
        thePowerSourceDataSource = dataSource;

        setDataObjectName( kDataObjectName );
        addSupportedOid( kObjectId );

    } // BypassPowerSupplyFailure(IPowerSourceDataSource)

    /**
     * getData() is used to obtain access to information directly related to UPS characteristics as
     * defined by the argument passed in.
     */
    public GetResult getData( ObjectId id, int infoDesired )
        throws InvalidObjectIdException, NotInitializedException
    {

        if( id == null || !( id.equals( kObjectId ) ) )
            throw new InvalidObjectIdException();

        GetResult getBack = new GetResult();
        switch( infoDesired )
        {
            // Availability is true once any non-null fault-condition value has been cached,
            // whether or not the fault bit is set.
            case 1: // availability
            {
                Availability avail;
                avail = new Availability( theCachedValue != null );
                getBack.setValue( avail );
                break;
            }
            case 0: // value
            {
                if( theCachedValue == null )
                    throw new NotInitializedException();
                else
                {
                    if( isSupplyFault( theCachedValue ) )
                        getBack.setValue( new Boolean( true ) );
                    else
                        getBack.setValue( new Boolean( false ) );

                }
                break;
            }
            // Only value and availability are answered; any other info type sets an error on the
            // result.
            default:
            {
                getBack.setError(); // sets Error for this attribute
            }
        }

        return getBack;
    } // getData(ObjectId, int)

    /**
     * dataChangeNotify is used to receive an event from the dispatcher and react.
     */
    public Vector dataChangeNotify( ObjectId oid, Object value )
    {
        Vector events = new Vector();

        Event retEvent = null;
        // A null oid or any oid other than the fault-condition register returns an empty vector
        // and leaves the cache unchanged.
        if( oid != null )
        {
            if( oid.equals( kFaultConditionId ) )
            {
                Integer dataValue = (Integer)value;
                if( dataValue != null )
                {
                    // The fault event also fires when nothing was cached yet, so a first reading
                    // with the bit set reports a failure at once.
                    if( isSupplyFault( dataValue )
                        && ( theCachedValue == null || !isSupplyFault( theCachedValue ) ) )
                    {
                        // undoLastEvent receives the same vector and the previous event before the
                        // new event is appended.
                        undoLastEvent( events, theLastEvent );
                        retEvent = makeEvent( kFaultEventId );
                        events.addElement( retEvent );
                        theLastEvent = retEvent;
                    }
                    else if( !isSupplyFault( dataValue ) && theCachedValue != null
                             && isSupplyFault( theCachedValue ) )
                    {
                        // A normal event needs a cached value with the fault bit set, so a first
                        // reading without the bit produces no event, and a repeated state in
                        // either direction produces none.
                        undoLastEvent( events, theLastEvent );
                        retEvent = makeEvent( kNormalEventId );

                        events.addElement( retEvent );
                        theLastEvent = retEvent;
                    }

                }
                // A null value leaves the cache unchanged, so a later normal reading still ends a
                // fault.
                if( dataValue != null )
                    theCachedValue = dataValue;
            } // kFaultCondition.equals(oid)
        } // oid != null
        return events;
    } // dataChangeNotify(ObjectId, Object)

    // ----------------------------------------------------------------------

    /**
     * isSupplyFault to determine if the Bypass Supply has faulted.
     */
    private boolean isSupplyFault( Integer supplyReg )
    {
        boolean faulted = false;

        int supplyRegInt = supplyReg.intValue();

        // The whole mask must match; with this single-bit mask that is the same as a nonzero test,
        // e.g. 0x0C & 4 = 4 is a fault.
        if( ( supplyRegInt & kSupplyFaultMask ) == kSupplyFaultMask )
        {
            faulted = true;
        }

        return faulted;
    } // isSupplyFault( Integer supplyReg )

} // BypassPowerSupplyFailure
