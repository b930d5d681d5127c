/*
 * Tracks whether communication with the UPS is established and emits communication events when
 * AgentHsm reports a change. stateTransitionNotify sends the established signals to
 * transitionToNoFault and the lost signal to transitionToFault. Both compare against
 * theCachedValue (1 established, 2 not, null before any transition), so a repeated signal raises
 * no new event, and both pass the previous event to undoLastEvent. dataChangeNotify keeps an
 * on-battery flag from status register updates, and that flag decides which lost event is raised.
 * getData reads the live HSM state for the value but the cached state for availability.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.device.DetectDevice;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommState extends BaseStateDataObject implements IReadableDataObject,
                                                               IStateDataObject,
                                                               IAgentHsmStateTransitionListener 
{

    /**
     * The object ids are added even when the HSM is missing. The cache then stays null, so getData
     * reports the value as not available.
     */
    public CommState( IPowerSourceDataSource aPowerSourceDataSource) {
        thePowerSourceDataSource = aPowerSourceDataSource;
        
        theAgenthsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();
        if (theAgenthsm != null)
        {
            theAgenthsm.registerStateChangeListener( this);
        }
        else
        {
            theLogger.error( "unable to register with the Agent HSM as state change listener! ");           
        }
        
        
        setDataObjectName( kDataObjectName);
        addSupportedOid( kObjectId);
        addSupportedOid( kSerialObjectId);
    }
        
    public GetResult getData( ObjectId aOid, int aPropertyId  ) throws InvalidObjectIdException, NotInitializedException
    {
        if (!supportsOid( aOid ))
        {
            if (M11Debug.Development) M11Debug.log("CommunicationStatus invalid oid exception");
            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();

        switch (aPropertyId)
        {
        // The value comes from the HSM's current state, not from the cache. If the HSM is missing
        // or in neither communication state, the result is returned with no value set.
        case 0: // value
            if (theAgenthsm != null)
            {
                if (theAgenthsm.isIn("COMM_EST_STATE"))
                {
                    result.setValue( kCommEstablished);
                }
                else if (theAgenthsm.isIn("COMM_LOST_STATE"))
                {
                   result.setValue( kCommNotEstablished);
                }
            }
            break;

        // Availability follows the cache instead, which stays null until the first handled
        // transition.
        case 1: // availability
            result.setValue( (theCachedValue == null) ? kNotAvailable : kAvailable) ;                
            break;

        case 3: // printable value
            result.setValue( new TranslatingFormatter(this));
            break;


        default:
            result.setError();
            break;
        }

        return result;
    }
    

    
    /**
     * Only status register updates that carry an Integer are used, to remember whether the UPS is
     * on battery for the next lost-communication event. Null values and other ids are ignored, and
     * the method returns null in every case.
     */
    public Vector dataChangeNotify( ObjectId aOid, Object aValue)
    {
        Vector retVector = null;

        if (aValue == null) 
            return retVector;

        if (kStatusRegisterId.equals(aOid) && aValue instanceof Integer )
        {
            // UPS mode 2 means running on battery
            theCachedOnBatteryStatus = (new StatusRegisterData((Integer)aValue).getUpsMode() == 2);
        }

        return retVector;
    }


    /**
     * Emits a communication established event only on the first transition or after the cache
     * recorded a loss. A repeated established signal returns an empty vector and leaves
     * theLastEvent unchanged.
     */
    private Vector transitionToNoFault()
    {
        Vector retVector = new Vector();

        if (theCachedValue == null || theCachedValue.intValue() == kCommNotEstablished) 
        {
            Event event = makeEvent( kNormalEventId);

            undoLastEvent( retVector, theLastEvent);
            
            retVector.addElement( event);

            theLastEvent = event;
            theCachedValue = kCommEstablished;
            
            theLogger.warn( "- CommEstablished");
        }
        return retVector;
    }

    /**
     * Emits an event only on the first transition or after communication was established. The
     * event depends on the prior state: with no earlier transition it is
     * CommunicationNotEstablished, on battery it is CommunicationLostWhileOnBattery, and otherwise
     * it is CommunicationLost. For example, a lost signal right after start-up raises the
     * not-established event even while on battery.
     */
    private Vector transitionToFault()
    {
        Vector retVector = new Vector();

        if (theCachedValue == null || theCachedValue.intValue() == kCommEstablished) 
        {
            
            Event event = null;
            if (theCachedValue == null) {
                // initial condition
                event = makeEvent( kFaultInitEventId);
            }
            else if (theCachedOnBatteryStatus)
            {
                event = makeEvent( kFaultBattEventId);
            }
            else
            {
                 event = makeEvent( kFaultEventId);
            }

            undoLastEvent( retVector, theLastEvent);
            
            retVector.addElement( event);
            theLastEvent = event;
            theCachedValue = kCommNotEstablished;
            theLogger.warn( "- CommNotEstablished " + event.toString());
        }

        return retVector;
    }

    /**
     * handle state transition issued by AgentHsm.
     * 
     * We will only handle communication established and lost transitions. All others will be ignored.
     * 
     */
    public void stateTransitionNotify( StateTransitionSignal aSignal)
    {
        // Stays null for unhandled signals, so nothing is passed on. A handled signal passes its
        // vector to the data source even when it is empty.
        Vector retVector = null;

        if ( theLogger.isDebugEnabled())
            theLogger.debug( String.format( "stateTransitionNotify(%s) - called", aSignal));
        
        switch(aSignal){
        case XXX_TO_COMM_EST:
        case INIT_TO_COMM_EST:
            retVector = transitionToNoFault();
            break;
           
        case XXX_TO_NO_COMM:
           retVector = transitionToFault();
            break;

        default:
            
            if ( theLogger.isDebugEnabled())
                theLogger.debug( String.format( "stateTransitionNotify() - transition: %s is NOT Handled", aSignal));
            
            break;
        }
        
        
        if (retVector != null)
        {
            thePowerSourceDataSource.addEvent( retVector);
        }
    }
    
    private static final Logger theLogger = LogManager.getLogger(CommState.class);
    private IPowerSourceDataSource thePowerSourceDataSource;
    /**
     * 1 established, 2 not established, null until the first handled transition.
     */
    private Integer theCachedValue = null;
    private Event theLastEvent = null;
    /**
     * Set from status register mode 2 in dataChangeNotify and read only when choosing which
     * lost-communication event to raise.
     */
    private boolean theCachedOnBatteryStatus = false;
    
    private static final ObjectId kNormalEventId = CommunicationEstablished.kOid;
    private static final ObjectId kFaultEventId = CommunicationLost.kOid;
    private static final ObjectId kFaultBattEventId = CommunicationLostWhileOnBattery.kOid;
    private static final ObjectId kFaultInitEventId = CommunicationNotEstablished.kOid;
    
    private static final ObjectId kDeviceDetectId = DetectDevice.kOid;
    private static final ObjectId kStatusRegisterId = StatusRegister.kOid;
    
    private static final int kDeviceResponding = 1;
    private static final int kDeviceNotResponding = 2;
    
    private static final int kCommEstablished = 1;
    private static final int kCommNotEstablished = 2;
    
    private static final String kDataObjectName = "CommunicationStatus";

    private static final ObjectId kObjectId = CommunicationStatus.kOid;
    private static final ObjectId kSerialObjectId = com.meldevo.m11.ds.powersource.communication.serial.CommunicationStatus.kOid;
    IAgentHsm theAgenthsm = null;

}
