package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.IShutdownScheduledFutureHolder;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroupCommand;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletStatusBF_bit;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.OutletDelayException;
import com.meldevo.m11.application.IPUtils;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownFSM;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownScheduledFutureHolder;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownState;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IShutdownFSM;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IShutdownStateChangeListener;
import com.meldevo.m11.components.Shutdowner.ITriggerConsumer;
import com.meldevo.m11.components.Shutdowner.ShutdownTimer;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.util.OutletCommandData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class NewShutdownHandler implements IShutdownHandler, ITriggerConsumer, IShutdownStateChangeListener
{
	final static private Logger theLogger = Logger.getLogger(NewShutdownHandler.class);

	private static final int kZeroTimerTaskDelay = 0;
	private static final int kPCBEOutletMonitorTimerTaskPeriod = 500;
	private static final int kPCBEOutletTurnOffDelayMonitorTimerTaskPeriod = 5;
	private static final long kSecondsToMS = 1000;
	private static final String kRuntimeRemainingFQUN = "//collection[@name='BatterySystem']/usage[@name='RunTimeRemaining']/fqun";
	private static final int kScheduledThreadPoolCoreSize = 10;
	private static final String theResourceBundle = "com.meldevo.m11.components.Shutdowner.I18N.ShutdownFormatters";
	private static final long kDelayBeforeTerminatingM11 = 2000;

	private final IShutdownFSM theShutdownFSM = new ShutdownFSM(this) ;
	private ShutdownNow theShutdownNow;
	private IMicroLinkSlave theMicroLinkSlave;
	private IEventGenerator theEventGenerator;
	private IPCBESettings thePCBESettings;
	private IOutletSystem theOutletSystem;
	private IUPSCapabilities theUPSCapabilities ;
	private IOSShutdown theOSShutdown;
	private int theSequenceNumber = 0;
	private String theHostName = "";
	private ScheduledThreadPoolExecutor theShutdownExecutorService;
	private AdminShutdownTask theAdminShutdownTimerTask;
	private OSShutdownTask theOSShutdownTimerTask;
	private ScheduledFuture<?> theOSShutdownTimerFuture;
	private CopyOnWriteArrayList<ShutdownTimer> theEventDrivenShutdownTimers;
	private CopyOnWriteArrayList<IShutdownScheduledFutureHolder> theOutletGroupsShutdownFutureHolders;
	private ObjectId theEventDrivenShutdownCause;
	private IAgentHsm theAgentHSM;

	public NewShutdownHandler(IMicroLinkSlave microlinkslave)
	{
		theLogger.info("creating NewShutdownHandler");

		this.theMicroLinkSlave = microlinkslave;
		theShutdownExecutorService = new ScheduledThreadPoolExecutor(kScheduledThreadPoolCoreSize, new ShutdownExecutorThreadFactory());
		theEventDrivenShutdownTimers = new CopyOnWriteArrayList<ShutdownTimer> ();
		theOutletGroupsShutdownFutureHolders = new CopyOnWriteArrayList<IShutdownScheduledFutureHolder> ();
		initDataModels();
		theLogger.info("Current Shutdown State: "+theShutdownFSM.getShutdownState());
		// The FSM runs as a long-lived task on one of the ten pool threads. The other tasks share
		// the rest.
		theShutdownExecutorService.execute(theShutdownFSM);
		theLogger.warn("Shutdown FSM created");
		// the local hostname is established in a background task
		theShutdownExecutorService.schedule(new HostNameLookupTask(), kZeroTimerTaskDelay, TimeUnit.SECONDS);
		theShutdownExecutorService.scheduleAtFixedRate(new PCBEOutletMonitorTask(), kZeroTimerTaskDelay, kPCBEOutletMonitorTimerTaskPeriod, TimeUnit.MILLISECONDS);
		// Turn-off delay monitor runs every 5 s; the outlet status monitor above runs every 500
		// ms.
		theShutdownExecutorService.scheduleAtFixedRate(new PCBEOutletTurnOffDelayMonitorTask(), kZeroTimerTaskDelay, kPCBEOutletTurnOffDelayMonitorTimerTaskPeriod, TimeUnit.SECONDS);
	}

	/**
	 * Sets the OS Shutdown delay to the largest command file duration value if the two differ.
	 */
	private void adjustOSExecutionDelay()
	{
		if(theOSShutdown!=null)
		{
			int currentDelay = theOSShutdown.getOSShutdownDelay();
			int adjustedDelay = theOSShutdown.getLargestCommandFileDurationValue();

			if(currentDelay != adjustedDelay)
			{
				theLogger.info(String.format(
						"Adjusting OS SD Delay from %d secs to %d secs", 
						currentDelay, adjustedDelay));

				try {
					theOSShutdown.setOSShutdownDelay(adjustedDelay);
				} catch (DataModelException e) {
					theLogger.info(String.format(
							"adjustOSExecutionDelay() - unable to set OSShutdownDelay to: %d", 
							adjustedDelay));
				}
			}
		}
	}

	public String getHostName()
	{
		return theHostName;
	}

	@Override
	public synchronized int getShutdownStatus()
	{
		return theShutdownFSM.getShutdownState().ordinal();
	}

	public synchronized boolean getShutdownNowInProgress()
	{
		ShutdownState state = theShutdownFSM.getShutdownState();

		return ((state == ShutdownState.APP_SD_IN_PROGRESS) 
				|| (state == ShutdownState.OS_SD_IN_PROGRESS));
	}

	synchronized public void handleShutdownNowSet(ShutdownNow shutdownNow) throws DataModelException
	{
		if (null == shutdownNow)
		{
			theLogger.error("handleShutdownNowSet() - NULL passed in");
			return;
		}

		if (theLogger.isDebugEnabled())
		{
			theLogger.debug(String.format("handleShutdownNowSet(%s) - called", shutdownNow));
		}
		
		ArrayList targetedOutlets = shutdownNow.getTargetOutlets();

		int maxCombinedOffDelays_M1 = theOutletSystem.getMaxTotalOffDelay(targetedOutlets);
		theLogger.debug("shutoff type: " + shutdownNow.getShutoffType() + " maxCombinedOffDelays_M1: " + maxCombinedOffDelays_M1);
		// For a restart-after-delay request, the restart delay must cover the largest combined off
		// delay of the targets; a shorter one throws before anything is scheduled.
		if(shutdownNow.getShutoffType().equals(InverterShutoffType.kUPSRestartsAfterDelay)){
			if(shutdownNow.getRestartDelay() < maxCombinedOffDelays_M1){
				theLogger.error("Stay Off Delay is less than current value, cannot vote down");
				throw new OutletDelayException ("Stay Off Delay is less than current value, cannot vote down");
			}
		}

		// if there are no outlet groups, then target the configured target outlet
		// groups 
		if ((targetedOutlets == null) || (targetedOutlets.isEmpty()))
		{
			theLogger.info("handleShutdownNowSet() - No Outlet Groups passed in, using the configured target outlet groups.");
			ArrayList tempTarget = theOutletSystem.getTargetOutlets();
			if ((tempTarget != null) && (tempTarget.isEmpty() == false))
				targetedOutlets = tempTarget;
		}

		// check if the PCBE Outlet group is part of this shutdown - if
		// not, then skip the PCBE application/OS shutdown code
		if (theOutletSystem.containsPCBEOutletGroup(targetedOutlets) == false)
		{
			if (theLogger.isDebugEnabled())
			{
				theLogger.debug("the PCBE outlet group is not part of this shutdown, skip APP/OS SD code.");
			}

			OutletCommandData outletCommandData = new OutletCommandData();
			outletCommandData.setCommand(constructOutletGroupCommand(shutdownNow));
			outletCommandData.setStayOffDelay(shutdownNow.getRestartDelay());
			outletCommandData.setTargetedOutlets(targetedOutlets);

			// create a runnable task to command the target outlet groups to turn off after the shutdown
			// delay has elapsed
			OutletGroupsShutdownTask outletGroupsShutdownTask = new OutletGroupsShutdownTask(shutdownNow.getShutdownDelay(), outletCommandData);   

			// keep track of this outlet groups shutdown so that it can be listed and cancelled
			ShutdownScheduledFutureHolder outletGroupsShutdownFutureHolder = new ShutdownScheduledFutureHolder();
			//use a unique, non-OID-based, identifier for local use
			outletGroupsShutdownFutureHolder.setIdentifier(System.currentTimeMillis());
			outletGroupsShutdownFutureHolder.setShutdownTime(shutdownNow.getShutdownTime());
			outletGroupsShutdownFutureHolder.setRestartDelay(shutdownNow.getRestartDelay());
			outletGroupsShutdownFutureHolder.setTargetOutlets(targetedOutlets);
			
			// Expired futures are purged and the new holder is added under one lock, so a
			// concurrent clean cannot interleave.
			synchronized(theOutletGroupsShutdownFutureHolders)
			{
				cleanOutletGroupShutdownFutures();
				// start the task right away (it counts down the shutdown delay itself) and
				// keep a reference to the returned future so that the pending task can be cancelled
				outletGroupsShutdownFutureHolder.setScheduledFuture(theShutdownExecutorService.schedule(outletGroupsShutdownTask, kZeroTimerTaskDelay, TimeUnit.SECONDS));
				theOutletGroupsShutdownFutureHolders.add(outletGroupsShutdownFutureHolder);
			}
		}
		else  // this command involves the PCBE outlet group - continue with APP/OS SD handling...
		{
			if (theLogger.isDebugEnabled())
			{
				theLogger.debug("the PCBE outlet group IS part of this shutdown, invoking Shutdown FSM.");
			}

			// Any pending or ongoing PCBE shutdown is cleared before the ShutdownNow object is
			// replaced and the FSM is signalled again.
			theShutdownFSM.signalClearShutdownNow();

			// following the above clear just in case there was an existing pending (or ongoing) scheduled
			// shutdown. This is done so that the ShutdownNow object can be swapped out with a new one.
			this.theShutdownNow = shutdownNow;

			// increment a sequence number whenever we set a new ShutdownNow object
			theSequenceNumber++;

			// Process the shutdown ...
			theShutdownFSM.signalShutdownNowReceived();

			StringBuilder sb = new StringBuilder();
			if (theShutdownNow.getTargetOutlets() != null){
				for (Integer targetOutlet : (ArrayList<Integer>)theShutdownNow.getTargetOutlets()){
					sb.append(targetOutlet).append(",");
				}
			}
			String outlets = sb.toString();
			int indexOfLastComma = outlets.lastIndexOf(",");
			// Builds the comma-separated outlet list for the log line without a trailing comma. An
			// empty list is logged as "default".
			if(outlets.length() > 0){
				if(indexOfLastComma == outlets.length()-1){
					sb.deleteCharAt(outlets.length()-1);
				}
			} else {
				sb.append("default");
			}

			String theSequenceNumberString = "Setting ShutdownNow. Sequence number: " + theSequenceNumber + " (ShutdownHandler)";
			String theShutdownNowString = "ShutdownDelay = " + theShutdownNow.getShutdownDelay()+ ", ";
			theShutdownNowString += "RestartDelay = " + theShutdownNow.getRestartDelay();
			theShutdownNowString += ", ShutoffType = " + theShutdownNow.getShutoffType() + " OutletGroups = " + sb + " (ShutdownHandler)";
			theLogger.warn(theSequenceNumberString);
			theLogger.warn(theShutdownNowString);
		}
	}
	

	private OutletGroupCommand constructOutletGroupCommand(ShutdownNow theShutdownNow) {
		OutletGroupCommand result = OutletGroupCommand.NO_ACTION;
		if (null == theShutdownNow) {
			theLogger.info("constructOutletGroupCommand() - null passed in.");
			return result;
		}
		int shutoffType = theShutdownNow.getShutoffType();
		// Maps the inverter shutoff type to an outlet group command. An unknown type yields
		// NO_ACTION.
		if (shutoffType == InverterShutoffType.kUPSRemainsOff.intValue()) {
			result = OutletGroupCommand.OFF_DELAY;
		} else if (shutoffType == InverterShutoffType.kUPSRestartsOnPowerReturn.intValue()) {
			result = OutletGroupCommand.SHUTDOWN_DELAY;
		} else if (shutoffType == InverterShutoffType.kUPSRestartsAfterDelay.intValue()) {
			result = OutletGroupCommand.REBOOT_DELAY;
		} else if (shutoffType == InverterShutoffType.kUPSNoInverterShutoff.intValue()) {
			result = OutletGroupCommand.NO_ACTION;
		}

		return result;
	}
	
	/**
	 * This is the inverse of constructOutletGroupCommand for the four delay commands. Any other
	 * command yields the no-inverter-shutoff type.
	 */
	private int constructInverterShutoffType(OutletGroupCommand command) {
		int result = InverterShutoffType.kUPSNoInverterShutoff.intValue();
		int inverterShutoffType = result;
		
		switch(command) {
			case OFF_DELAY: 
				inverterShutoffType = InverterShutoffType.kUPSRemainsOff;
				break;
			case SHUTDOWN_DELAY: 
				inverterShutoffType = InverterShutoffType.kUPSRestartsOnPowerReturn;
				break;
			case REBOOT_DELAY: 
				inverterShutoffType = InverterShutoffType.kUPSRestartsAfterDelay;
				break;
			case NO_ACTION: 
				inverterShutoffType = InverterShutoffType.kUPSNoInverterShutoff;
				break;
		}
		
		return inverterShutoffType;
	}

	@Override
	synchronized public boolean handleScheduledShutdownSet(ShutdownNow shutdownNow) throws DataModelException
	{
		//return false if admin shutdown is currently in progress
		ShutdownState f = theShutdownFSM.getShutdownState();

		// Admin pending, event-driven admin pending and application shutdown states reject a new
		// scheduled shutdown. All other states replace it through handleShutdownNowSet.
		if ((f == ShutdownState.ADMIN_SD_PEND) ||
				(f == ShutdownState.EV_ADM_SD_PEND) ||
				(f == ShutdownState.APP_SD_IN_PROGRESS))
		{
			theLogger.info(String.format("handleScheduledShutdownSet() - rejecting request because admin shutdown is in progress (shutdown state: %s)", f));
			return false;
		}
		
		handleShutdownNowSet(shutdownNow);
		
		return true;
	}
	
	public synchronized void handleCommandedShutdownSet(OutletCommandData aCommandData) throws DataModelException
	{
		if (aCommandData != null && theOutletSystem != null){
			ArrayList targetOutlets = aCommandData.getTargetedOutlets();
			OutletGroupCommand command = aCommandData.getCommand();
			if (command == null){
				theLogger.info("no command in OutletCommandData");
			} else if (targetOutlets == null){
				theLogger.info("no target outlets in OutletCommandData");
			} else {
				theLogger.info(String.format("handleCommandedShutdownSet() - command =  %s, contains PCBE OG = %b",command, theOutletSystem.containsPCBEOutletGroup(targetOutlets)));
				// Only a delayed off, shutdown or reboot that includes the PCBE outlet group goes
				// through the FSM. Immediate commands, and commands without the PCBE group, go
				// straight to the UPS.
				if (theOutletSystem.containsPCBEOutletGroup(targetOutlets) && command.isOffShutdownRebootCommand() && !command.isImmediate())
				{
					int inverterShutdownType = constructInverterShutoffType(command);
					// The -1 values fill the delay fields of this ShutdownNow. The command's own
					// delays come from the outlet groups, not from this object.
					theShutdownNow = new ShutdownNow(-1, inverterShutdownType, -1, targetOutlets);
					theShutdownFSM.signalPCBEOutletGroupTurnOffCommandReceived();
				}
				else // otherwise send the command straight to the UPS
				{
					commandUPS(aCommandData);
				}
			}
		}
	}

	synchronized public void handleCancelShutdownNowSet()
	{
		if (theLogger.isDebugEnabled())
		{
			theLogger.debug("handleCancelShutdownNowSet() - called");
		}
		theShutdownFSM.signalClearShutdownNow();
	}

	synchronized public void handleCancelNonPCBEShutdown(long identifier)
	{
		IShutdownScheduledFutureHolder holder = null;
		
		if (theLogger.isDebugEnabled())
			theLogger.debug("handleCancelNonPCBEShutdown() - called");
		holder = getOutletGroupsShutdownFutureHolder(identifier);
		if (null == holder)
		{
			theLogger.info("No Shutdown is in progress for uid: " + identifier);
		}
		else
		{
			// cancel(true) interrupts a running OutletGroupsShutdownTask, whose sleep catch then
			// aborts it before the UPS command is sent.
			if (false == holder.getScheduledFuture().cancel(true))
			{
				theLogger.info("Could not cancel Shutdown in progress for uid: " + identifier);
			}
			//may have to handle this better, check for other shutdowns with same uid
			cleanOutletGroupShutdownFutures();
		}
	}

	synchronized public ShutdownNow getShutdownNow()
	{
		return theShutdownNow;
	}

	public void eventdrivenShutdown(ObjectId theEventDrivenShutdownCause)
	{
		theLogger.info("Event Trigger Timer expired for Event: " + theEventDrivenShutdownCause);
		// An expired event trigger takes over from any admin shutdown. Dropping theShutdownNow
		// makes exitAppShutdownInProgr use the OS Shutdown model's UPS type.
		if(this.theShutdownNow != null)
		{
			this.theShutdownNow = null;
			theLogger.info("eventdrivenShutdown() - Event Trigger has expired, clearing Admin Shutdown information.");
		}
		this.theEventDrivenShutdownCause = theEventDrivenShutdownCause;
		//signal FSM and clear admin shutdown

		theShutdownFSM.signalEventShutdownDelayExpired();
	}
	
	/**
	 * Return a clean collection of Outlet Groups Shutdown Futures
	 * @return - List  of Non-PCBE Shutdown Futures
	 */
	public CopyOnWriteArrayList<IShutdownScheduledFutureHolder> getOutletGroupsShutdownFutureHolders()
	{
		// This is not synchronized. Returning the copy-on-write list lets callers iterate it while
		// other threads modify it.
		cleanOutletGroupShutdownFutures();
		return this.theOutletGroupsShutdownFutureHolders;		
	}

	/**
	 * Scans the whole list and keeps the last match. Returns null when no holder has the
	 * identifier.
	 */
	public synchronized IShutdownScheduledFutureHolder getOutletGroupsShutdownFutureHolder(long indentifier)
	{
		IShutdownScheduledFutureHolder retHolder = null;
		Iterator<IShutdownScheduledFutureHolder> it = theOutletGroupsShutdownFutureHolders.iterator();
		while (it.hasNext())
		{
			IShutdownScheduledFutureHolder holder = it.next();
			if (holder.getIdentifier() == indentifier)
				retHolder = holder;
		}
		return retHolder;
	}
	
	private void commandUPS(OutletCommandData aCommandData)
	{
		if (theLogger.isDebugEnabled())
		{
			theLogger.debug(String.format("commandUPS(%s) - called", aCommandData));
		}
		
		if (null == aCommandData)
		{
			theLogger.error("commandUPS() - null passed in, NOT sending UPS command");
			return;
		}
		OutletGroupCommand upsShutdownType = null;
		
		//retrieve the type of shutdown command from the Outlet Group Command data object
		upsShutdownType = aCommandData.getCommand();
		// A missing command falls back to SHUTDOWN_DELAY rather than being dropped.
		if(upsShutdownType == null)
		{
			theLogger.error("commandUPS() - unable to retrieve OutletGroupCommand, defaulting to SHUTDOWN_DELAY");
			upsShutdownType = OutletGroupCommand.SHUTDOWN_DELAY;
		}
		
		int stayOffDelay = 0;
		// The configured target outlets are used unless the command data supplies a non-empty list
		// of its own.
		ArrayList targetOutlets = theOutletSystem.getTargetOutlets(); // INITIALIZE TO CONFIGURED OUTLET GROUPS AS TARGET
		if(aCommandData.getTargetedOutlets() != null && aCommandData.getTargetedOutlets().size() > 0){
			targetOutlets = aCommandData.getTargetedOutlets(); //USE THE CUSTOM OUTLET GROUPS AS TARGET, IF SUPPLIED
		}
		stayOffDelay = aCommandData.getStayOffDelay();

		theLogger.warn("SmartSignal shutdown type and delay: " + upsShutdownType + ", " + stayOffDelay+ ", targeted outlets: "+targetOutlets);

		try{
			// Stay-off adjustment applies only to REBOOT_DELAY with a positive stay-off delay.
			// Every other command goes straight to the outlets.
			if(OutletGroupCommand.REBOOT_DELAY.equals(upsShutdownType) && (stayOffDelay > 0))
			{
				//get a  copy of the targetoutlets that is guaranteed to become shut down
				ArrayList copyOfTargetOutlets = theOutletSystem.removeTargetOutletsInInvalidState(upsShutdownType, targetOutlets);

				ArrayList copyOfShuttingDownOutletGroups = theOutletSystem.getOutletGroups(copyOfTargetOutlets);

				//If the PCBE OG is a part of the corresponding sog command, the OS shutdown delay will be used in the calculation to set delays
				int theOSShutdownDuration = 0;
				if (theOutletSystem.containsPCBEOutletGroup(copyOfTargetOutlets))
				{
					if(theOSShutdown != null){
						theOSShutdownDuration = theOSShutdown.getOSShutdownDelay();
					}
				}

				// On non-Lynx devices the outlet group countdowns start before the stay-off delays
				// are adjusted. On Lynx devices the command is issued only after the delays are
				// set.
				if(!theMicroLinkSlave.isLynxDSP())
				{
					//start the OG shutdown counters before adjusting the stay off delays
					theOutletSystem.issueCommandToTargetOutlets(upsShutdownType, targetOutlets);
				}

				//Iterate through the outlet group list, and adjust stay off delay
				int adjustedStayOffDelay;
				int sogMaxTurnOffDelay = theOutletSystem.getMaxSogTurnOffDelay(targetOutlets);
				ISwitchedOutletGroup sog;
				int currentOutletGroupTurnOffDelay;
				int currentStayOffDelay;

				Iterator<ISwitchedOutletGroup> iterator = copyOfShuttingDownOutletGroups.iterator();

				while(iterator.hasNext()){
					sog = iterator.next();
					currentOutletGroupTurnOffDelay = sog.getTurnOffCountdownSetting();
					currentStayOffDelay = sog.getStayOffCountdownSetting();

					if (sog.isMainOutlet()) {
						// Main outlet stay-off is the requested stay-off minus the OS duration,
						// the largest SOG turn-off delay and its own turn-off delay. For example,
						// 300 - 60 - 30 - 10 = 200 seconds.
						adjustedStayOffDelay = stayOffDelay - theOSShutdownDuration - sogMaxTurnOffDelay - currentOutletGroupTurnOffDelay; 
					}
					else
					{
						// Non-main outlet groups subtract only the OS shutdown duration and their
						// own turn-off delay. For example, 300 - 60 - 10 = 230 seconds.
						adjustedStayOffDelay = stayOffDelay - theOSShutdownDuration - currentOutletGroupTurnOffDelay;
					}

					if (theLogger.isDebugEnabled())
					{
						theLogger.info(String.format(
								"Adjusting Stay Off delay = outlet group - scheduled off time - App SD Duration - max SOG Toff - OG TOffD - OG Stored SOffD - OG Adjusted SOffD = %s - %d - %d - %d - %d - %d - %d", 
								sog.getOutletLabel(),
								stayOffDelay,
								theOSShutdownDuration,
								sogMaxTurnOffDelay,
								currentOutletGroupTurnOffDelay, 
								currentStayOffDelay,
								adjustedStayOffDelay));
					}
					
					// A stay-off delay is only ever raised here, never lowered. A negative or
					// smaller adjusted value leaves the stored setting as it is.
					if (adjustedStayOffDelay > currentStayOffDelay)
					{
						sog.setStayOffCountdown(adjustedStayOffDelay);
					}

				}

				if(theMicroLinkSlave.isLynxDSP())
				{
					//after calculate and set the Stay off delay
					theOutletSystem.issueCommandToTargetOutlets(upsShutdownType, targetOutlets);
				}
			}
			else
			{
				theOutletSystem.issueCommandToTargetOutlets(upsShutdownType, targetOutlets);
			}
		} catch(Exception ex)
		{
			theLogger.warn((Throwable)ex);
		}
	}

	private void initDataModels()
	{
		if (null == this.theEventGenerator)
		{
			this.theEventGenerator = (IEventGenerator)DataModelRegistry.getDataModel(IEventGenerator.class);
			if (this.theEventGenerator == null)
			{
				theLogger.info("Cannot retrieve Event Generator data model");
			}
		}
		if(null == this.thePCBESettings)
		{
			this.thePCBESettings = (IPCBESettings)DataModelRegistry.getDataModel(IPCBESettings.class);
			if (this.thePCBESettings == null)
			{
				theLogger.info("Cannot retrieve the OS Shutdown data model");
			}
		}
		if(null == this.theOutletSystem)
		{
			this.theOutletSystem = (IOutletSystem)DataModelRegistry.getDataModel(IOutletSystem.class);
			if (this.theOutletSystem == null)
			{
				theLogger.info("Cannot retrieve the Outlet system data model");
			}
		}
		if(null == this.theUPSCapabilities)
		{
			this.theUPSCapabilities = (IUPSCapabilities)DataModelRegistry.getDataModel(IUPSCapabilities.class);
			if (this.theUPSCapabilities == null)
			{
				theLogger.info("Cannot retrieve the UPS Capabilities data model");
			}
		}
		if(null == this.theOSShutdown)
		{
			this.theOSShutdown = (IOSShutdown)DataModelRegistry.getDataModel(IOSShutdown.class);
			if (this.theOSShutdown == null)
			{
				theLogger.info("Cannot retrieve the OS Shutdown data model");
			}
		}
	}

	private boolean isHibernateActive()
	{
		return (false);		
	}

	@Override
	public void adminShutdownCancelled()
	{
		if (theLogger.isDebugEnabled())
		{
			theLogger.debug("adminShutdownCancelled() - called");
		}

		if (this.theShutdownNow != null)
		{
			// Generate event telling user that scheduled shutdown cancelled normally
			theEventGenerator.logAdministrativeShutdown(false);
			theEventGenerator.logAdminShutdownCancelled(theShutdownNow.getShutdownTime(), true, (isHibernateActive()));

			theLogger.warn("Replacing a pending ShutdownNow. Sequence number: " + theSequenceNumber + " (ShutdownHandler)");

			// Now generate the cancelled event
			theEventGenerator.logAdminShutdownCancelled(theShutdownNow.getShutdownTime(), false);

			// set shutdown related info to null to ensure it is not used by other event handlers
			this.theShutdownNow = null; 
		}
		else
		{
			theLogger.error("adminShutdownCancelled() - expected a 'theShutdownNow' !!");
		}
		
		if (theAdminShutdownTimerTask != null)
			theAdminShutdownTimerTask.abort();
	}


	@Override
	public void enterAdminShutdownPend()
	{
		if (theLogger.isDebugEnabled())
		{
			theLogger.debug("enterAdminShutdownPend() - called");
		}
		
		if (this.theShutdownNow != null)
		{
			// Generate event telling user that scheduled shutdown will occur 
			theLogger.info("about to send admin shutdown started event through event generator");
			theEventGenerator.logAdminShutdownStarted(theShutdownNow.getShutdownTime(), (isHibernateActive()));
			int delay = theShutdownNow.getShutdownDelay();
			if (delay != 0)
			{
				theEventGenerator.logAdminShutdownPending(delay, (isHibernateActive()));
			}
			theLogger.warn("AdminShutdown is pending for " + delay + " seconds. (ShutdownHandler)");
			
			theLogger.info(String.format("enterAdminShutdownPend() - Counting down %d seconds", delay));
			// The countdown runs on a pool thread. abort() from adminShutdownCancelled stops it
			// within about a second.
			theAdminShutdownTimerTask = new AdminShutdownTask(delay);
			if (theAdminShutdownTimerTask != null)
				theShutdownExecutorService.submit(theAdminShutdownTimerTask);
		}
		else
		{
			theLogger.error("enterAdminShutdownPend() - expected a 'theShutdownNow' !!");
		}
	}


	@Override
	public void enterAppShutdownInProgr()
	{
		if (theLogger.isDebugEnabled())
		{
			theLogger.debug("entering APP_SD_IN_PROGR State");
		}
		// entering APP_SD_IN_PROGR state means that the shutdown hysteresis timing
		// has ended - make sure we generate events to que the operator that this is the case.
		theEventGenerator.logAdminShutdownPendingCancelled();
		// Generate Shutdown Starting event
		theEventGenerator.logShutdownStarting();

		// set up a task to wait during the OS shutdown delay
		int theOSShutdownDelay = theOSShutdown.getOSShutdownDelay();

		theLogger.info(String.format("enterAppShutdownInProgr() - Counting down %d seconds", theOSShutdownDelay));
		theOSShutdownTimerTask = new OSShutdownTask(theOSShutdownDelay);

		if (theOSShutdownTimerTask != null)
			//This task repeats every second until it is cancelled
			theOSShutdownTimerFuture = theShutdownExecutorService.scheduleAtFixedRate(theOSShutdownTimerTask, kZeroTimerTaskDelay, kSecondsToMS, TimeUnit.MILLISECONDS);
	}

	@Override
	public void exitAppShutdownInProgr()
	{
		if (theLogger.isDebugEnabled())
		{
			theLogger.debug("exiting APP_SD_IN_PROGR State");
		}
		//cancel the OS Delay Timer
		theOSShutdownTimerFuture.cancel(true);
		OutletCommandData outletCommandData = new OutletCommandData();
		if (this.theShutdownNow != null )
		{
			outletCommandData.setCommand(constructOutletGroupCommand(this.theShutdownNow));
			outletCommandData.setStayOffDelay(this.theShutdownNow.getRestartDelay());
			outletCommandData.setTargetedOutlets(this.theShutdownNow.getTargetOutlets());
		}
		else
		{
			// use the UPS Shutdown Type stored in the OS Shutdown DM
			OutletGroupCommand outletgroupcommand = theOSShutdown.getUPSShutdownType();

			// for an event driven shutdown with SHUTDOWN_DELAY, turn off instead when the event is
			// not power fail related and the UPS is not on battery
			if ((null != theEventDrivenShutdownCause) && (outletgroupcommand == OutletGroupCommand.SHUTDOWN_DELAY))
			{
				if (theAgentHSM == null)
				{
					theAgentHSM = PCBE_M11ComponentManager.getInstance().getAgentHsm(); 
				}
				boolean isAgentOnBattery;
				isAgentOnBattery = theAgentHSM.isIn("UPS_ON_BATTERY_STATE");
				isAgentOnBattery = isAgentOnBattery && (!theAgentHSM.isIn("UPS_SELFTEST_STATE")) && (!theAgentHSM.isIn("UPS_CALIBRATING_STATE"));
				if ((!theEventDrivenShutdownCause.equals(TimeOnBatteryThresholdExceeded.kOid))
						&& (!theEventDrivenShutdownCause.equals(PowerFailed.kOid))
						&& (false == isAgentOnBattery))
				{
					theLogger.info("Changing UPS Command from SHUTDOWN_DELAY to OFF_DELAY (UPS is not on batt, event is not power fail related)");
					outletgroupcommand = OutletGroupCommand.OFF_DELAY;
				}
			}
			outletCommandData.setCommand(outletgroupcommand);
			outletCommandData.setTargetedOutlets(theOutletSystem.getTargetOutlets());
		}
		
		commandUPS(outletCommandData);
	}


	@Override
	public void enterOSShutdownInProgr()
	{
		if (theLogger.isDebugEnabled())
		{
			theLogger.debug("entering OS_SD_IN_PROGR State");
		}
		
		// Inform the user that shutdown is in progress before shutting down the OS.
		theEventGenerator.logShutdownInProgress(theResourceBundle, theHostName, 0);
		theEventGenerator.logShutdownInProgressCancelled();

		theLogger.info("calling performShutdown(-1), this will shut down the OS Immediately");
		// Fetches the OS Shutdown model again from the registry, in case the cached reference was
		// never set.
		theOSShutdown = (IOSShutdown)DataModelRegistry.getDataModel(IOSShutdown.class);
		if (theOSShutdown != null)
			theOSShutdown.performShutdown(0);
		else
			theLogger.error("Unable to shutdown the OS");

		theEventGenerator.logOSShutdownStarted();
		// Stops every executor task, including the monitors and countdowns, before waiting out the
		// termination delay.
		theShutdownExecutorService.shutdownNow();
		try
		{
			// Waits 2000 ms between the OS shutdown start and the final-shutdown event. An
			// interrupt just cuts the wait short.
			Thread.sleep(kDelayBeforeTerminatingM11);
		}
		catch (InterruptedException ex)
		{
			//DO Nothing
		}
		theEventGenerator.logFinalShutdown();
		theLogger.info("Issued termination event for PCBE Application");
	}

	public void shutdownExecutor()
	{
		theShutdownExecutorService.shutdownNow();

	}

	public void triggerOccurred(Event aTriggerEvent, int aShutdownDelay)
	{
		if (theLogger.isDebugEnabled())
		{
			theLogger.debug(String.format("triggerOccurred(%s, %d) - called", aTriggerEvent, aShutdownDelay));
		}
		// The FSM is signalled before the timer starts, so it is already tracking a trigger when
		// the timer can expire.
		this.theShutdownFSM.signalTriggerAdded();

		// guard the list of shutdown timers
		synchronized (theEventDrivenShutdownTimers)
		{
			cleanEventDrivenShutdownTimers();
			// start the Shutdown Timer thread - the following will start the timer
			ShutdownTimer shutdownTimer = new ShutdownTimer( aTriggerEvent.getObjectId(), this, aShutdownDelay );
			theEventDrivenShutdownTimers.add(shutdownTimer);
			shutdownTimer.start();
		}
	}

	public void triggerCanceled(Event aTriggerEvent)
	{
		boolean triggerCancelled = false;

		synchronized (theEventDrivenShutdownTimers)
		{
			Iterator<ShutdownTimer> it = theEventDrivenShutdownTimers.iterator();
			while (it.hasNext())
			{
				ShutdownTimer shutdownTimer = it.next();
				//compare the ObjectId of the event with the timer's trigger id
				if ( aTriggerEvent.getObjectId().equals( shutdownTimer.getTriggerId() ) && 
						! shutdownTimer.isComplete() && shutdownTimer.isShutdownEnabled() )
				{
					shutdownTimer.cancel_shutdown();
					// remove the trigger from the list
					theEventDrivenShutdownTimers.remove(shutdownTimer);
					triggerCancelled = true;
				}
			} 			
		}
		
		// The cancellation events and the no-more-triggers signal fire only when this call removed
		// a timer and no timers remain.
		if (triggerCancelled && (theEventDrivenShutdownTimers.size() == 0))
		{
			theEventGenerator.logShutdownInProgressCancelled();
			theEventGenerator.logShutdownCancelled(theResourceBundle, theHostName);
			theShutdownFSM.signalNoMoreTriggers();
		}
	}
	
	private void cleanOutletGroupShutdownFutures()
	{
		synchronized(theOutletGroupsShutdownFutureHolders)
		{
		ArrayList<IShutdownScheduledFutureHolder> dirtyList = new ArrayList<IShutdownScheduledFutureHolder>(theOutletGroupsShutdownFutureHolders.size());
		Iterator<IShutdownScheduledFutureHolder> iterator = theOutletGroupsShutdownFutureHolders.iterator();
		
		while (iterator.hasNext())
		{
			IShutdownScheduledFutureHolder holder = iterator.next();
			// Finished futures, whether done, cancelled or failed, are collected first and removed
			// afterwards, so the list is never changed while it is being scanned.
			if(holder.getScheduledFuture().isDone())
			{
				dirtyList.add(holder);
				holder.setScheduledFuture(null);
			}
		}
		
		iterator = dirtyList.iterator();
		while (iterator.hasNext())
		{
			IShutdownScheduledFutureHolder holder = iterator.next();
			theLogger.info("Removing expired task from OutletGroupsShutdown task list");
			theOutletGroupsShutdownFutureHolders.remove(holder);
		}
		theLogger.info(String.format("OutletGroupsShutdown task list size = %d", theOutletGroupsShutdownFutureHolders.size()));		
		}
	}
	
	private void cleanEventDrivenShutdownTimers()
	{
		ArrayList<ShutdownTimer> dirtyList = new ArrayList<ShutdownTimer>(theEventDrivenShutdownTimers.size());
		Iterator<ShutdownTimer> iterator = theEventDrivenShutdownTimers.iterator();
		
		while (iterator.hasNext())
		{
			ShutdownTimer timer = iterator.next();
			if(timer.isComplete())
			{
				dirtyList.add(timer);
			}
		}
		iterator = dirtyList.iterator();
		while (iterator.hasNext())
		{
			ShutdownTimer timer = iterator.next();
			theLogger.info("Removing expired event from the Event Shutdown task list");
			theEventDrivenShutdownTimers.remove(timer);
		}
		theLogger.info(String.format("Event Shutdown task list size = %d", theEventDrivenShutdownTimers.size()));		
	}
	
	private void logStatusChangeForOEMs(ArrayList<Integer> theCachedStatusForOEMDebug)
	{
		ArrayList<ISwitchedOutletGroup> allOutlets = theOutletSystem.getAllOutletGroups();
		for (int i=0; i< allOutlets.size(); i++)
		{
			boolean isStatusDirty = false;
			ISwitchedOutletGroup outlet = allOutlets.get(i);
			int status = outlet.getOutletStatus();
			// The first pass fills the cache and logs every outlet. Later passes log only outlets
			// whose status changed. This assumes the outlet list keeps the same order.
			if(theCachedStatusForOEMDebug.size() < allOutlets.size()){
				theCachedStatusForOEMDebug.add(status);
				isStatusDirty = true;
			} else {
				if (status != theCachedStatusForOEMDebug.get(i)){
					isStatusDirty = true;
				}
				theCachedStatusForOEMDebug.set(i, status);
			}
			if(isStatusDirty)
			{
				String statusString = "";
				// Reads as "off" or "on" only when the status has no bits outside that state's
				// mask; anything else is logged as the raw number.
				if ((status & OutletStatusBF_bit.STATE_OFF.getuLBitFieldValue())== status){
					statusString = "off";
				} else if ((status & OutletStatusBF_bit.STATE_ON.getuLBitFieldValue())== status){
					statusString = "on";
				} else {
					statusString = String.valueOf(status);
				}
				theLogger.warn(String.format("%s: %s: %d%d%d%d %d%d%d0", 
						outlet.getOutletLabel(), 
						statusString, 
						outlet.isLoadShedding_supported() ? 1 : 0,
								outlet.isLoadThreshold_supported() ? 1 : 0,
										outlet.isLoadThreshold_enabled()? 1: 0,
												outlet.isLoadShed_UseOffDelay_enabled() ? 1:0,
														outlet.isLoadRestartThreshold_supported()? 1: 0,
																outlet.isLoadShed_ManRestartRequired_enabled()? 1: 0,
																		outlet.isLoadShedThreshold_Pct_supported()? 1: 0));
			}
		}	
	}
	
	private class ShutdownExecutorThreadFactory implements ThreadFactory
	{
		private int theThreadCount = 1;

		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "ShutdownExecutor Thread-" + theThreadCount);
			// Daemon threads keep the pool from holding the JVM open.
			t.setDaemon(true);
			theThreadCount += 1;

			return t;
		}		
	}

	/**
	 * A runnable task to control the execution of the shutdown when Administrative SD is in progress 
	 */
	private class AdminShutdownTask implements Runnable
	{
		private int theAdminShutdownDelay ;
		private int theElapsedTimeInSecs ;
		private boolean theAbortShutdownTimerTask ;

		public AdminShutdownTask( int theAdminShutdownDelay )
		{
			super();
			this.theAdminShutdownDelay = theAdminShutdownDelay;
			this.theElapsedTimeInSecs = 0;
			this.theAbortShutdownTimerTask = false;
		}

		public void abort()
		{
			if (theLogger.isDebugEnabled())
			{
				theLogger.debug("theAbortShutdownTimerTask.abort() - called");
			}
			this.theAbortShutdownTimerTask = true;
		}

		@Override
		public void run()
		{
			// Counts whole seconds of sleep, not wall time. An interrupted sleep still counts as
			// one second.
			while ((theAbortShutdownTimerTask == false) && (theElapsedTimeInSecs < theAdminShutdownDelay))
			{				
				try {
					Thread.sleep(kSecondsToMS); //sleep for 1 second
				} catch (InterruptedException e) {
					// do nothing here, if someone interrupts the thread we just
					// continue as though time has elapsed
				}		
				theElapsedTimeInSecs++;

			}
			// An abort suppresses the FSM signal even if it arrives after the last sleep.
			if (theAbortShutdownTimerTask)
			{
				theLogger.info(String.format("AdminShutdownTimerTask aborted after %d secs (expected duration; %d)", theElapsedTimeInSecs, theAdminShutdownDelay));
			}
			else
			{
				// count down has expired, signal the shutdown timer event...
				theShutdownFSM.signalAdminShutdowndelayExpired();
			}
		}
	}

	/**
	 * A runnable task to count down the OS Shutdown delay
	 */
	private class OSShutdownTask implements Runnable
	{
		private long theOSShutdownStartTime;
		private long theOSShutdownDelay ;
		private long theElapsedTimeInSecs ;
		private IOSShutdown os_shutdown;

		public OSShutdownTask(int theOSShutdownDelay) {
			super();
			this.theOSShutdownStartTime = System.currentTimeMillis();
			this.os_shutdown = (IOSShutdown)DataModelRegistry.getDataModel(IOSShutdown.class);
			this.theOSShutdownDelay = theOSShutdownDelay;
			this.theElapsedTimeInSecs = 0;
		}

		@Override
		public void run()
		{
			// Elapsed time is measured from construction in whole seconds, so late ticks do not
			// stretch the delay.
			this.theElapsedTimeInSecs = (System.currentTimeMillis() - this.theOSShutdownStartTime)/kSecondsToMS;
			theLogger.debug(String.format("%d secs out of %d secs have elapsed during the OS Shutdown Delay countdown", theElapsedTimeInSecs,  theOSShutdownDelay));
			if (theElapsedTimeInSecs < theOSShutdownDelay)
			{
				// Verify that there is enough runtime left for the shutdown delays required,
				// and if not then start the OS shutdown immediately.
				if (!isSufficientRuntimeRemaining())
				{
					theLogger.info("Insufficient Runtime remaining for safe OS and Application Shutdown, starting OS Shutdown now.");
					theShutdownFSM.signalOSShutdownDelayExpired();
					// STOP THE COUNTDOWN TIMER
					theLogger.debug("Stopping OS Shutdown Timer");
					theOSShutdownTimerFuture.cancel(true);
				}
			}
			else
			{
				// count down has expired, signal the shutdown timer event...
				theShutdownFSM.signalOSShutdownDelayExpired();
			}
		}
		
		private boolean isSufficientRuntimeRemaining()
		{
			boolean isSufficientRuntimeRemaining = true;
			long remainingRuntime = -1;
			
			// Retrieve the Remaining Runtime
			try
			{
				String[] remainingRuntimefqun = theMicroLinkSlave.getFQUN(kRuntimeRemainingFQUN);
				if (remainingRuntimefqun.length > 0)
				{
					IUsageData data = theMicroLinkSlave.getData(remainingRuntimefqun[0]);
					if (data != null)
					{
						remainingRuntime = data.toLong();
						theLogger.debug("Remaining Runtime = " + remainingRuntime);
					}							
				}
			}
			catch (Exception e)
			{
				theLogger.error("Problem retrieving Remaining Runtime");
			}
				
			// An unknown runtime (-1) or an unreadable total delay counts as sufficient, so the
			// countdown carries on.
			if (remainingRuntime > -1) 
			{
				// Find Out how much total delay will be incurred during shutdown (OS and Application)
				int totalShutdownDelay = 0;
				
				if (os_shutdown != null)
				{
					totalShutdownDelay = os_shutdown.getTotalAppAndOSShutdownDuration();
				}
				else
				{
					theLogger.error("Unable to retrieve RuntimeRemainingShutdownThreshold.");
				}
				
				if (totalShutdownDelay < 0)
				{
					theLogger.error("Problem retrieving Total Shutdown delay");
				}
				else
				{
					theLogger.debug("Total Shutdown delay (OS and App Shutdown) = "+ totalShutdownDelay);
					
					if (remainingRuntime < totalShutdownDelay)
					{
						theLogger.info(String.format("Runtime remaining (%d secs) is less then the total Shutdown Delay (%d secs) therfore forcing hard shutdown", remainingRuntime, totalShutdownDelay));
						isSufficientRuntimeRemaining = false;
					}		
				}	
			}
			
			return isSufficientRuntimeRemaining;
		}
	}

	/**
	 * A runnable task to look up the local hostname in the background.
	 */
	private class HostNameLookupTask implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				if (theLogger.isDebugEnabled())
				{
					theLogger.debug("Establishing local hostname");
				}
				theHostName = IPUtils.getHostFQDN();
				if (theLogger.isDebugEnabled())
				{
					theLogger.debug("local hostname = " + theHostName);
				}
				
				// We have the hostname so set the OS Execution delay
				adjustOSExecutionDelay();
			}
			catch (Exception e)
			{
				// Could not resolve the local host name - fall back to the os name
				// and log the reason for this.
				if (theHostName == null || theHostName.isEmpty())
				{
					theHostName = System.getProperty("os.name");
					theLogger.debug("Could not resolve local hostname, falling back to os name: " + theHostName );
				}
				theLogger.warn("Hostname lookup failure due to: " + e.getLocalizedMessage());
				theLogger.warn(e);
			}
		}
	}

	/**
	 * A runnable task to control the execution of commands to the target outlet groups
	 */
	private class OutletGroupsShutdownTask implements Runnable
	{

		private int theOutletGroupsShutdownDelay = 0;
		private OutletCommandData theOutletCommandData;
		private int theElapsedTimeInSecs = 0; 
		private boolean theAbortOutletGroupsShutdownTimerTask = false;


		public OutletGroupsShutdownTask(int theOutletGroupsShutdownDelay, OutletCommandData outletCommandData) {
			super();
			this.theOutletGroupsShutdownDelay = theOutletGroupsShutdownDelay;
			this.theOutletCommandData = outletCommandData;
		}

		public void abort()
		{
			if (theLogger.isDebugEnabled())
			{
				theLogger.debug("OutletGroupsShutdownTask.abort() - called");
			}
			this.theAbortOutletGroupsShutdownTimerTask = true;
		}

		@Override
		public void run() {
			if (theOutletCommandData == null){
				theLogger.error("Outlet command data is null.");
			} else {
				theLogger.info(String.format("OutletGroupsShutdownTask started, delay = %d, command = %s", theOutletGroupsShutdownDelay, theOutletCommandData));
				while ((theAbortOutletGroupsShutdownTimerTask==false) && (theElapsedTimeInSecs < theOutletGroupsShutdownDelay))
				{				
					try {
						Thread.sleep(kSecondsToMS); //sleep for 1 second
					} catch (InterruptedException e) {
						// An interrupt, such as the cancel(true) in handleCancelNonPCBEShutdown,
						// aborts the countdown so no UPS command is sent.
						abort();
					}		
					theElapsedTimeInSecs++;
				}
				if (this.theAbortOutletGroupsShutdownTimerTask)
				{	
					theLogger.info(String.format("OutletGroupShutdownTask aborted after %d secs (expected duration; %d)", theElapsedTimeInSecs, theOutletGroupsShutdownDelay));			
				}
				else
				{
					// enough time has elapsed so issue the command to the UPS
					commandUPS(this.theOutletCommandData);
				}
			}			
		}
	}

	private class PCBEOutletTurnOffDelayMonitorTask implements Runnable
	{
		private String previous_log_statement = "";
		public void run()
		{
			ISwitchedOutletGroup pcbeOutlet = theOutletSystem.getPCBEOutletGroup();
			// REAFFIRM that the OS shutdown delay DM is consistent with the PCBE Tx Toff delay in the UPS
			if (pcbeOutlet == null ) {
				String log_statement = "PCBEOutletTurnOffDelayMonitorTask - Could not determine pcbe outlet";
				// Logs a repeated error only once until the message changes, since this runs every
				// 5 seconds.
				if(log_statement.equals(previous_log_statement) == false){
					previous_log_statement = log_statement;
					theLogger.error(log_statement);
				}
				return;
			} else {
				if (theOSShutdown == null) {
					theOSShutdown = (IOSShutdown)DataModelRegistry.getDataModel(IOSShutdown.class);
				}
				if (theOSShutdown != null){

					int sogTurnOffDelay = pcbeOutlet.getTurnOffCountdownSetting();
					int osShutdownDuration = theOSShutdown.getOSShutdownDuration();
					//If the PCBE outlet group Toff delay in the UPS differs from the configured OS Shutdown Duration
					//then adjust the UPS PCBE Outlet group Toff to match the configured OS Shutdown Duration
					if(sogTurnOffDelay != osShutdownDuration){
						theLogger.info(String.format(
								"The PCBE Outlet group Toff delay (%d) stored in the UPS does not match the value stored in PCBE for safe OS Shutdown (time required = %d), adjusting the TOff to be: %d", 
								sogTurnOffDelay,
								osShutdownDuration,
								osShutdownDuration));
						theEventGenerator.logPcbeOutletGroupToffDelayAdjusted(pcbeOutlet, sogTurnOffDelay, osShutdownDuration);
						pcbeOutlet.setTurnOffCountdownSetting(osShutdownDuration);
					}
				} else {
					theLogger.debug("Unable to retrieve OSShutdown DM");
				}
			}
		}
	}

	/**
	 * Periodically queries the Outlet status to confirm that PCBE (the OSM/OSA components) are aware that
	 * PCBE Outlet is shutting down. Trigger Shutdown FSM if this isn't the case.
	 * The period of this monitor is 500ms. 
	 */
	private class PCBEOutletMonitorTask implements Runnable 
	{		
		private ArrayList<Integer> theCachedStatusForOEMDebug = new ArrayList<Integer>();
		private String previous_log_statement = "";
		private String previous_log_statement2 = "";
		
		public void run()
		{
			long status = 0;
			ISwitchedOutletGroup pcbeOutlet = theOutletSystem.getPCBEOutletGroup();
			if (pcbeOutlet == null )
			{
				String log_statement = "PCBEOutletMonitorTask - Could not determine pcbe outlet";
				if(log_statement.equals(previous_log_statement) == false){
					previous_log_statement = log_statement;
					theLogger.error(log_statement);
				}
				return;
			}
			if (theLogger.isInfoEnabled()) {
				String log_statement = String.format("PCBEOutletMonitorTask - pcbeOutlet: %s", pcbeOutlet.getOutletName());
				// The outlet name is logged only when it changes. This shares the dedup field with
				// the missing-outlet error.
				if(log_statement.equals(previous_log_statement) == false){
					previous_log_statement = log_statement;
					theLogger.info(log_statement);
				}
			}
			
			logStatusChangeForOEMs(theCachedStatusForOEMDebug);
			
			// SAFETY - turn PCBE off if the Outlet is shutting down (source external to us?)
			if (pcbeOutlet != null)
			{
				status = pcbeOutlet.getOutletStatus();
			}
			// An outlet shutting down from outside starts the FSM. Once the OS shutdown is in
			// progress this is only logged once.
			if (theOutletSystem.isOutletShuttingDown(status))
			{
				// The outlet that we should be turning off is shutting down already...
				// so assume that we need to shutdown
				if (theShutdownFSM.getShutdownState()!=ShutdownState.OS_SD_IN_PROGRESS)
				{
					theLogger.warn("PCBE outlet is turning off; by non PCBE source.");
					theEventGenerator.logPCBETurningOff();
					theShutdownFSM.signalExternalSlaveShutdownReceived();
				} else { // the OS shutdown is already in progress, just log it once
					String log_statement = "PCBE outlet is turning off";
					if(log_statement.equals(previous_log_statement2) == false){
						previous_log_statement2 = log_statement;
						theLogger.warn(log_statement);
					}
				}
			}
		}
	}
}
