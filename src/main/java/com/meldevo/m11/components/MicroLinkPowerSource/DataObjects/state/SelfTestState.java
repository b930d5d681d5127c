package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.state;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestInitiated;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestPassed;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.SelfTestStatus;

import java.util.Date;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the SelfTestState.  It follows the Agent HSM self-test transitions
 * and raises the self-test initiated, passed and failed events.
 */

public class SelfTestState extends BaseStateDataObject
        implements IReadableDataObject, IStateDataObject,
                IAgentHsmStateTransitionListener
{
    ///////////////////////////////////////////////////////////////////////////
    // private data members
    ///////////////////////////////////////////////////////////////////////////
    private static final Logger theLogger = LogManager.getLogger(SelfTestState.class);
    private IPowerSourceDataSource thePowerSource;
    /**
     * TRUE means a self-test is in progress; the value is never null here, so selector 0 never
     * throws in practice.
     */
    private Boolean theCachedValue = Boolean.FALSE; // no self-test in progress
    
    /**
     * Set when an initiated event has been raised and not yet resolved; it stops a second
     * completion from raising a result event twice.
     */
    private boolean theSetResultFlag = false;
    private Event theLastInitiatedEvent; // used to undo the initiated event
    
    /**
     * This may be null when the data model is not yet registered; only transitionFromInProgress
     * tries to look it up again.
     */
    IBatterySystem theBatterySystem =
            DataModelRegistry.getDataModel(IBatterySystem.class);

    private static final String kSelfTestPassed = "OK";
    private static final String kSelfTestFailed = "BT";
    private static final String kSelfTestUnknown = "NO";

    private static final ObjectId kSelfTestStartedEvent =
        SelfTestInitiated.kOid;
    private static final ObjectId kSelfTestPassedEvent =
        SelfTestPassed.kOid;
    private static final ObjectId kSelfTestFailedEvent =
        SelfTestFailed.kOid;
    private static final String kDataObjectName =
        SelfTestState.class.getSimpleName();
    private static final ObjectId kObjectId =
        SelfTestStatus.kOid;

    private IAgentHsm theAgenthsm = null;
    
    ///////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * This inline constructor sets the objects's data members.
     * 
     * @param aPowerSource The power source data source.
     */
    
    public SelfTestState(IPowerSourceDataSource aPowerSource)
    {
        this.thePowerSource = aPowerSource;
        setDataObjectName(kDataObjectName);
        
        /* Register with listener */
        this.theAgenthsm =
            PCBE_M11ComponentManager.getInstance().getAgentHsm();
        
        if (this.theAgenthsm != null) {
            theAgenthsm.registerStateChangeListener(this);
            // If a self-test is already running when this object is built, the start transition is
            // replayed so the in-progress state and initiated event still appear.
            if(theAgenthsm.isIn("UPS_SELFTEST_STATE")) {
                stateTransitionNotify(StateTransitionSignal.XXX_TO_SELF_TEST_PENDING);
            }
        }
        else {
            // Without the HSM no transitions arrive, so the state stays at no self-test.
            theLogger.error(
                "unable to register with the Agent HSM as state change listener! ");
        }
        
        // add the supported object id to the list
        addSupportedOid(kObjectId);
        
        return;
        
    }   /* public SelfTestState(IPowerSourceDataSource aPowerSource) */
    
    /**
     * This method returns the data value of an OID.
     * 
     * @param aOid The OID of the data to be returned.
     * @param aSelector The selector of the data to be returned
     *                (0 value, 1 availability, 3 formatter).
     * @return The data value of the OID is returned.
     * @exception InvalidObjectIdException
     *                - raised if the OID is not supported.
     * @exception NotInitializedException - raised if the value is requested
     *                before it has been determined.
     */
    public GetResult
        getData(ObjectId aOid, int aSelector)
                throws InvalidObjectIdException, NotInitializedException
    {
        // retrieve the value if the OID is supported
        if (supportsOid(aOid))
        {
            GetResult result = new GetResult();
            
            switch (aSelector)
            {
                case 0:
                    if (theCachedValue != null)
                    {
                        result.setValue(theCachedValue);
                    }
                    else
                    {
                        throw new NotInitializedException();
                    }
                    break;
                
                case 1:
                    result.setValue(theCachedValue == null ? kNotAvailable : kAvailable);
                    break;
                
                case 3:
                    // create new translating formatter that will ask us to format for it
                    result.setValue(
                            new TranslatingFormatter(this));
                    break;
                    
                default:
                    result.setError();
            }
            
            // return the appropriate selector value
            return(result);
        }
        else
        {
            // oid is invalid, raise an exception
            if( theLogger.isDebugEnabled() )
            {
                theLogger.debug(kDataObjectName + " invalid oid exception");
            }
            
            throw new InvalidObjectIdException();
        }
    }
    
    /**
     * This method is called by the Data Source when a data object's value has
     * changed.
     * 
     * @param aOid
     *                The OID of the value which has changed.
     * @param aValue
     *                The object containing the value which has changed.
     */
    public Vector dataChangeNotify(ObjectId aOid, Object aValue)
    {
        // setup the return value
        Vector result = null;
        // No data change notify support needed.
        return (result);
        
    }   /* dataChangeNotify ( aOid, aValue ) */
    
    /**
     * Generate the self-test initiated event and cache the self-test initiation.
     * 
     */
    private Vector<Event> transitionFromNoSelfTest()
    {
        Vector<Event> result;

        result = new Vector<Event>();

        theSetResultFlag = true;

        theCachedValue = Boolean.TRUE;
        
        /* Record the self-test start in the battery data model */
        try
        {
            // This dereferences theBatterySystem with no null check; a null model ends up in the
            // catch and the status write below is skipped in the same way.
            theBatterySystem.setLastSelfTestDate(new Date());
        }
        catch (Exception e)
        {
        }
        
        try
        {
            theBatterySystem.setReplaceBatteryTestStatusInPS(kSelfTestUnknown);
        }
        catch (Exception e)
        {
        }

        // The initiated event is kept so the result transition can undo it.
        theLastInitiatedEvent = makeEvent(kSelfTestStartedEvent);
        result.addElement(theLastInitiatedEvent);

        return(result);
    }

    /**
     * Wait for the self-test to finish and generate the result event,
     * undoing the initiated event.
     *
     */
    private Vector<Event> transitionFromInProgress()
    {
        Vector<Event> result;
        int oldreplaceBatteryTestStatusBFValue = 0;
        result = new Vector<Event>();

            // The battery model is fetched again when needed; if it is still missing, an empty
            // list is returned, so no event is raised and the cached value stays TRUE.
            if (theBatterySystem == null)
            {
                theBatterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
                if (theBatterySystem == null)
                {
                    theLogger.info("Could not retrieve the batterySystem");
                    return result;
                }
            }

        oldreplaceBatteryTestStatusBFValue = theBatterySystem.getReplaceBatteryTestStatusBFValue();
        // This polls for at most about 50 × 500 ms, or 25 s, on the calling thread while the
        // in-progress bit 0x2 stays set.
        int retryattempts = 1;
        // bit 0x2: test still in progress; poll every 500 ms up to 50 attempts
        while ((oldreplaceBatteryTestStatusBFValue & 2) == 2)
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
            }
            retryattempts++;
            oldreplaceBatteryTestStatusBFValue = theBatterySystem.getReplaceBatteryTestStatusBFValue();
            if (retryattempts > 50)
                break;
        }
        // bit 0x4: test passed
        if((oldreplaceBatteryTestStatusBFValue & 4) == 4) {
            if (theSetResultFlag) {
                    
                    try
                    {
                         theBatterySystem.setReplaceBatteryTestStatusInPS(kSelfTestPassed);
                    }
                    catch (Exception e)
                    {
                    }

                undoLastEvent(result, theLastInitiatedEvent);

                result.addElement(makeEvent(kSelfTestPassedEvent));
                // The extra failed event built with false sits beside the passed event, presumably
                // to clear any earlier failure; its exact meaning depends on the Event
                // constructor.
                result.addElement(new Event(kSelfTestFailedEvent, false));

                    theLastInitiatedEvent = null;
                    theSetResultFlag = false;
                }

                // The in-progress flag is cleared even when theSetResultFlag was false, so a
                // replayed result still ends the test state.
                theCachedValue = Boolean.FALSE;
        }
        else
        if( isFailedState(oldreplaceBatteryTestStatusBFValue) )
        {
            if( theSetResultFlag )
            {
                    
                    try
                    {
                         theBatterySystem.setReplaceBatteryTestStatusInPS(kSelfTestFailed);
                    }
                    catch (Exception e)
                    {
                    }

                undoLastEvent(result, theLastInitiatedEvent);

                result.addElement(makeEvent(kSelfTestFailedEvent));

                theLastInitiatedEvent = null;
                theSetResultFlag = false;
            }
            
            theCachedValue = Boolean.FALSE;
        }
        else
        {
            if( theLogger.isDebugEnabled() )
            {
                theLogger.debug("Unknown state " + oldreplaceBatteryTestStatusBFValue);
            }

            if( theSetResultFlag )
            {
                undoLastEvent(result, theLastInitiatedEvent);

                theLastInitiatedEvent = null;
                theSetResultFlag = false;
            }

            theCachedValue = Boolean.FALSE;
        }
        
        return(result);
    }

    /** 
     * Determines if the self-test status reports a failure.
     * 
     * @param state the replace battery test status bit field.
     * @return boolean True if any of the failure bits is set.
     */
    private boolean isFailedState( long state )
    {
        boolean failFlag = false;
        
            // Any one of bits 0x8, 0x10, 0x20, 0x200, 0x400 or 0x800 counts as failure; a value of
            // 0x10 fails and 0x4 does not.
            if(  ( ( state & 0x8) == 0x8 )  
                    || ( ( state & 0x10) == 0x10 )
                    || ( ( state & 0x20) == 0x20 )
                    || ( ( state & 0x200) == 0x200 )
                    || ((state & 0x400) == 0x400) || ((state & 0x800) == 0x800))
            {
                failFlag = true;
            }
            
            return(failFlag);
        }
        /**
         * This method is called when a state transition is determined to have occurred.<br>
         * This causes the self test state dataobject to manage any data associated with the passed in stateTransitionSignal.
         *
         * @param signal the state transition signal.
         */
        public void stateTransitionNotify(StateTransitionSignal signal)
        {
            Vector transitionEvents = new Vector();
            // debug output
            if( theLogger.isDebugEnabled() )
            {
                theLogger.debug( String.format("stateTransitionNotify(%s) - called", signal));
            }

            // Only entering and leaving the self-test pending state matter; every other signal
            // gives an empty list and no event.
            switch(signal)
            {
                case XXX_TO_SELF_TEST_PENDING:
                    transitionEvents = transitionFromNoSelfTest();
                break;
                case SELF_TEST_PENDING_TO_XXX:
                    transitionEvents = transitionFromInProgress();
                break;
                default:
                    // debug output
                    if( theLogger.isDebugEnabled() )
                    {
                        theLogger.debug( String.format("stateTransitionNotify() - transition: %s is NOT Handled", signal) );
                    }
                break;
            }

            // Events are passed to the power source only when there are some, so empty transitions
            // stay silent.
            if( !transitionEvents.isEmpty() )
            {
                thePowerSource.addEvent(transitionEvents);
            }
    }                                                                   /* stateTransitionNotify() */
    
}   /* class SelfTestState */
