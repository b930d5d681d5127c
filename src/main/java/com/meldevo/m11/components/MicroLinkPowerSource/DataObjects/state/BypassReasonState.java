/*
 * Tracks whether the unit is in bypass and why, driven by state transitions from the agent HSM;
 * data change notifications are ignored. The constructor registers as a transition listener and
 * replays the HSM's current bypass state through stateTransitionNotify, so the cache matches the
 * HSM from the start. Each handled transition updates the cached status and reason codes and
 * raises the matching bypass event, undoing the previous event first. The resulting events are
 * handed to the power source as one batch. getData serves the cached status for the bypass-state
 * OID and the cached reason for the other supported OIDs.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassInternalFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassMaintenance;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassUserInitiated;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.bypass.InternalFaultState;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * contains the BypassReasonState data Object
 */

public class BypassReasonState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject, IAgentHsmStateTransitionListener {
    private static final Logger theLogger = LogManager.getLogger(BypassReasonState.class);

    private static final ObjectId kObjectId = BypassState.kOid;
    private static final ObjectId kBypassReasonObjectId = BypassReason.kOid;
    private static final ObjectId kManualBypassObjectId = PutInBypass.kOid;

    /**
     * Reason codes returned by getData for every supported OID except the bypass-state OID.
     */
    private static final int kReasonNone = 1;
    private static final int kReasonHardware = 2;
    private static final int kReasonSwitched = 3;
    private static final int kReasonSoftware = 4;
    private static final int kReasonFailure = 5;

    /**
     * Status codes returned by getData for the bypass-state OID.
     */
    private static final int kInBypass = 3;
    private static final int kNotInBypass = 2;
    private static final int kUnknownBypass = 1;

    private static final ObjectId kMaintEventId = BypassMaintenance.kOid;
    private static final ObjectId kFaultEventId = BypassInternalFault.kOid;
    private static final ObjectId kUserEventId = BypassUserInitiated.kOid;
    private static final ObjectId kNormalEventId = BypassEnded.kOid;
    /**
     * A generic bypass entry raises the same event as an internal fault.
     */
    private static final ObjectId kUnknownId = BypassInternalFault.kOid;
    private static final ObjectId kFailureEventId = BypassFailure.kOid;

    private static final ObjectId kBypassInternalFaultOid = InternalFaultState.kOid;

    private static final String kDataObjectName = "BypassReasonState";

    private IPowerSourceDataSource thePowerSource;
    /**
     * Together with the status below, starts as no reason and not in bypass until the
     * constructor's replay or a later transition changes it.
     */
    private int theCachedReason = kReasonNone;
    private int theCachedBypassStatus = kNotInBypass;
    /**
     * Taken from the component manager singleton; when it is null, no OIDs are registered and no
     * transitions are ever received.
     */
    private IAgentHsm theAgenthsm = null;

    /* Constructor for state data object */

    public BypassReasonState(IPowerSourceDataSource powerSource) {

        // Assigned first because the replay below may raise events through the power source.
        this.thePowerSource = powerSource;
        theAgenthsm = (PCBE_M11ComponentManager.getInstance()).getAgentHsm();
        if (theAgenthsm != null) {
            theAgenthsm.registerStateChangeListener(this);
            this.setDataObjectName(kDataObjectName);
            this.addSupportedOid(kObjectId);
            this.addSupportedOid(kBypassReasonObjectId);
            this.addSupportedOid(kBypassInternalFaultOid);
            // The checks run in this order and only the first match is replayed, so the specific
            // bypass states are tested before the generic UPS_IN_BYPASS_STATE.
            if (theAgenthsm.isIn("UPS_IN_BYPASS_FAULT_STATE")) {
                this.stateTransitionNotify(StateTransitionSignal.XXX_TO_BYPASS_FAULT);
            } else if (theAgenthsm.isIn("UPS_IN_BYPASS_COMMANDED_STATE")) {
                this.stateTransitionNotify(StateTransitionSignal.XXX_TO_BYPASS_COMMANDED);
            } else if (theAgenthsm.isIn("UPS_IN_BYPASS_MAINT_STATE")) {
                this.stateTransitionNotify(StateTransitionSignal.XXX_TO_BYPASS_MAINTENANCE);
            } else if (theAgenthsm.isIn("UPS_IN_BYPASS_FAILURE_STATE")) {
                this.stateTransitionNotify(StateTransitionSignal.XXX_TO_BYPASS_FAILURE);
            } else if (theAgenthsm.isIn("UPS_IN_BYPASS_STATE")) {
                this.stateTransitionNotify(StateTransitionSignal.XXX_TO_BYPASS);
            }
        } else {
            theLogger.error("unable to register with the Agent HSM as state change listener! ");
        }
    }

    /**
     * @see IReadableDataObject#getData(ObjectId,int)
     */
    @Override
    public GetResult getData(ObjectId oid, int key) throws InvalidObjectIdException, NotInitializedException {

        // When the HSM was unavailable at construction, no OIDs were registered, so every request
        // fails here.
        if (!this.supportsOid(oid)) {
            if (M11Debug.Development) M11Debug.log("BypassReasonState invalid oid exception");

            throw new InvalidObjectIdException();
        }

        GetResult output = new GetResult();

        switch (key) {

            case 0:             // Cached bypass

                // The bypass-state OID gets the status code; the reason and internal-fault OIDs
                // both get the reason code.
                if (oid.equals(kObjectId)) {
                    output.setValue(theCachedBypassStatus);
                } else {
                    output.setValue(theCachedReason);
                }
                break;
            case 1:    // We are always available
                output.setValue(kAvailable);
                break;
            default:         // Error
                output.setError();
                break;
        }

        return(output);
    }

    /* (non-Javadoc)
     * @see
     *     com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject#dataChangeNotify(com.meldevo.m11.arch.ObjectId, java.lang.Object)
     */
    @Override
    public Vector dataChangeNotify(ObjectId oid, Object newValue) {

        // Bypass state comes only from HSM transitions, so an empty Vector, meaning no events, is
        // always returned.
        Vector output = new Vector();

        // Right now these are ignored.

        return(output);
    }

    /*=====================================================================
         ROUTINE: processReasonByStatusRegister
    =======================================================================
    PARAMETERS:
    -------------------------------------------------------------
    output   - Output variable used to return the creation of
               events.
    reason   - The reason for Bypass.
    =====================================================================*/

    private void processReasonByStatusRegister(Vector output, Object reason) {

        // NOT CURRENTLY USED!
    }

    /*=====================================================================
         ROUTINE: processReasonInternalFault
    =======================================================================
    PARAMETERS:
    -------------------------------------------------------------
    output   - Output variable used to return the creation of
               events.
    faultOid - The OID representing the internal fault which
               occurred.
    =====================================================================*/

    private void processReasonInternalFault(Vector output, Object faultOid) {

        // NOT CURRENTLY USED!
    }

    /* (non-Javadoc)
    * @see com.meldevo.interfaces.IAgentHsmStateTransitionListener#stateTransitionNotify(com.meldevo.components.AgentHSM.StateTransitionSignal)
    */
    public void stateTransitionNotify(StateTransitionSignal theSignal) {
        Vector output = new Vector();
        Event event = null;

        // The guard skips building the formatted string when debug logging is off.
        if (theLogger.isDebugEnabled()) {
            theLogger.debug(String.format("stateTransitionNotify(%s) - called", theSignal));
        }

        // Entering a specific bypass state sets the status to in-bypass (3) with a reason; for
        // example, XXX_TO_BYPASS_COMMANDED gives status 3, reason 4 and a user-initiated event.
        switch (theSignal) {
            case XXX_TO_BYPASS_FAULT:
                theCachedBypassStatus = kInBypass;
                theCachedReason = kReasonFailure;
                event = makeEvent(kFaultEventId);
                break;
            case XXX_TO_BYPASS_COMMANDED:
                theCachedBypassStatus = kInBypass;
                theCachedReason = kReasonSoftware;
                event = makeEvent(kUserEventId);
                break;
            case XXX_TO_BYPASS_MAINTENANCE:
                theCachedBypassStatus = kInBypass;
                theCachedReason = kReasonSwitched;
                event = makeEvent(kMaintEventId);
                break;
            case XXX_TO_BYPASS_FAILURE:
                theCachedBypassStatus = kInBypass;
                theCachedReason = kReasonFailure;
                event = makeEvent(kFailureEventId);
                break;
            case XXX_TO_BYPASS:
                theCachedBypassStatus = kUnknownBypass;
                theCachedReason = kUnknownBypass;
                event = makeEvent(kUnknownId);
                break;
            // Leaving the generic or fault bypass states changes neither cache and raises no
            // event.
            case BYPASS_TO_XXX:
            case BYPASS_FAULT_TO_XXX:
                break;
            // Leaving commanded or maintenance bypass resets the status to not-in-bypass (2) and
            // raises the bypass-ended event.
            case BYPASS_COMMANDED_TO_XXX:
                theCachedBypassStatus = kNotInBypass;
                theCachedReason = kUnknownBypass;
                event = makeEvent(kNormalEventId);
                break;
            case BYPASS_MAINTENANCE_TO_XXX:
                theCachedBypassStatus = kNotInBypass;
                theCachedReason = kUnknownBypass;
                event = makeEvent(kNormalEventId);
                break;
            case BYPASS_FAILURE_TO_XXX:
                theCachedBypassStatus = kNotInBypass;
                theCachedReason = kUnknownBypass;
                // Here the ended event becomes theLastEvent but is not added to the output; only
                // what undoLastEvent puts into the output is passed on.
                undoLastEvent(output, theLastEvent);
                theLastEvent = makeEvent(kNormalEventId);
                break;
            default:
                if (theLogger.isDebugEnabled()) {
                    theLogger.debug(String.format("stateTransitionNotify() - transition: %s is NOT Handled", theSignal));
                }
        }
        // Each new event replaces the previous one: undo it first, then add the new event and
        // remember it for the next transition.
        if (null != event) {
            undoLastEvent(output, theLastEvent);
            output.addElement(event);
            theLastEvent = event;
        }

        // Nothing is sent to the power source when a transition produced no events.
        if (!output.isEmpty()) {
            thePowerSource.addEvent(output);
        }
    }
}
