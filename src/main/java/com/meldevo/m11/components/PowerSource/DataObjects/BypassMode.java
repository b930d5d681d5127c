/*
 * Runs the put-into-bypass and return-from-bypass requests against the device. setData locks the
 * device, reads the state register fresh through the data source, sends the single link command
 * only when the state allows the requested move, and then unlocks. Both oids send the same command
 * string; only the reply that counts as success differs. The outcome is reported through the
 * SetResult rather than by throwing, except for an unknown oid, a failed lock or an exception
 * escaping the state read or the send.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;
import com.meldevo.m11.ds.powersource.bypass.ReturnFromBypass;
import com.meldevo.util.OEMDebug.OEMDebug;

public class BypassMode
    extends BaseDataObject
    implements IDataObject
{

    private IDeviceTranslator           theDeviceTranslator     = null;
    private IStateMonitor               theStateMonitor;
    private IPowerSourceDataSource      theDataSource;

    private static final ObjectId       kPutInBypassId          = PutInBypass.kOid;
    private static final ObjectId       kReturnFromBypassId     = ReturnFromBypass.kOid;
    /**
     * The state register is fetched with getNonCached on every set, so the bypass check uses a
     * fresh reading rather than a cached one.
     */
    private static final ObjectId       kStateRegId             = com.meldevo.m11.ds.powersource.state.StateRegister.kOid;

    private static final String         kUPSLinkCommand         = "^";
    private static final String         kDataObjectName         = "BypassMode";

    private static final String         kIntoBypassOk           = "BYP";
    private static final String         kIntoInverterOk         = "INV";

    /**
     * Worked bits: 0x000c covers bits 2 and 3, and 0x002e covers bits 1, 2, 3 and 5, so every bit
     * of the first mask is also in the second.
     */
    private static final int            kSoftBypassMask         = 0x000c;
    private static final int            kAnyBypassMask          = 0x002e;

    /**
     * Constructor
     */
    public BypassMode( IStateMonitor stateMonitor,
                       IDeviceTranslator theDeviceTranslator,
                       IPowerSourceDataSource powerSourceDataSource )
    {
        this.theDeviceTranslator = theDeviceTranslator;
        theStateMonitor = stateMonitor;
        theDataSource = powerSourceDataSource;
        setDataObjectName( kDataObjectName );
        // Both oids are registered here, and setData rejects any other oid with
        // InvalidObjectIdException.
        addSupportedOid( PutInBypass.kOid );
        addSupportedOid( ReturnFromBypass.kOid );

    }

    // ----------------------------------------------------------------------

    /**
     * setData is used when setting to an object Id.
     * 
     * @param oid the object Id to set
     * @param value object to be set.
     * @param setResult Result of Set
     * @throws InvalidObjectIdException Invalid object Id exception
     * @throws CommunicationException UPS communication exception
     * @throws InvalidValueException Invalid object value exception
     */
    public void setData( ObjectId oid, Object value, SetResult setResult )
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        if( oid == null || !( oid.equals( kPutInBypassId ) || oid.equals( kReturnFromBypassId ) ) )
        {
            throw new InvalidObjectIdException();
        }

        String dlData = null;

        try
        {
            // A lock failure is rethrown before the try block, so unlockDevice is not called and
            // setResult is left untouched.
            theDeviceTranslator.lockDevice();
        }
        catch( Exception ex )
        {
            throw new CommunicationException( ex );
        }

        try
        {
            GetResult getState = theDataSource.getNonCached( kStateRegId );
            // If the read returns null or an error, no command is sent and dlData stays null, so
            // the set reports false.
            if( getState != null && !getState.hasError() )
            {
                Integer statusReg = (Integer)getState.getValue();

                // Example: with state 0x0020, put-in sees 0x20 & 0x2e = 0x20, meaning already in
                // bypass, and return sees 0x20 & 0x0c = 0, so neither sends the command and the
                // set reports false.
                if( ( oid.equals( kPutInBypassId ) && !inBypass( statusReg, kAnyBypassMask ) )
                    || oid.equals( kReturnFromBypassId ) && inBypass( statusReg, kSoftBypassMask ) )
                {
                    dlData = ControlDataObject.controlObjectSet( theDeviceTranslator,
                                                                 kUPSLinkCommand );
                    dlData = cleanResponse( dlData );
                }
            }
        }
        finally
        {
            // The finally block runs even when an exception escapes the try, so after a successful
            // lock the device is unlocked and the result is set, to false when no reply was
            // stored, before the exception propagates.
            theDeviceTranslator.unlockDevice();
            setResult.setSuccessful( validateResponse( dlData, oid ) );
        }

    } // setData(ObjectId oid, Object value, SetResult setResult)

    /**
     * inBypass to determine if the UPS is in a Bypass state, i.e. any of the bits in bypassMask
     * are set in the state register.
     */
    private boolean inBypass( Integer statusReg, int bypassMask )
    {
        boolean isInBypass = false;

        int statusRegInt = statusReg.intValue();

        // One matching bit is enough; for example 0x0008 & 0x000c = 0x0008 counts as in bypass.
        if( ( statusRegInt & bypassMask ) != 0 )
        {
            isInBypass = true;
        }

        return isInBypass;
    } // inBypass( Integer statusReg, int bypassMask )

    /**
     * validateResponse is a helper function used to validate the response received from the UPS.
     */
    private boolean validateResponse( String response, ObjectId oid )
    {

        boolean isValid = false;

        // A null response means no command was sent or nothing came back; it yields false without
        // a log entry.
        if( response != null && oid != null )
        {
            if( ( oid.equals( kPutInBypassId ) && response.equals( kIntoBypassOk ) )
                || ( oid.equals( kReturnFromBypassId ) && response.equals( kIntoInverterOk ) ) )
                isValid = true;
            else if( OEMDebug.OEM )
            {
                OEMDebug.log( kDataObjectName + " unknown response " + response );
            }
        }

        return isValid;
    } // validateResponse( String )

} // BypassMode()
