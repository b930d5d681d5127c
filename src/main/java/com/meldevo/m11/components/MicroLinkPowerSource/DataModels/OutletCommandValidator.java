package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletCommandValidator;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownState;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutletCommandValidator implements IOutletCommandValidator
{
	private static final Logger	theLogger	= LogManager.getLogger(OutletCommandValidator.class);

	private IShutdownHandler	theShutdownHandler;
	private IAgentHsm			theAgentHSM;
	private IUPSCapabilities	theUpsCapabilities;

	//--------------------------------------------------------------------------

	public ISwitchedOutletGroup.OutletGroupCommand[] getAllowedOutletCommands(
		ISwitchedOutletGroup.OutletGroup outletGroup, int groupStatus, int[] outletStatuses,
		int turnOnDelay, int turnOffDelay)
	{
		final String METHOD_NAME = "getAllowedOutletCommands() - ";
		boolean ups_on_battery = false;

		initdataModels();

		if(theAgentHSM != null)
		{
			ups_on_battery = theAgentHSM.isIn("UPS_ON_BATTERY_STATE");
			theLogger.debug(METHOD_NAME + "ups_on_battery = " + ups_on_battery);
		}

		boolean is_cold_boot_supported = false;

		if(theUpsCapabilities != null)
		{
			is_cold_boot_supported = theUpsCapabilities.isColdBootSupported();
			theLogger.debug(METHOD_NAME + "is_cold_boot_supported = " + is_cold_boot_supported);
		}

		ArrayList<ISwitchedOutletGroup.OutletGroupCommand> commands =
			new ArrayList<ISwitchedOutletGroup.OutletGroupCommand>();

		// NO_ACTION is always the first entry, so the result is never empty, even for a null
		// outlet group.
		commands.add(ISwitchedOutletGroup.OutletGroupCommand.NO_ACTION);

		if(outletGroup == null)
		{
			theLogger.info(METHOD_NAME + "null outlet group passed in");
			return commands.toArray(new ISwitchedOutletGroup.OutletGroupCommand[commands.size()]);
		}
		
		// Check the status of the chosen outlet
		int checkStatus = 0;
		// The main outlet group is checked against groupStatus; every other group is checked
		// against its own entry in outletStatuses.
		if(outletGroup == ISwitchedOutletGroup.OutletGroup.MOG)
		{
			checkStatus = groupStatus;
		}
		else
		{
			// Individual outlets are numbered from 1, so an outlet group value of 1 reads
			// outletStatuses[0]; out-of-range values leave checkStatus at 0, which later blocks
			// on, off and cancel.
			int checkValue = outletGroup.getValue() - 1;
			if(checkValue >= 0 && checkValue < outletStatuses.length)
			{
				checkStatus = outletStatuses[checkValue];
			}
			else
			{
				if(theLogger.isDebugEnabled())
				{
					theLogger.info(METHOD_NAME
						+ "No state value passed in for outlet: " + outletGroup);
				}
			}
		}

		// While the outlet is engaged in a reboot, shutdown or sleep process, only no-action and
		// possibly cancel are offered, and every on, off, shutdown and reboot command is withheld.
		if(isProcessXXX(checkStatus))
		{
			// "cancel allowed" and "no action allowed" only
			ArrayList<ISwitchedOutletGroup.OutletGroupCommand> earlycommands =
				new ArrayList<ISwitchedOutletGroup.OutletGroupCommand>(2);
			
			earlycommands.add(ISwitchedOutletGroup.OutletGroupCommand.NO_ACTION);
			
			if(isCancelAllowed(checkStatus, outletGroup, groupStatus, outletStatuses))
			{
				earlycommands.add(ISwitchedOutletGroup.OutletGroupCommand.CANCEL_COMMAND);
			}
			
			return earlycommands.toArray(new ISwitchedOutletGroup.OutletGroupCommand[0]);
		}

		String onIsAllowed = isOnAllowed(checkStatus, outletGroup, groupStatus);
		
		// isOnAllowed returns "true" or a reason text, so only that exact string permits the on
		// commands.
		if(onIsAllowed.equals("true"))
		{
			// Do not enable turning outlets on if on battery and cold boot isn't supported
			if((!ups_on_battery) || (is_cold_boot_supported))
			{
				// A delay of -1 or less means no countdown is configured, so only the immediate
				// variant is offered.
				if(turnOnDelay > -1)
				{
					commands.add(ISwitchedOutletGroup.OutletGroupCommand.ON_DELAY);
				}
			
				commands.add(ISwitchedOutletGroup.OutletGroupCommand.ON_IMMEDIATELY);
			}
		}
		
		boolean offIsAllowed =
			isOffAllowed(checkStatus, outletGroup, groupStatus, outletStatuses, null);
		
		if(offIsAllowed)
		{
			if(turnOffDelay > -1)
			{
				commands.add(ISwitchedOutletGroup.OutletGroupCommand.OFF_DELAY);
			}
			// Immediate off, shutdown and reboot are withheld for UPS-link units and also whenever
			// the capabilities model is missing.
			if(theUpsCapabilities != null)
			{
				if(!theUpsCapabilities.isUPSLinkUPS())
				{
					commands.add(ISwitchedOutletGroup.OutletGroupCommand.OFF_IMMEDIATELY);
				}
			}
			else
			{
				theLogger
						.warn("Cannot retrieve the UPS Capabilities data model, NOT adding OFF_IMMEDIATELY");
			}
		}
		
		// The same off check is repeated with a process bit so that outlets already pending on or
		// off for that same process do not block the group command.
		offIsAllowed =
			isOffAllowed(checkStatus, outletGroup, groupStatus, outletStatuses,
				ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_SHUTDOWN);
		
		if(offIsAllowed)
		{
			if(turnOffDelay > -1)
			{
				commands.add(ISwitchedOutletGroup.OutletGroupCommand.SHUTDOWN_DELAY);
			}
			
			if(theUpsCapabilities != null)
			{
				if(!theUpsCapabilities.isUPSLinkUPS())
				{
					commands.add(ISwitchedOutletGroup.OutletGroupCommand.SHUTDOWN_IMMEDIATELY);
				}
			}
			else
			{
				theLogger
						.warn("Cannot retrieve the UPS Capabilities data model, NOT adding SHUTDOWN_IMMEDIATELY");
			}
		}
		
		offIsAllowed =
			isOffAllowed(checkStatus, outletGroup, groupStatus, outletStatuses,
				ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_REBOOT);
		
		if(offIsAllowed)
		{
			// Do not enable rebooting outlets when on battery
			if(!ups_on_battery)
			{
				if(theUpsCapabilities != null)
				{
					if(!theUpsCapabilities.isUPSLinkUPS())
					{
						if(turnOffDelay > -1)
						{
							commands.add(ISwitchedOutletGroup.OutletGroupCommand.REBOOT_DELAY);
						}
						
						commands.add(ISwitchedOutletGroup.OutletGroupCommand.REBOOT_IMMEDIATELY);
					}
				}
				else
				{
					theLogger
							.warn("Cannot retrieve the UPS Capabilities data model, NOT adding REBOOT_IMMEDIATELY");
				}
			}
		}

		if(isCancelAllowed(checkStatus, outletGroup, groupStatus, outletStatuses))
		{
			commands.add(ISwitchedOutletGroup.OutletGroupCommand.CANCEL_COMMAND);
		}

		return commands.toArray(new ISwitchedOutletGroup.OutletGroupCommand[0]);
	}
	
	//--------------------------------------------------------------------------

	public ISwitchedOutletGroup.OutletGroupCommand[] getAllowedOutletCommands(
		ISwitchedOutletGroup.OutletGroup outletGroup, ArrayList<ISwitchedOutletGroup> outlets)
	{
		ISwitchedOutletGroup.OutletGroupCommand[] outletGroupCommand = 
			{ISwitchedOutletGroup.OutletGroupCommand.NO_ACTION};

		Object theOutlets[];
		int theGroupStatus = 0;
		int indexCurrentStatus = 0;
		int[] theOutletStatuses;
		int turnOnDelay = 0;
		int turnOffDelay = 0;

		// A null or empty list yields only NO_ACTION without consulting the status checks.
		if(outlets != null && outlets.size() > 0)
		{
			theOutlets = outlets.toArray();
			// When the first element is the main outlet, the last array slot stays 0, which reads
			// as an unknown status.
			theOutletStatuses = new int[theOutlets.length];

			for(int i = 0; i < outlets.size(); i++)
			{
				ISwitchedOutletGroup theOutlet = (ISwitchedOutletGroup) theOutlets[i];
				if(theOutlet != null)
				{
					// Main Group Status
					if( (i == 0) && (theOutlet.isMainOutlet()) )
					{
						theGroupStatus = theOutlet.getOutletStatus();
						
						if (outletGroup == ISwitchedOutletGroup.OutletGroup.MOG)
						{
							turnOnDelay = theOutlet.getTurnOnCountdownSetting();
							turnOffDelay = theOutlet.getTurnOffCountdownSetting();
						}
					}
					else
					// Individual outlet status
					{
						theOutletStatuses[indexCurrentStatus] = theOutlet.getOutletStatus();
						indexCurrentStatus++;
						
						if(outletGroup != ISwitchedOutletGroup.OutletGroup.MOG)
						{
							// indexCurrentStatus has already been incremented, so this matches the
							// outlet whose 1-based position equals ordinal minus one.
							if (indexCurrentStatus == outletGroup.ordinal()-1)
							{
								turnOnDelay = theOutlet.getTurnOnCountdownSetting();
								turnOffDelay = theOutlet.getTurnOffCountdownSetting();
							}
						}
					}
				}
			}

			outletGroupCommand = getAllowedOutletCommands(outletGroup, theGroupStatus,
				theOutletStatuses, turnOnDelay, turnOffDelay);

		}
		
		return outletGroupCommand;
	}
	
	//--------------------------------------------------------------------------

	public String isOnAllowed(int origStatus, ISwitchedOutletGroup.OutletGroup outletGroup, int groupStatus)
	{
		boolean theGroupStatusOk = true;
		String ok = "true";
		
		// A zero status means unknown, and it blocks turning on.
		if(!(origStatus != 0x00))
		{
			ok = "Unknown Outlet Status";
			return ok;

		}

		if(outletGroup != ISwitchedOutletGroup.OutletGroup.MOG)
		{
			// The main group state is considered only when it is set; a group that is off or
			// pending off prevents turning on a single outlet.
			if(groupStatus > ISwitchedOutletGroup.OutletStatusBF_bit.STATE_NOT_SET.getuLBitFieldValue())
			{
				// Main Outlet Group Status
				if(!isOn(groupStatus) || isPendingOff(groupStatus))
				{
					theGroupStatusOk = false;
				}
			}
		}
		
		if(!theGroupStatusOk)
		{
			ok = "MOG is off or Pending Off";
			return ok;
		}
		
		// An outlet that is already on, or off but pending on, cannot be turned on again.
		if(isOn(origStatus) || (isOff(origStatus) && isPendingOn(origStatus)))
		{
			ok = "Outlet either On or Off while pending on";
			return ok;
		}
		
		return ok;
		
	}

	/**
	 * Private method for determining if the Turn Off operation can be performed
	 * on the outlet.
	 * <p>
	 * There are a number of scenarios based on a singular outlet's current
	 * state, the Main Outlet Group's state (if this request is for an outlet
	 * other than the Main Outlet) and the state of the other outlets in the
	 * outlet group (if this request is for the entire group).
	 * 
	 * @param origStatus
	 *            bitfield representing an outlet's current status
	 * @param outletGroup
	 *            Main Outlet Group, a single outlet, or the entire group of
	 *            outlets
	 * @param groupStatus
	 *            Bitfield represents the Main Outlet Group's current status
	 * @param outletsStatus
	 *            array of ints each representing an outlet's status
	 * @return boolean
	 */
	private boolean isOffAllowed(int origStatus, ISwitchedOutletGroup.OutletGroup outletGroup, int groupStatus,
		int[] outletsStatus, ISwitchedOutletGroup.OutletStatusBF_bit state)
	{
		if(!(origStatus != 0x00))
		{
			return false;

		}
		// Off is refused for an outlet already off or already counting down to off.
		if((isOff(origStatus)) || (isOn(origStatus) && (isPendingOff(origStatus))))
		{
			return false;
		}

		// Single outlets, or calls without per-outlet statuses, need no check of the other
		// outlets.
		if((outletsStatus == null)
			|| (outletGroup != ISwitchedOutletGroup.OutletGroup.MOG))
		{
			return true;
		}

		boolean allOutletsOff = true;

		for(int js_tooEarly = 0; js_tooEarly < outletsStatus.length; js_tooEarly++)
		{
			int stat = outletsStatus[js_tooEarly];
			if(isOff(stat))
			{
				// An off outlet that is sleeping is treated as if in a reboot process, so a
				// pending-on from sleep counts as a reboot for matching.
				if(isProcessSleep(stat))
				{
					stat |= ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_REBOOT
						.getuLBitFieldValue();
				}
				if(isPendingOn(stat))
				{
					if(!matchProcess(stat, state))
					{
						allOutletsOff = false;
					}
				}
			}
			else
			{
				// An on outlet blocks the group unless it is itself pending off and runs the
				// same process.
				if(isOn(stat) && ((!isPendingOff(stat)) || (!matchProcess(stat, state))))
				{
					allOutletsOff = false;
				}
			}
		}

		return allOutletsOff;
	}

	/**
	 * Determine if the Cancel Command operation can be performed on this outlet
	 * based on the current outlet's state, the state of the Main Outlet Group,
	 * and the state of the other outlets (if the request is for the whole
	 * group).
	 * 
	 * @param origStatus
	 *            bitfield representing current state of the outlet being checked
	 * @param outletGroup
	 *            Main Outlet Group, a single outlet, or the entire group of
	 *            outlets (if applicable)
	 * @param groupStatus
	 *            Bitfield represents the Main Outlet Group's current status
	 * @param groupOutlets
	 *            Array of ints each representing an outlet's status
	 * @return boolean
	 */
	private boolean isCancelAllowed(int origStatus, ISwitchedOutletGroup.OutletGroup outletGroup, 
		int groupStatus, int[] groupOutlets)
	{
		int any_check = 0;

		if(!(origStatus != 0x00))
		{
			return false;
		}
		
		if(!isPendingXXX(origStatus))
		{
			return false;
		}

		// A pending load shed can never be cancelled.
		if(isPendingLoadShed(origStatus))
		{
			return false;
		}

		boolean aOK = true;

		// The group-level checks run only when per-outlet statuses are given and the main group
		// state is set; otherwise any pending command other than load shed may be cancelled.
		if((groupOutlets != null)
			&& groupStatus != ISwitchedOutletGroup.OutletStatusBF_bit.STATE_NOT_SET
				.getuLBitFieldValue())
		{
			if(outletGroup == ISwitchedOutletGroup.OutletGroup.MOG)
			{
				// The main group's pending on cannot be cancelled while any outlet is also pending
				// on; a single outlet's cancel is blocked while the group and any outlet are
				// pending off.
				if((isPendingOn(groupStatus)) && (any_SOG_PendingOn(groupOutlets)))
				{
					aOK = false;
				}
			}
			else
			{	
				if((isPendingOff(groupStatus)) && (any_SOG_PendingOff(groupOutlets)))
				{
					aOK = false;
				}
			}

			// No cancel of a pending off while an application or OS shutdown is running
			try
			{
				if ((isPendingOff(origStatus)) && (theShutdownHandler != null))
				{
					if (theShutdownHandler.getShutdownStatus() == 
							ShutdownState.APP_SD_IN_PROGRESS.ordinal()
						|| theShutdownHandler.getShutdownStatus() == 
							ShutdownState.OS_SD_IN_PROGRESS.ordinal())
					{
						aOK = false;
					}        		
				}
			}
			catch (Exception e)
			{
				aOK = false;
				theLogger.error("isCancelAllowed() - could not retrieve OS shutdown status");
			}
		}
		
		return aOK;
	}
	
	/**
	 * Check if the status of the outlet indicates ON
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @return Boolean true: outlet is ON, false: outlet is not ON
	 */
	private boolean isOn(int state)
	{
		return ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
			ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON);
	}
	
	/**
	 * Check is the outlet is OFF
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @return Boolean - true: outlet is OFF, false: outlet is not OFF
	 */
	private boolean isOff(int state)
	{
		return ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
			ISwitchedOutletGroup.OutletStatusBF_bit.STATE_OFF);
	}

	/**
	 * Check if the outlet is PENDING ON under any condition
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @return Boolean - true: outlet is PENDING ON, otherwise - false
	 */
	private boolean isPendingOn(int state)
	{
		return ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
			ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_ON_AC_PRESENCE)
			|| ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
				ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_ON_DELAY)
			|| ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
				ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_ON_MIN_RUNTIME);
	}

	/**
	 * Check if the outlet is PENDING OFF
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @return Boolean - true: outlet is PENDING OFF, otherwise - false
	 */
	private boolean isPendingOff(int state)
	{
		return ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
			ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_OFF_DELAY);
	}

	/**
	 * Check if the outlet is PENDING LOAD SHED
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @return Boolean - true: outlet is PENDING LOAD SHED, otherwise - false
	 */
	private boolean isPendingLoadShed(int state)
	{
		return ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
			ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_LOADSHED);
	}

	/**
	 * Check if the outlet is PENDING ON or OFF under any condition
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @return Boolean - true: outlet is PENDING ON OR OFF, otherwise - false
	 */
	private boolean isPendingXXX(int state)
	{
		return (isPendingOn(state) || isPendingOff(state));
	}

	/**
	 * Check if the outlet is PROCESS REBOOT
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @return Boolean - true: outlet is PROCESS REBOOT, otherwise - false
	 */
	private boolean isProcessReboot(int state)
	{
		return ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
			ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_REBOOT);
	}

	/**
	 * Check if the outlet is PROCESS SHUTDOWN
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @return Boolean - true: outlet is PROCESS SHUTDOWN, otherwise - false
	 */
	private boolean isProcessShutdown(int state)
	{
		return ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
			ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_SHUTDOWN);
	}

	/**
	 * Check if the outlet is PROCESS SLEEP
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @return Boolean - true: outlet is PROCESS SLEEP, otherwise - false
	 */
	private boolean isProcessSleep(int state)
	{
		return ISwitchedOutletGroup.OutletStatusBF_bit.isStatusbitSet(state,
			ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_SLEEP);
	}

	/**
	 * Check if the outlet is ENGAGED in any process
	 * 
	 * @param status
	 *            The state of the outlet to check
	 * @return Boolean - true: outlet is ENGAGED in any process, otherwise -
	 *         false
	 */
	private boolean isProcessXXX(int status)
	{
		return (isProcessReboot(status) || isProcessShutdown(status) || isProcessSleep(status));
	}

	/**
	 * Compare processes on selected OutletStatusBF_bit's
	 * 
	 * @param state
	 *            The state of the outlet to check
	 * @param s
	 *            The OutletStatusBF_bit to compare
	 * @return boolean true: outlet process equals bit, otherwise - false
	 */
	private boolean matchProcess(int state, ISwitchedOutletGroup.OutletStatusBF_bit s)
	{
		boolean answer = false;

		// A null process never matches, so the first off check compares no process at all.
		if(s == null)
		{
			return false;
		}

		switch(s)
		{
			case PROCESS_REBOOT:
				answer = isProcessReboot(state);
				break;

			case PROCESS_SHUTDOWN:
				answer = isProcessShutdown(state);
				break;

			case PROCESS_SLEEP:
				answer = isProcessSleep(state);
				break;
		}

		return answer;
	}

	/**
	 * check if any outlets in collection are PENDING ON
	 * 
	 * @param statuses
	 *            Array of ints each representing the current state of an
	 *            outlet
	 * @return true: any outlets of the type SOG_... are PENDING ON, otherwise -
	 *         false
	 */
	private boolean any_SOG_PendingOn(int[] statuses)
	{
		boolean any = false;

		if(statuses != null)
		{
			for(int s : statuses)
			{
				// A null array reports false.
				any |= isPendingOn(s);
			}
		}

		return any;
	}

	/**
	 * check if any outlets in collection are PENDING OFF
	 * 
	 * @param statuses
	 *            Array of ints each representing the current state of an
	 *            outlet
	 * @return true: any outlets of the type SOG_... are PENDING OFF, otherwise
	 *         - false
	 */
	private boolean any_SOG_PendingOff(int[] statuses)
	{
		boolean any = false;

		if(statuses != null)
		{
			for(int s : statuses)
			{
				any |= isPendingOff(s);
			}
		}

		return any;
	}

	/**
	 * Each model is looked up only while still null, so a failed lookup is retried and logged
	 * again on the next call.
	 */
	private void initdataModels()
	{
		if(theShutdownHandler == null)
		{
			theShutdownHandler = DataModelRegistry
				.getDataModel(IShutdownHandler.class);
			if(theShutdownHandler == null)
			{
				theLogger.error("initdataModels() - Cannot retrieve ShutdownHandler component");
			}
		}
		
		if(theAgentHSM == null)
		{
			theAgentHSM = (PCBE_M11ComponentManager.getInstance()).getAgentHsm();
			
			if(theAgentHSM == null)
			{
				theLogger.error("initdataModels() - Cannot retrieve Agent HSM component");
			}
		}

		if(theUpsCapabilities == null)
		{
			theUpsCapabilities =
				DataModelRegistry.getDataModel(IUPSCapabilities.class);
			if(theUpsCapabilities == null)
			{
				theLogger.error("initdataModels() - Cannot retrieve the Ups Capabilities component");
			}
		}
	}
}
