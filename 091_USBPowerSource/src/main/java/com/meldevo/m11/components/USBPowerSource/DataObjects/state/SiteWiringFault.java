/*
 * Keeps a fault/normal flag for site wiring, driven by the abnormal condition register. Each
 * Integer register value sent to dataChangeNotify is wrapped in AbnormalConditionRegisterData and
 * checked with isSiteWiringFault. The current cached flag picks which transition method runs, and
 * a transition happens only when the decoded bit disagrees with that flag. On a transition the
 * previous event goes to undoLastEvent, the new event is appended and recorded, and the flag
 * flips. getData reports that flag.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringNormal;
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegister;
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegisterData;

import java.util.Vector;

public class SiteWiringFault
    extends BaseStateDataObject
    implements IReadableDataObject, IStateDataObject
{   
    private static final ObjectId      kFaultEventId               = com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringFault.kOid;
    private static final ObjectId      kNormalEventId              = SiteWiringNormal.kOid;
    private static final ObjectId      kAbnormalCondId             = AbnormalConditionRegister.kOid;
    private static final String        kDataObjectName             = "SiteWiringFault";
    private static final ObjectId      kSiteWiringFaultId          = com.meldevo.m11.ds.powersource.device.SiteWiringFault.kOid;
    
    private Boolean                  theCachedValue;
    private Event                    theLastEvent;
    private IPowerSourceDataSource   thePowerSourceDataSource;
    
    public SiteWiringFault( IPowerSourceDataSource powerSourceDataSource )
    {
        // Starts as FALSE rather than null, so getData reports the flag as available and normal
        // before any register value arrives.
        theCachedValue              = Boolean.FALSE;
        theLastEvent                = null;
        thePowerSourceDataSource      = powerSourceDataSource;
        
        setDataObjectName( kDataObjectName );
        
        addSupportedOid(kSiteWiringFaultId);
    }

    /**
    *  @param oid - Specifies which data is requested.
    *  @param attributeSelector - Determines what attribute of the data is requested.
    */
    public GetResult getData( ObjectId oid, int attributeSelector ) throws InvalidObjectIdException,
                                                                           NotInitializedException
    {
        if( !supportsOid( oid ) )
        {
            DEBUG.Trace( "SiteWiringFault invalid oid exception" );
            throw new InvalidObjectIdException();
        }

	    GetResult newGetResult = new GetResult();

	    switch (attributeSelector)
	    {
	    	case 0: // value
            {
                if (null != theCachedValue)
                {
                    newGetResult.setValue(theCachedValue);
                }
                else
                {
                    throw new NotInitializedException();
                }

                break;
            }

            case 1: // availability
            {
                newGetResult.setValue( theCachedValue == null ? kNotAvailable
                                                             : kAvailable );
                break;
            }

            default:
                // Any selector other than 0 and 1 gives an error result.
                newGetResult.setError();
        }

        return newGetResult;
    }    

    public Vector dataChangeNotify( ObjectId oid, Object newValue )
    {
        Vector notifyVector = null;
        // Notifications with a null value, a non-Integer value or another OID return null without
        // touching state.
        if((null != newValue) && (kAbnormalCondId.equals(oid)) && (newValue instanceof Integer))
        {
            AbnormalConditionRegisterData newAbCondReg = new AbnormalConditionRegisterData( (Integer)newValue );
            // theCachedValue is only ever assigned Boolean.TRUE or Boolean.FALSE in this class, so
            // unboxing it here never meets null.
            if(theCachedValue) //current state is fault
            {
                notifyVector = transitionFromFault(newAbCondReg);
            }
            else 
            {
                notifyVector = transitionFromNoFault(newAbCondReg);
            }
        }
        return notifyVector;
    }
    
    private Vector transitionFromNoFault(AbnormalConditionRegisterData newAbCondReg ) 
    {
        Vector notifyVector = null;
        // A register showing no fault while already normal returns null, so repeated readings
        // produce no events.
        if(newAbCondReg.isSiteWiringFault())
        {   // only if its going to fault do we do anything.
            notifyVector = new Vector();
            Event faultEvent = makeEvent(kFaultEventId);
            // undoLastEvent receives the vector before the fault event is appended, so anything it
            // adds comes first.
            undoLastEvent(notifyVector, theLastEvent);
            notifyVector.addElement(faultEvent);
            theLastEvent =  faultEvent;
            // The flag flips to TRUE here so that the next register value is routed to
            // transitionFromFault.
            theCachedValue = Boolean.TRUE;
        }
        return notifyVector;
    }
            
    private Vector transitionFromFault(AbnormalConditionRegisterData newAbCondReg)
    {
        Vector notifyVector = null;    
        // While already in fault, a register that still shows the fault returns null and emits
        // nothing.
        if(!newAbCondReg.isSiteWiringFault())
        {   // only if its going to normal do we do anything.
            notifyVector = new Vector();
            Event normalEvent = makeEvent(kNormalEventId);
            undoLastEvent(notifyVector, theLastEvent);
            notifyVector.addElement(normalEvent);
            theLastEvent = normalEvent;
            // The flag goes back to FALSE, so the next value goes through transitionFromNoFault
            // again.
            theCachedValue = Boolean.FALSE;
        }
        return notifyVector;
    }
}
