/*
 * Tracks whether a runtime calibration test is in progress and turns AgentHsm state transitions
 * into calibration started, completed and canceled events. The constructor registers the object as
 * a state-change listener and replays the HSM's current state through stateTransitionNotify. That
 * method sends entry into the pending-test state to transitionFromNoCalibration, and sends exit
 * from it, or a power fail during a test, to transitionFromInProgress. Those two methods share
 * theCachedValue (test in progress), theSetResultFlag (an ending result still owed) and
 * theLastEvent, and write the test status and start date into the battery system data model. The
 * events they return are handed to the power source, and getData serves the cached flag to
 * readers.
 */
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationCanceled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationComplete;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationStarted;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CalibrationStatus;
import com.meldevo.m11.ds.powersource.state.RuntimeCalibrating;

import java.util.Date;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * calibration state data object.
 */
public class CalibrationState extends BaseStateDataObject implements IReadableDataObject,
                                                                     IStateDataObject,
                                                                     IAgentHsmStateTransitionListener {

    /**
     * Field initializers run before this body, so theCachedValue is already false and
     * theBatterySystem already looked up when the replayed transitions below run. When the HSM is
     * missing, no object ids are added and no initial state is replayed.
     */
    public CalibrationState( IPowerSourceDataSource aPowerSource) {
        thePowerSource = aPowerSource;        
        setDataObjectName( kDataObjectName);
        theAgenthsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();
        
        if (theAgenthsm != null)
        {
            // The isIn checks below then seed the cache from the state the HSM is already in. A
            // power fail leaves the flag false, because that signal only acts while a test is
            // marked in progress. An ongoing calibration runs the start path, which emits a
            // started event and arms an ending result.
            theAgenthsm.registerStateChangeListener( this);
            addSupportedOid( kObjectId);
            addSupportedOid( kCalibrationId);

            /**
             * initialize the cached value based on the current state of the agent hsm
             */
            if (theAgenthsm.isIn("UPS_POWER_FAIL_STATE"))
            {
                // if the ups is power failed, we are not doing calibration
                stateTransitionNotify( StateTransitionSignal.XXX_TO_POWERFAIL);
            }
            else if (theAgenthsm.isIn("UPS_CALIBRATING_STATE"))
            {
                // if the ups is currently calibrating, make sure we are in a state that
                // will not immediately look like the test is done.
                stateTransitionNotify( StateTransitionSignal.XXX_TO_RUN_TIME_CALIBRATION_TEST_PENDING);
            }
        }
        else
        {
            theLogger.error( "unable to register with the Agent HSM as state change listener! ");           
        }
    }
       

    /**
     * Property 0 returns the in-progress flag, 1 reports availability, 3 returns a formatter bound
     * to this object, and any other id yields an error result rather than an exception. The flag
     * starts false and is only ever set to TRUE or FALSE, so property 0 returns it instead of
     * throwing NotInitializedException and property 1 reports available.
     */
    public GetResult getData( ObjectId aOid, int aPropertyId  ) throws InvalidObjectIdException, NotInitializedException {


        if (!supportsOid( aOid )) {

            if (theLogger.isDebugEnabled())
                theLogger.debug("CalibrationState invalid oid exception");

            throw new InvalidObjectIdException();
        }

        GetResult result = new GetResult();
        
        if (theLogger.isDebugEnabled())
            theLogger.debug("getData("+aOid+", "+aPropertyId+")");

        switch (aPropertyId) {

        case 0: // value
            if (theCachedValue == null) {
                throw new NotInitializedException();
            }
            else {
                result.setValue(theCachedValue);                
            }
            break;

        case 1: // availability
            result.setValue( (theCachedValue == null) ? kNotAvailable : kAvailable);                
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
     * Always returns null, because the calibration flag only changes through AgentHsm transitions
     * and never through data-change notifications.
     */
    public Vector dataChangeNotify( ObjectId aOid, Object aValue) {
        Vector retVector = null;
        // not used
        return retVector;
    }
       


    /**
     * Starts tracking a test. It marks the test in progress, arms theSetResultFlag so at most one
     * completed or canceled event follows, stamps the start date and writes status 1
     * (kCalibrationUnknown) to the battery system. Both data model writes swallow any exception,
     * including one from a null theBatterySystem, so the started event is still returned. The
     * previous event goes to undoLastEvent before the new one is appended and remembered.
     */
    private Vector<Event> transitionFromNoCalibration() {
        Vector<Event> retVector = new Vector<Event>();

        //set the has ending result flag.  We will eventually get a calibration completed or cancelled
        theSetResultFlag = true;

        //set the calibration test in progress flag.
        theCachedValue = Boolean.TRUE;

        // computer the date/time when the test has started and set the last calib date 
        try {
            theBatterySystem.setLastRunTimeCalibrationDate( new Date());
        } catch (Exception e) {
        }

        // set the status in the power source
        try {
        theBatterySystem.setRunTimeCalibrationTestStatusInPS( kCalibrationUnknown);
        } catch (Exception e) {
        }

        // undo the last event logged in the vector if it exists
        undoLastEvent( retVector, theLastEvent);

        // log the calibration started event        
        Event event = makeEvent( kCalibrationStartedEvent);
        retVector.addElement( event);
        theLastEvent = event;
        
        return retVector;

    }
        
    /**
     * @return Vector containing either a completed or canceled event     
     */
    private Vector<Event> transitionFromInProgress() {
        Vector<Event> retVector = new Vector<Event>();
        int aStatusValue;
        
        // Bit 0x4 marks a passed test. It is tested before the failure bits, so a value such as
        // 0x14 (0x4 plus 0x10) counts as completed, not canceled.
        int completeStatusMask=0x4;
        
        // The data model may not have been registered when the field initializer ran, so it is
        // looked up again. If it is still absent, an empty vector is returned, no event is raised
        // and the in-progress flag keeps its value.
        if (theBatterySystem == null)
        {
            theBatterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
            
            if (theBatterySystem == null)
            {
                theLogger.info( "Could not retrieve the batterySystem");
                return retVector;
            }
        }
        
        aStatusValue = theBatterySystem.getRunTimeCalibrationStatusBFValue();
        
        if ( theLogger.isDebugEnabled())
            theLogger.debug( "status from calib in progress aStatusValue: " + aStatusValue + " theCachedValue " + theCachedValue);
        
        if ((aStatusValue & completeStatusMask) == completeStatusMask)
        {
            /**
             * we are in a passed state
             */
            
            if ( theLogger.isDebugEnabled())
                theLogger.debug( "passed calib");
            
            // theSetResultFlag is true only between a start and its first ending result. A later
            // pass through here, for example a power fail after completion, clears the in-progress
            // flag without writing status 2 or emitting a second completed event.
            if (theSetResultFlag){
                
                // set the status in the power source
                try {
                    theBatterySystem.setRunTimeCalibrationTestStatusInPS( kCalibrationCompleted);
                } catch (Exception e) {
                }

                // undo the last event in the vector if it exists
                undoLastEvent( retVector, theLastEvent);
                
                // create the calibration completed event
                Event event = makeEvent( kCalibrationCompletedEvent);
                retVector.addElement( event);
                theLastEvent = event;

                // clear this flag so that we only save an ending result per each started.
                theSetResultFlag = false;
            }
            // Cleared whether or not an event was emitted, so a later power fail signal no longer
            // triggers an evaluation.
            theCachedValue = Boolean.FALSE;
            
            if ( theLogger.isDebugEnabled())
                theLogger.debug( "cleared test in progress indicator theCachedValue: " + theCachedValue);
        }
        else if (isFailedState(aStatusValue))
        {
            /**
             * we are in a failed state
             */
            
            if ( theLogger.isDebugEnabled())
                theLogger.debug( "failed calib");
            
            // Mirrors the passed branch, but writes status 3 (kCalibrationCancelled) and emits a
            // canceled event instead.
            if (theSetResultFlag){
                
                // set the status in the power source
                try {
                    theBatterySystem.setRunTimeCalibrationTestStatusInPS( kCalibrationCancelled);
                } catch (Exception e) {
                }

                // undo the last event in the vector if it exists
                undoLastEvent( retVector, theLastEvent);
                
                // create the calibration canceled event
                Event event = makeEvent( kCalibrationCancelledEvent);
                retVector.addElement( event);
                theLastEvent = event;
                
                // clear this flag so that we only save an ending result per each started.
                theSetResultFlag = false;
            }
            theCachedValue = Boolean.FALSE;
            
            if ( theLogger.isDebugEnabled())
                theLogger.debug( "cleared test in progress indicator theCachedValue: " + theCachedValue);
        }
        else
        {
            // Neither the passed bit nor any failure bit is set, e.g. 0x0 or 0x1. The test is
            // treated as still running: the flag stays true, the result flag stays armed and no
            // event is returned.
            if ( theLogger.isDebugEnabled())
                theLogger.debug( "Unknown state " + aStatusValue);
        }
            
        return retVector;
    }
    
    /**
     * Returns true when any of bits 0x8, 0x10, 0x20, 0x200, 0x400 or 0x800 is set. For example,
     * 0x208 counts as failed, while 0x4 or 0x100 alone does not. The int status widens to long on
     * the call.
     */
    private boolean isFailedState(long aStatusValue) {
        boolean isFailedState = false;
        
        long failedStatusMask = 0x00000008;
        if ((aStatusValue & failedStatusMask) == failedStatusMask
                || aStatusValue == failedStatusMask) {
            isFailedState = true;
        }

        failedStatusMask = 0x00000010;
        if ((aStatusValue & failedStatusMask) == failedStatusMask) {
            isFailedState = true;
        }

        failedStatusMask = 0x00000020;
        if ((aStatusValue & failedStatusMask) == failedStatusMask) {
            isFailedState = true;
        }

        failedStatusMask = 0x00000200;
        if ((aStatusValue & failedStatusMask) == failedStatusMask) {
            isFailedState = true;
        }

        failedStatusMask = 0x00000400;
        if ((aStatusValue & failedStatusMask) == failedStatusMask) {
            isFailedState = true;
        }

        failedStatusMask = 0x00000800;
        if ((aStatusValue & failedStatusMask) == failedStatusMask) {
            isFailedState = true;
        }

        System.out.println("Is failed state? " + aStatusValue + " - "
                + isFailedState);
        return isFailedState;
    }
    
    /**
     * handle state transition issued by AgentHsm.
     * 
     * We will only handle Calibration and power fail transitions. All others will be ignored.
     * 
     */
    public void stateTransitionNotify( StateTransitionSignal aSignal)
    {
        Vector<Event> retVector = new Vector<Event>();
        
        if ( theLogger.isDebugEnabled())
            theLogger.debug( String.format( "stateTransitionNotify(%s) - called", aSignal));
        
        // A test leaving the pending state is judged from the status bits, and entering it starts
        // a test. A power fail only forces an evaluation while a test is marked in progress. Every
        // other signal leaves the vector empty.
        switch(aSignal){
        /* UPS State -> */
        case RUN_TIME_CALIBRATION_TEST_PENDING_TO_XXX:
            retVector = transitionFromInProgress();
            break;
            
        /* XXX -> UPS State */
        case XXX_TO_RUN_TIME_CALIBRATION_TEST_PENDING:
            retVector = transitionFromNoCalibration();
            break;
            
        case XXX_TO_POWERFAIL:
            if(theCachedValue){
                theLogger.warn("cancel RTC");
                retVector = transitionFromInProgress();
            }
            break;
            
        default:
            
            if ( theLogger.isDebugEnabled())
                theLogger.debug( String.format( "stateTransitionNotify() - transition: %s is NOT Handled", aSignal));
            
            break;
        }
        
        
        // Only a non-empty vector is passed on, so transitions that change nothing add no events
        // to the power source.
        if (!retVector.isEmpty()){
            thePowerSource.addEvent( retVector);
        }
        
    }
        
    private static final Logger theLogger = LogManager.getLogger(CalibrationState.class);
    private IPowerSourceDataSource thePowerSource;
    private Boolean theCachedValue = Boolean.valueOf( false);
    /**
     * True from a test start until its first completed or canceled result. It keeps one test from
     * producing two ending events.
     */
    private boolean theSetResultFlag = false;
    /**
     * The most recent started, completed or canceled event, handed to undoLastEvent before each
     * new event is appended.
     */
    private Event theLastEvent;
    /**
     * Package-private and looked up once at construction; transitionFromInProgress retries the
     * lookup when it is null.
     */
    IBatterySystem theBatterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
    
    /**
     * Status codes written to the battery system: 1 when a test starts, 2 when it completes, 3
     * when it is canceled.
     */
    private static final int kCalibrationCompleted = 2;
    private static final int kCalibrationCancelled = 3;
    private static final int kCalibrationUnknown = 1;
    
    private static final ObjectId kCalibrationStartedEvent = CalibrationStarted.kOid;
    private static final ObjectId kCalibrationCompletedEvent = CalibrationComplete.kOid;
    private static final ObjectId kCalibrationCancelledEvent = CalibrationCanceled.kOid;
    private static final ObjectId kCalibrationId = RuntimeCalibrating.kOid;
    
    
    private static final String kDataObjectName = "CalibrationState";

    private static final ObjectId kObjectId = CalibrationStatus.kOid;
    private IAgentHsm theAgenthsm = null;

}
