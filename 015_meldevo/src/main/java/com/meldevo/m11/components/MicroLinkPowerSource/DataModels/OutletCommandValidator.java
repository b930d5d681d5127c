package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletCommandValidator;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroupCommand;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletStatusBF_bit;
import com.meldevo.m11.debug.M11Debug;

import java.util.ArrayList;

/**
 * This is the class that implements the real functionality of the {@link IOutletCommandValidator} class. This
 * class maintains the logic that will implement the rules decision and verify if the ON/OFF commands are indeed
 * allowed given the outlet(s) states.
 * 
 */
public class OutletCommandValidator implements IOutletCommandValidator
{
    /** local variable to keep handle to the OS Shutdown component */
    private IOSShutdown  theOSShutdown;

    /**
     * dummy constructor.
     */
    public OutletCommandValidator()
    {
    }

    /**
     * Builds the command list for one outlet group. NO_ACTION is always first. A delayed variant
     * is offered only when its countdown is -1 or higher, and always ahead of the immediate
     * variant.
     */
    @Override
    public OutletGroupCommand[] getAllowedOutletCommands( OutletGroup desiredOutlet, int mogStatus, int[] outletStatusArr,
                                                          int turnONTimeOut, int turnOFFTimeOut ) {

        // The OS Shutdown component is looked up lazily and cached. It is looked up again on each
        // call until it is found. While it is still null, the shutdown check in isCancelAllowed is
        // skipped.
        if ( theOSShutdown == null ) {
            theOSShutdown = (IOSShutdown) DataModelRegistry.getDataModel( IOSShutdown.class );
            if ( theOSShutdown == null ) {
                M11Debug.log( M11Debug.kSeverityCritical, "getAllowedOutletCommands() - Cannot retrieve OS Shutdown component" );
                // App will not crash in this case. App behavior will perhaps be the same
                // as if shutdown status was '0'
            }
        }

        ArrayList<OutletGroupCommand> ret = new ArrayList<OutletGroupCommand>();
        ret.add( OutletGroupCommand.NO_ACTION );

        int curOutletState = 0;
        // A null group yields only NO_ACTION.
        if ( desiredOutlet == null ) {
            M11Debug.log( M11Debug.kSeverityCritical, "getAllowedOutletCommands() - null outlet group passed in" );
            return ret.toArray( new OutletGroupCommand[ret.size()] );
        }

        if ( desiredOutlet == OutletGroup.MOG ) {
            curOutletState = mogStatus;
        }
        else {
            // Switched groups are 1-based in getValue(), so a value of 1 reads outletStatusArr[0].
            // An index outside the array leaves the state at 0, which every rule below treats as
            // unknown.
            int outletIndex = desiredOutlet.getValue() - 1;
            if ( ( outletIndex >= 0 ) && ( outletIndex < outletStatusArr.length ) )
                curOutletState = outletStatusArr[outletIndex];
            else if ( M11Debug.Development )
                M11Debug.log( "getAllowedOutletCommands() - No state value passed in for outlet: " + desiredOutlet );
        }

        // While any reboot, shutdown or sleep process bit is set, NO_ACTION and possibly CANCEL
        // are the only results, and ON/OFF are never offered.
        if ( isProcessXXX( curOutletState ) ) {
            // if any of the outlet is in process XXX, only CANCEL can perform the
            // command. Wait until the process change before allowing any commands

            ArrayList<OutletGroupCommand> temp = new ArrayList<OutletGroupCommand>( 2 );
            temp.add( OutletGroupCommand.NO_ACTION );
            if ( isCancelAllowed( curOutletState, desiredOutlet, mogStatus, outletStatusArr ) )
                temp.add( OutletGroupCommand.CANCEL_COMMAND );
            return temp.toArray( new OutletGroupCommand[0] );
        }

        // ON
        if ( isOnAllowed( curOutletState, desiredOutlet, mogStatus ).equals( "true" ) ) {
            if ( turnONTimeOut > -1 )
                ret.add( OutletGroupCommand.ON_DELAY );
            ret.add( OutletGroupCommand.ON_IMMEDIATELY );
        }

        // OFF
        if ( isOffAllowed( curOutletState, desiredOutlet, mogStatus, outletStatusArr, null ) ) {
            if ( turnOFFTimeOut > -1 )
                ret.add( OutletGroupCommand.OFF_DELAY );
            ret.add( OutletGroupCommand.OFF_IMMEDIATELY );
        }

        // SHUTDOWN_OFF
        if ( isOffAllowed( curOutletState, desiredOutlet, mogStatus, outletStatusArr, OutletStatusBF_bit.PROCESS_SHUTDOWN ) ) {
            if ( turnOFFTimeOut > -1 )
                ret.add( OutletGroupCommand.SHUTDOWN_DELAY );
            ret.add( OutletGroupCommand.SHUTDOWN_IMMEDIATELY );
        }

        // REBOOT_OFF
        if ( isOffAllowed( curOutletState, desiredOutlet, mogStatus, outletStatusArr, OutletStatusBF_bit.PROCESS_REBOOT ) ) {
            if ( turnOFFTimeOut > -1 )
                ret.add( OutletGroupCommand.REBOOT_DELAY );
            ret.add( OutletGroupCommand.REBOOT_IMMEDIATELY );
        }

        // CANCEL
        if ( isCancelAllowed( curOutletState, desiredOutlet, mogStatus, outletStatusArr ) ) {
            ret.add( OutletGroupCommand.CANCEL_COMMAND );
        }

        return ret.toArray( new OutletGroupCommand[0] );
    }

    /**
     * Unpacks outlet objects into raw status ints. Element 0 is taken as the MOG only if
     * isMainOutlet() says so. Every other non-null element fills stateArr in order, and null
     * elements are skipped, so the tail of stateArr stays 0.
     */
    @Override
    public OutletGroupCommand[] getAllowedOutletCommands( OutletGroup desiredOutlet, ArrayList<ISwitchedOutletGroup> outletArr ) {

        OutletGroupCommand[] ret = { OutletGroupCommand.NO_ACTION };

        if ( ( outletArr != null ) && ( outletArr.size() > 0 ) ) {
            int mogState = 0;
            int outletCount = 0;
            int[] stateArr = new int[outletArr.size()];
            int turnONTimeout = 0;
            int turnOFFTimeout = 0;

            for ( int i = 0; i < outletArr.size(); i++ ) {
                ISwitchedOutletGroup curOutlet = outletArr.get( i );
                if ( curOutlet != null ) {
                    if ( ( i == 0 ) && curOutlet.isMainOutlet() ) {
                        mogState = curOutlet.getOutletStatus();

                        if ( desiredOutlet == OutletGroup.MOG ) {
                            turnONTimeout = curOutlet.getTurnOnCountdownSetting();
                            turnOFFTimeout = curOutlet.getTurnOffCountdownSetting();
                        }
                    }
                    else {
                        stateArr[outletCount++] = curOutlet.getOutletStatus();
                        if ( desiredOutlet != OutletGroup.MOG ) {
                            // outletCount has already been incremented here. The compare therefore
                            // uses the count of SOGs stored so far against ordinal() - 1, not
                            // getValue().
                            if ( outletCount == ( desiredOutlet.ordinal() - 1 ) ) {
                                turnONTimeout = curOutlet.getTurnOnCountdownSetting();
                                turnOFFTimeout = curOutlet.getTurnOffCountdownSetting();
                            }
                        }
                    }
                }
            }
            // Timeouts stay 0 when no element matches, so the delayed variants are still offered.
            ret = getAllowedOutletCommands( desiredOutlet, mogState, stateArr, turnONTimeout, turnOFFTimeout );
        }
        return ret;
    }

    /**
     * Returns "true" or a reason text. A state of 0 means unknown and is refused before the MOG is
     * checked.
     */
    @Override
    public String isOnAllowed( int curOutletState, OutletGroup desiredOutletState, int mogCurrentStatus ) {
        String ret = "true";

        if ( curOutletState == 0 )
            return "Unknown Outlet Status";

        boolean mogAssert = true;
        // A switched group may turn on only while the MOG is on and not pending off. A MOG status
        // at or below STATE_NOT_SET is not checked.
        if ( ( desiredOutletState != OutletGroup.MOG ) ) {
            if ( mogCurrentStatus > OutletStatusBF_bit.STATE_NOT_SET.getuLBitFieldValue() ) {
                mogAssert = isOn( mogCurrentStatus ) && !isPendingOff( mogCurrentStatus );
            }
        }
        if ( !mogAssert ) {
            // mog is currently OFF. Don't allow any new commands.
            return "MOG is off or Pending Off";
        }

        // ON is refused when the outlet is already on, or when it is off but already pending on.
        if ( isOn( curOutletState ) || ( isOff( curOutletState ) && isPendingOn( curOutletState ) ) ) {
            ret = "Outlet either On or Off while pending on";
        }
        return ret;
    }

    /**
     * isOffAllowed
     * 
     * @param curOutletState
     * @param desiredOutletState
     * @param mogCurrentStatus
     * @param outletStatusArr
     *        if null, SOG status will not be accounted for in the validation
     * @param processBit
     *        the process bit expected to be set in the outlet (null means no process state)
     * @return boolean
     */
    private boolean isOffAllowed( int curOutletState, OutletGroup desiredOutletState, int mogCurrentStatus, int[] outletStatusArr,
                                  OutletStatusBF_bit processBit ) {
        boolean ret = true;
        // check the outlet's current status first
        if ( curOutletState == 0 ) {
            return false;
        }
        else if ( isOff( curOutletState ) || ( isOn( curOutletState ) && isPendingOff( curOutletState ) ) ) {
            return false;
        }

        if ( ( outletStatusArr == null ) || ( desiredOutletState != OutletGroup.MOG ) )
            return true;

        // for the MOG, the SOG states must agree with the requested process
        for ( int i : outletStatusArr ) {
            if ( isOff( i ) ) {
                if ( isProcessSleep( i ) ) {
                    i |= OutletStatusBF_bit.PROCESS_REBOOT.getuLBitFieldValue();
                }
                if ( isPendingOn( i ) && ( !matchProcess( i, processBit ) ) ) {
                    ret = false;
                }
            }
            else if ( isOn( i ) ) {
                // This tests the SOG's own state i, and not curOutletState, the MOG's state.
                if ( !isPendingOff( i ) || !matchProcess( i, processBit ) )
                    ret = false;

            }
        }
        return ret;
    }

    /**
     * Cancel applies only to a pending on or pending off. Load shed is never cancellable. With no
     * SOG array, or a MOG at STATE_NOT_SET, the MOG/SOG cross-check is skipped.
     */
    private boolean isCancelAllowed( int curOutletState, OutletGroup desiredOutletState, int mogCurrentStatus, int[] outletStatusArr ) {
        boolean ret = true;
        int mogAssert = OutletStatusBF_bit.STATE_NOT_SET.getuLBitFieldValue();

        if ( curOutletState == 0 )
            return false;

        if ( !isPendingXXX( curOutletState ) )
            return false;

        // Load shedding cannot be canceled by user.
        if ( isPendingLoadShed( curOutletState ) )
            return false;

        if ( ( outletStatusArr == null ) || ( mogCurrentStatus == mogAssert ) )
            return true;

        if ( desiredOutletState == OutletGroup.MOG ) {
            // MOG cancel is not allowed while the MOG and any SOG are pending on
            ret = !( isPendingOn( mogCurrentStatus ) && any_SOG_PendingOn( outletStatusArr ) );
        }
        else {
            // SOG cancel is not allowed while the MOG and any SOG are pending off
            ret = !( isPendingOff( mogCurrentStatus ) && any_SOG_PendingOff( outletStatusArr ) );
        }

        // now check the shutdown case for the Cancel of a pending Off
        try {
            // A pending off cannot be cancelled while the OS shutdown status is non-zero. If
            // reading that status fails, cancel is also refused.
            if ( isPendingOff( curOutletState ) && ( theOSShutdown != null ) ) {
                if ( theOSShutdown.getShutdownStatus() != 0 )
                    ret = false;
            }
        }
        catch ( Exception ex ) {
            ret = false;
            M11Debug.log( M11Debug.kSeverityCritical, "isCancelAllowed() - could not retrieve OS shutdown status" );
        }

        return ret;
    }

    // helper state methods.
    // resources to retrieve the state's value, the below methods will return a value
    // to indicate if the bit in question is present in the outlet's status
    private boolean isOn( int curOutletState ) {
        return OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.STATE_ON );
    }

    private boolean isOff( int curOutletState ) {
        return OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.STATE_OFF );
    }

    private boolean isPendingOn( int curOutletState ) {
        return OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.PENDING_ON_AC_PRESENCE ) ||
                OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.PENDING_ON_DELAY ) ||
                OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.PENDING_ON_MIN_RUNTIME );
    }

    private boolean isPendingOff( int curOutletState ) {
        return OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.PENDING_OFF_DELAY );
    }

    private boolean isPendingLoadShed( int curOutletState ) {
        return OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.PENDING_LOADSHED );
    }

    private boolean isPendingXXX( int curOutletState ) {
        return isPendingOn( curOutletState ) || isPendingOff( curOutletState );
    }

    private boolean isProcessReboot( int curOutletState ) {
        return OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.PROCESS_REBOOT );
    }

    private boolean isProcessShutdown( int curOutletState ) {
        return OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.PROCESS_SHUTDOWN );
    }

    private boolean isProcessSleep( int curOutletState ) {
        return OutletStatusBF_bit.isStatusbitSet( curOutletState, OutletStatusBF_bit.PROCESS_SLEEP );
    }

    private boolean isProcessXXX( int curOutletState ) {
        return isProcessReboot( curOutletState ) || isProcessShutdown( curOutletState ) || isProcessSleep( curOutletState );
    }

    /**
     * A null or unlisted process never matches.
     */
    private boolean matchProcess( int curOutletState, OutletStatusBF_bit desiredProcess ) {
        boolean ret = false;
        // check whether the outlet is in the desired process
        if ( desiredProcess == null )
            return false;

        switch ( desiredProcess ) {
        case PROCESS_REBOOT:
            ret = isProcessReboot( curOutletState );
            break;
        case PROCESS_SHUTDOWN:
            ret = isProcessShutdown( curOutletState );
            break;
        case PROCESS_SLEEP:
            ret = isProcessSleep( curOutletState );
            break;
        }

        return ret;
    }

    /**
     * Returns false when the array is null or empty.
     */
    private boolean any_SOG_PendingOn( int[] outletStatusArr ) {
        boolean ret = false;

        if ( outletStatusArr != null ) {
            for ( int i : outletStatusArr ) {
                ret |= isPendingOn( i );
            }
        }

        return ret;
    }

    private boolean any_SOG_PendingOff( int[] outletStatusArr ) {
        boolean ret = false;

        if ( outletStatusArr != null ) {
            for ( int i : outletStatusArr ) {
                ret |= isPendingOff( i );
            }
        }

        return ret;
    }
}
