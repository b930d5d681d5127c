package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSCommunicator;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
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
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.OutletDelayException;
import com.meldevo.m11.application.IPUtils;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownFSM;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownScheduledFutureHolder;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownState;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IShutdownFSM;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IShutdownStateChangeListener;
import com.meldevo.m11.components.shutdowner.ITriggerConsumer;
import com.meldevo.m11.components.Shutdowner.ShutdownTimer;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.util.OutletCommandData;
import com.meldevo.util.analytics.AnalyticsService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  NewShutdownHandler schedules the delay before Shutdown and calls
 *  the shutdown enclosure
 *  
 */
public class NewShutdownHandler implements IShutdownHandler, ITriggerConsumer, IShutdownStateChangeListener
{
	private static final Logger theLogger = LogManager.getLogger(NewShutdownHandler.class);
	
	//Special Value used for Simple Signaling when Turning Off UPS
	private static final int kSimpleSignalingTurnOffWithDelay = 16772; //0X4184
	
	private static final int kZeroTimerTaskDelay = 0;
	private static final int kPCBEOutletMonitorTimerTaskPeriod = 500;
	private static final int kPCBEOutletTurnOffDelayMonitorTimerTaskPeriod = 5;
	private static final long kSecondsToMS = 1000;
	private static final String kRuntimeRemainingFQUN = "//collection[@name='BatterySystem']/usage[@name='RunTimeRemaining']/fqun";

	//ScheduledThreadPool core size
	private static final int kScheduledThreadPoolCoreSize = 10;

	private static final String theResourceBundle = "com.meldevo.m11.components.Shutdowner.I18N.ShutdownFormatters";

	//the amount of time to wait before terminating M11 after shutting down.
	private static final long kDelayBeforeTerminatingM11 = 2000; // 2 seconds
	
	//states
	private final IShutdownFSM theShutdownFSM = new ShutdownFSM(this);
	
	//the current ShutdownNow request
	private ShutdownNow theShutdownNow;
	
	// data models
	private IMicroLinkSlave theMicroLinkSlave;
	private IEventGenerator theEventGenerator;
	private IPCBESettings thePCBESettings;
	private IOutletSystem theOutletSystem;
	private IUPSCapabilities theUPSCapabilities;
	private IOSShutdown theOSShutdown;
	
	private int theSequenceNumber = 0;
	private String theHostName = "";
	
	private ScheduledThreadPoolExecutor theShutdownExecutorService;
	
	//holds the AdminShutdownTask instance
	private AdminShutdownTask theAdminShutdownTimerTask;
	
	//holds the OSShutdownTask instance
	private OSShutdownTask theOSShutdownTimerTask;
	
	//holds the scheduled OSShutdownTask future
	private ScheduledFuture<?> theOSShutdownTimerFuture;
	
	//holds the list of event driven shutdown timers
	private CopyOnWriteArrayList<ShutdownTimer> theEventDrivenShutdownTimers;
	
	//holds the list of outlet groups shutdown futures (e.g. for non-PCBE shutdown)
	private CopyOnWriteArrayList<IShutdownScheduledFutureHolder> theOutletGroupsShutdownFutureHolders;
	
	//holds the cause that started the last event driven shutdown
	private ObjectId theEventDrivenShutdownCause;
	
	//AgentHSM retrieval
	private IAgentHsm theAgentHSM;

	private static final int kSizeOfByte = 8;
	private static final int kByteMask = 255;

	/**
	 * Constructor
	 * @param aMicroLinkSlave
	 */
	public NewShutdownHandler(IMicroLinkSlave aMicroLinkSlave)
	{
		theLogger.info("creating NewShutdownHandler");
		
		theMicroLinkSlave = aMicroLinkSlave;
		theShutdownExecutorService = new ScheduledThreadPoolExecutor(kScheduledThreadPoolCoreSize, new ShutdownExecutorThreadFactory());
		theEventDrivenShutdownTimers = new CopyOnWriteArrayList<ShutdownTimer>();
		theOutletGroupsShutdownFutureHolders = new CopyOnWriteArrayList<IShutdownScheduledFutureHolder>();
		
		// Missing data models are only logged here. Later uses of theOutletSystem,
		// theEventGenerator or theOSShutdown assume they were found.
		initDataModels();
		
		theLogger.info("Current Shutdown State: " + theShutdownFSM.getShutdownState());
		// The FSM runs on one of the pool threads. It is submitted before the periodic tasks that
		// signal it.
		theShutdownExecutorService.execute(theShutdownFSM);
		theLogger.warn("Shutdown FSM created");
	
		theShutdownExecutorService.schedule(new HostNameLookupTask(), kZeroTimerTaskDelay, TimeUnit.SECONDS);	
		
		// Polls the PCBE outlet every 500 ms for a turn-off coming from outside this handler.
		theShutdownExecutorService.scheduleAtFixedRate(new PCBEOutletMonitorTask(), kZeroTimerTaskDelay, kPCBEOutletMonitorTimerTaskPeriod, TimeUnit.MILLISECONDS);
		// Checks every 5 s that the PCBE outlet Toff still matches the OS shutdown duration.
		theShutdownExecutorService.scheduleAtFixedRate(new PCBEOutletTurnOffDelayMonitorTask(), kZeroTimerTaskDelay, kPCBEOutletTurnOffDelayMonitorTimerTaskPeriod, TimeUnit.SECONDS);

	}	
	
	/**
	 * This method sets the OSShutdownDelay to the largest value in the command file OSShutdownDelay tags
	 * when the two differ
	 */
	private void adjustOSExecutionDelay() 
	{
		if (theOSShutdown != null)
		{
			int currentOSShutdownDelay = theOSShutdown.getOSShutdownDelay();
			int largestOSShutdownDelayFromCommandFile = theOSShutdown.getLargestCommandFileDurationValue();

			// Any difference, up or down, is replaced by the largest command-file value.
			if ((currentOSShutdownDelay != largestOSShutdownDelayFromCommandFile))
			{
				theLogger.info(String.format("Adjusting OS SD Delay from %d secs to %d secs", currentOSShutdownDelay, largestOSShutdownDelayFromCommandFile));
				try
				{
					theOSShutdown.setOSShutdownDelay(largestOSShutdownDelayFromCommandFile);
				}
				catch (DataModelException e) 
				{
					theLogger.info("adjustOSExecutionDelay() - unable to set OSShutdownDelay to: " + largestOSShutdownDelayFromCommandFile);
				}
			}
		}
	}

	@Override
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
		ShutdownState aShutdownState = theShutdownFSM.getShutdownState();
	
		//true while the application or OS shutdown is in progress
		return ((aShutdownState == ShutdownState.APP_SD_IN_PROGRESS) || (aShutdownState == ShutdownState.OS_SD_IN_PROGRESS) );
	}
	

	public synchronized void handleShutdownNowSet(ShutdownNow aShutdownNow)	throws DataModelException
	{
		if(aShutdownNow == null)
		{				
			theLogger.error("handleShutdownNowSet() - NULL passed in");
			return;
		}
		
		if(theLogger.isDebugEnabled())
		{
			theLogger.debug(String.format("handleShutdownNowSet(%s) - called", aShutdownNow));
		}
		
		ArrayList<Integer> outletGroupsToBeShutdown = aShutdownNow.getTargetOutlets();
		
		int currentMaxCombinedOffDelay_M1;
		// This is computed on the caller's list, before the empty-list fallback below replaces it.
		currentMaxCombinedOffDelay_M1 = theOutletSystem.getMaxTotalOffDelay( outletGroupsToBeShutdown);

		
		// If OUTLET_COMMAND_REBOOT command and new Stay Off Delay is less than current combined delay return error, can't vote down Stay_Off_Delay
		theLogger.debug("shutoff type: " + aShutdownNow.getShutoffType() + " maxCombinedOffDelays_M1: " + currentMaxCombinedOffDelay_M1);
		// A reboot cannot shorten the stay-off below the largest combined off delay already
		// pending for these groups. For example, a restart delay of 100 s against a pending 300 s
		// is rejected.
		if( aShutdownNow.getShutoffType().equals( InverterShutoffType.kUPSRestartsAfterDelay ) && 
				aShutdownNow.getRestartDelay() < currentMaxCombinedOffDelay_M1 )
		{
			theLogger.error("Stay Off Delay is less than current value, cannot vote down");
			throw new OutletDelayException("Stay Off Delay is less than current value, cannot vote down");
		}
		
		//If no OutletGroups were passed in. Check the Configured Target targets value
		if((outletGroupsToBeShutdown == null) || (outletGroupsToBeShutdown.isEmpty()))
		{
			theLogger.info("handleShutdownNowSet() - No Outlet Groups passed in, using the configured target outlet groups.");
			
			//use the configured target outlet groups
			ArrayList<Integer> targetOutlets;
			targetOutlets =  theOutletSystem.getTargetOutlets();
			
			if(targetOutlets != null && (!targetOutlets.isEmpty()))
			{
				outletGroupsToBeShutdown = targetOutlets;
			}
		}
	
		//Check if we should be invoking the PCBE OS/Application Shutdown mechanism
		boolean containsPCBEOutletGroup = theOutletSystem.containsPCBEOutletGroup(outletGroupsToBeShutdown);
		
		//If the PCBE outlet group is not part of this Shutdown, do NOT perform App Shutdown or OS Shutdown code
		if( ! containsPCBEOutletGroup)
		{	
			theLogger.debug( "the PCBE outlet group is not part of this shutdown, skip APP/OS SD code." );
			
			//Let the UPS handle the commanding of non-PCBE outlet groups.
			OutletCommandData aOutletCommandData = new OutletCommandData();
			aOutletCommandData.setCommand(constructOutletGroupCommand(aShutdownNow));
			aOutletCommandData.setStayOffDelay(aShutdownNow.getRestartDelay());
			aOutletCommandData.setTargetedOutlets(outletGroupsToBeShutdown);
			
			//Create the non-PCBE outletGroup's shutdown task
			OutletGroupsShutdownTask aOutletGroupsShutdownTask = new OutletGroupsShutdownTask(aShutdownNow.getShutdownDelay(), aOutletCommandData);
			
			//Create the Shutdown Future Holder
			ShutdownScheduledFutureHolder aOutletGroupsShutdownFutureHolder = new ShutdownScheduledFutureHolder();
			// The identifier is the creation time in milliseconds. Two requests in the same
			// millisecond share an id, and the lookup below returns the last match.
			aOutletGroupsShutdownFutureHolder.setIdentifier(System.currentTimeMillis());
			aOutletGroupsShutdownFutureHolder.setShutdownTime(aShutdownNow.getShutdownTime());
			aOutletGroupsShutdownFutureHolder.setRestartDelay(aShutdownNow.getRestartDelay());
			aOutletGroupsShutdownFutureHolder.setTargetOutlets(outletGroupsToBeShutdown);
			
			// Cleaning, scheduling and adding happen under one lock, so a concurrent clean never
			// sees a holder with no future yet.
			synchronized(theOutletGroupsShutdownFutureHolders)
			{
				//clean up the Shutdown Futures no longer active
				cleanOutletGroupShutdownFutures();
				
				//run the task 'now'
				ScheduledFuture<?> aScheduledFuture = theShutdownExecutorService.schedule(aOutletGroupsShutdownTask, kZeroTimerTaskDelay, TimeUnit.SECONDS);
				
				//set the future of the running job on the holder
				aOutletGroupsShutdownFutureHolder.setScheduledFuture(aScheduledFuture);
				
				//add the future on the internal collection to support cancellations on
				//triggers
				theOutletGroupsShutdownFutureHolders.add(aOutletGroupsShutdownFutureHolder);
			}
		}
		else //the PCBE outlet group is part of this Shutdown
		{
			if(theLogger.isDebugEnabled())
				theLogger.debug("the PCBE outlet group IS part of this shutdown, invoking Shutdown FSM.");
			
			//cancel any pending trigger
			theShutdownFSM.signalClearShutdownNow();
			
			theShutdownNow = aShutdownNow;			
			// Identifies this request in the warn logs. It is never reset.
			theSequenceNumber++;

			theShutdownFSM.signalShutdownNowReceived();
			
			StringBuilder sb = new StringBuilder();
			if (theShutdownNow.getTargetOutlets() != null)
			{
				for (Integer outletNumber : theShutdownNow.getTargetOutlets())
				{
					sb.append(outletNumber).append(",");
				}
			}
			String strLastChar = sb.toString();
			int nLastCommaIndex = strLastChar.lastIndexOf(",");
			// Drops the trailing comma. An empty outlet list is shown as "default".
			if (strLastChar.length() > 0)
			{
				if (nLastCommaIndex == strLastChar.length() - 1)
					sb.deleteCharAt(strLastChar.length() - 1);
			}
			else
			{
				sb.append("default");
			}
			
			String msg1 = "Setting ShutdownNow. Sequence number: " + theSequenceNumber + " (ShutdownHandler)";
			String msg2 = "ShutdownDelay = " + theShutdownNow.getShutdownDelay() + ", ";
			msg2 += "RestartDelay = " + theShutdownNow.getRestartDelay();
			msg2 += ", ShutoffType = " + theShutdownNow.getShutoffType() + " OutletGroups = " + sb + " (ShutdownHandler)";
			theLogger.warn(msg1);
			theLogger.warn(msg2);
		}
	}
	
	private OutletGroupCommand constructOutletGroupCommand(ShutdownNow aShutdownNow)
	{
		OutletGroupCommand theCommand = OutletGroupCommand.NO_ACTION;
		
		if(aShutdownNow == null)
		{				
			theLogger.info("constructOutletGroupCommand() - null passed in.");
			
			return theCommand;
		}
		
		int shutoffType = aShutdownNow.getShutoffType();
		
		if ( shutoffType == InverterShutoffType.kUPSRemainsOff.intValue() )
		{
			theCommand = OutletGroupCommand.OFF_DELAY;
		}
		else if ( shutoffType == InverterShutoffType.kUPSRestartsOnPowerReturn.intValue() )
		{
			theCommand = OutletGroupCommand.SHUTDOWN_DELAY;
		}
		else if ( shutoffType == InverterShutoffType.kUPSRestartsAfterDelay.intValue() )
		{
			theCommand = OutletGroupCommand.REBOOT_DELAY;
		}
		else if ( shutoffType == InverterShutoffType.kUPSNoInverterShutoff.intValue() )
		{
			theCommand = OutletGroupCommand.NO_ACTION;
		}
		
		return theCommand;
	}
	
	private int constructInverterShutoffType(OutletGroupCommand aOutletGroupCommand)
	{
		int theShutoffType = InverterShutoffType.kUPSNoInverterShutoff; 
		
		switch (aOutletGroupCommand)
		{
			case OFF_DELAY:
				theShutoffType = InverterShutoffType.kUPSRemainsOff;
				break;
			case SHUTDOWN_DELAY:
				theShutoffType = InverterShutoffType.kUPSRestartsOnPowerReturn;
				break;
			case REBOOT_DELAY:
				theShutoffType = InverterShutoffType.kUPSRestartsAfterDelay;
				break;
			case NO_ACTION:	
				theShutoffType = InverterShutoffType.kUPSNoInverterShutoff;
				break;
			default:
				theShutoffType = InverterShutoffType.kUPSNoInverterShutoff;
				break;
		}
		
		return theShutoffType;	
	}

	/**
	 * Invoke handleShutdownNowSet()
	 * unless cannot because admin shutdown is in progress
	 */
	@Override
	public synchronized boolean handleScheduledShutdownSet(ShutdownNow aShutdownNow) throws DataModelException
	{
		ShutdownState aShutdownState = theShutdownFSM.getShutdownState();
		//accept unless an admin shutdown is pending or the application shutdown is in progress
		if(aShutdownState != ShutdownState.ADMIN_SD_PEND && 
		    aShutdownState != ShutdownState.EV_ADM_SD_PEND && 
		    aShutdownState != ShutdownState.APP_SD_IN_PROGRESS)
		{
			handleShutdownNowSet(aShutdownNow);
			return true;
		}
		else
		{
			theLogger.info(String.format("handleScheduledShutdownSet() - rejecting request because admin shutdown is in progress (shutdown state: %s)", aShutdownState));
			return false;
		}
	}
	
	public synchronized void handleCommandedShutdownSet(OutletCommandData aOutletCommandData)	throws DataModelException
	{
		if((aOutletCommandData == null) || (theOutletSystem == null)) {
			return;
		}

		ArrayList<Integer> targetedOutlets = aOutletCommandData.getTargetedOutlets();
		OutletGroupCommand command = aOutletCommandData.getCommand();
		
		if( command == null )
		{
			theLogger.info("no command in OutletCommandData");
			return;
		}
		
		if( targetedOutlets == null )
		{
			theLogger.info("no target outlets in OutletCommandData");
			return;
		}
		
		theLogger.info(String.format("handleCommandedShutdownSet() - command =  %s, contains PCBE OG = %b", command, theOutletSystem.containsPCBEOutletGroup(targetedOutlets)));
					
		// If the PCBE outlet group is a target
		if( theOutletSystem.containsPCBEOutletGroup(targetedOutlets) && 
			command.isOffShutdownRebootCommand() && 
			! command.isImmediate() )
		{	
			// Convert the OutletCommandData into a ShutdownNow
			int shutoffType = constructInverterShutoffType( command );
			// -1 fills the fields a commanded request does not carry.
			theShutdownNow = new ShutdownNow( -1, shutoffType, -1, targetedOutlets );
			theShutdownFSM.signalPCBEOutletGroupTurnOffCommandReceived();
		}
		else
		{	
			commandUPS(aOutletCommandData);
		}
	}
	
	public synchronized void handleCancelShutdownNowSet()
	{
		if(theLogger.isDebugEnabled())
		{
			theLogger.debug("handleCancelShutdownNowSet() - called");
		}
		
		theShutdownFSM.signalClearShutdownNow();
	}
	
	public synchronized void handleCancelNonPCBEShutdown(long aOutletGroupsShutdownFutureIdentifier)
	{
		if(theLogger.isDebugEnabled())
		{
			theLogger.debug("handleCancelNonPCBEShutdown() - called");
		}
		
		IShutdownScheduledFutureHolder aIShutdownScheduledFutureHolder = getOutletGroupsShutdownFutureHolder(aOutletGroupsShutdownFutureIdentifier);	
		if(null == aIShutdownScheduledFutureHolder)
		{
			theLogger.info("No Shutdown is in progress for uid: " + aOutletGroupsShutdownFutureIdentifier);
		}
		else
		{
			// cancel(true) interrupts a running task's sleep. The task treats that as an abort and
			// skips the UPS command.
			if(!aIShutdownScheduledFutureHolder.getScheduledFuture().cancel(true))
			{
				theLogger.info("Could not cancel Shutdown in progress for uid: " + aOutletGroupsShutdownFutureIdentifier);
			}
			
			//make sure we clean the the Outlet Groups Shutdown Futures related to non-PCBE shutdowns
			cleanOutletGroupShutdownFutures();
		}
	}

	public synchronized ShutdownNow getShutdownNow()
	{
		return theShutdownNow;
	}
	
	public void eventdrivenShutdown(ObjectId aShutdownCause)
	{		
		theLogger.info("Event Trigger Timer expired for Event: " + aShutdownCause);
		
		if(theShutdownNow != null)
		{
			// An expired event trigger overrides any pending admin request. exitAppShutdownInProgr
			// then uses the configured UPS shutdown type.
			theShutdownNow = null;
			
			theLogger.info("eventdrivenShutdown() - Event Trigger has expired, clearing Admin Shutdown information.");
		}
		
		theEventDrivenShutdownCause = aShutdownCause;
		theShutdownFSM.signalEventShutdownDelayExpired();
	}

	
	/**
	 * Returns the list of outlet groups shutdown futures
	 */
	public CopyOnWriteArrayList<IShutdownScheduledFutureHolder> getOutletGroupsShutdownFutureHolders()
	{
		//first clean up any pending shutdown futures that are not active anymore.
		cleanOutletGroupShutdownFutures();
		
		return theOutletGroupsShutdownFutureHolders;
	}
	
	/**
	* Returns the IShutdownScheduledFutureHolder for the specified identifier
	* 
	* @param aOutletGroupsShutdownFutureHolderIdentifier
	* @return IShutdownScheduledFutureHolder
	*/
	public synchronized IShutdownScheduledFutureHolder getOutletGroupsShutdownFutureHolder(long aOutletGroupsShutdownFutureHolderIdentifier)
	{
		IShutdownScheduledFutureHolder aIShutdownScheduledFutureHolder = null;
		
		for(IShutdownScheduledFutureHolder anIShutdownScheduledFutureHolder : theOutletGroupsShutdownFutureHolders)
		{
			if(anIShutdownScheduledFutureHolder.getIdentifier() == aOutletGroupsShutdownFutureHolderIdentifier)
			{
				aIShutdownScheduledFutureHolder = anIShutdownScheduledFutureHolder;
			}
		}
		
		return aIShutdownScheduledFutureHolder;
	}
	/**
	 * Sends a command signal for outlet group(s) to turn off or on with defined delays 
	 * 
	 * @param aOutletCommandData
	 */
	private void commandUPS(OutletCommandData aOutletCommandData)
	{
		if(theLogger.isDebugEnabled())
		{
			theLogger.debug(String.format("commandUPS(%s) - called", aOutletCommandData));
		}
		
		if(aOutletCommandData == null)
		{
			theLogger.error("commandUPS() - null passed in, NOT sending UPS command");

			return;
		}
		
		OutletGroupCommand theUPSCommand = aOutletCommandData.getCommand();
		
		if(theUPSCommand == null)
		{
			theLogger.error("commandUPS() - unable to retrieve OutletGroupCommand, defaulting to SHUTDOWN_DELAY");
			
			// A missing command defaults to SHUTDOWN_DELAY rather than being dropped.
			theUPSCommand = OutletGroupCommand.SHUTDOWN_DELAY;
		}		
		
		// Falls back to the configured target outlets when the command names none or an empty
		// list.
		ArrayList<Integer> theTargetOutlets = theOutletSystem.getTargetOutlets();
		
		if(	aOutletCommandData.getTargetedOutlets() != null && 
				aOutletCommandData.getTargetedOutlets().size() > 0	)
		{
			theTargetOutlets = aOutletCommandData.getTargetedOutlets();
		}
		int aStayOffDelay = aOutletCommandData.getStayOffDelay();
		theLogger.warn("SmartSignal shutdown type and delay: " + theUPSCommand + ", " + aStayOffDelay + ", targeted outlets: " + theTargetOutlets);

		IUPSCapabilities aUPSCapabilities = DataModelRegistry.getDataModel( IUPSCapabilities.class );
		assert ( aUPSCapabilities != null );
		
		if(!aUPSCapabilities.isSimpleSignalling())
		{	
			try
			{
				// Stay-off delays are set only for a reboot with a positive delay. Every other
				// command is issued straight to the target outlets.
				if(OutletGroupCommand.REBOOT_DELAY.equals( theUPSCommand ) && aStayOffDelay > 0)
				{	
					if( theUPSCapabilities.isUPSLinkUPS() || theUPSCapabilities.isBackUPS() )
					{
						//Set the MainOutletGroup Stay Off Delay
						//theTargetOutlets will be ignored as uS-Link and Back-UPS 
						//does not support the OG shutdown properties from the "main" outlet group.
						theOutletSystem.getMainOutletGroup().setStayOffCountdown( aStayOffDelay );
					}
					else
					{		
						//Remove the target outlets that are already in an invalid state
						ArrayList<Integer> theValidTargetOutlets = theOutletSystem.removeTargetOutletsInInvalidState( theUPSCommand, theTargetOutlets );
								
						//Retrieve the target outlet groups	
						ArrayList<ISwitchedOutletGroup> theTargetOutletGroups = theOutletSystem.getOutletGroups( theValidTargetOutlets );
						
						//Set PCBE the appropriate delays												
						//Get PCBE's OSShutdownDelay
						int os_shutdown_delay = 0;
								
						if( theOutletSystem.containsPCBEOutletGroup( theValidTargetOutlets ) && theOSShutdown != null)
						{
							os_shutdown_delay = theOSShutdown.getOSShutdownDelay();
						}
						
						// The order depends on the device. On a non-Lynx DSP, the command is
						// issued before the stay-off delays are adjusted; on a Lynx DSP, it is
						// issued after, so the new delays go out with it.
						if(!theMicroLinkSlave.isLynxDSP()){
							theOutletSystem.issueCommandToTargetOutlets(theUPSCommand, theTargetOutlets);
						}
						
						//Set the proper Stay Off Delays
						//Get Max SOG Off Delays based on the saved values
						int os_max_sog_off_delay = theOutletSystem.getMaxSogTurnOffDelay( theTargetOutlets );
														
						int target_outlet_off_delay;
						int stay_off_sog_delay;
						int delay_adjustment;
							
						for( ISwitchedOutletGroup theOutletGroup : theTargetOutletGroups )
						{	
							//Get the Outlet Group settings	
							target_outlet_off_delay = theOutletGroup.getTurnOffCountdownSetting();
							int stay_off_delay = theOutletGroup.getStayOffCountdownSetting();
										
							//Calculate the Stay Off Delay Adjustment
							if( theOutletGroup.isMainOutlet() )
							{
								// The main group also waits for the longest switched-group
								// turn-off. For example, a 600 s requested delay minus 120 s OS,
								// 60 s max SOG and 30 s own Toff gives 390 s.
								delay_adjustment = aStayOffDelay - os_shutdown_delay - os_max_sog_off_delay- target_outlet_off_delay;
							}
							else
							{
								delay_adjustment = aStayOffDelay - os_shutdown_delay - target_outlet_off_delay;	
							}
							stay_off_sog_delay = delay_adjustment;
									
							if(theLogger.isDebugEnabled())
								theLogger.info( String.format( "Adjusting Stay Off delay = outlet group - scheduled off time - App SD Duration - max SOG Toff - OG TOffD - OG Stored SOffD - OG Adjusted SOffD = %s - %d - %d - %d - %d - %d - %d", theOutletGroup.getOutletLabel(), aStayOffDelay, os_shutdown_delay, os_max_sog_off_delay, target_outlet_off_delay, stay_off_delay, stay_off_sog_delay ) );
											
							//Set each Off Delay on the Dormant Outlet Group Setting
							if( stay_off_sog_delay > stay_off_delay )
							{
								theOutletGroup.setStayOffCountdown( stay_off_sog_delay );
							}
						}
						if(theMicroLinkSlave.isLynxDSP()){
							// Send signal to turn off selected outlets with their new Stay Off Delay
							theOutletSystem.issueCommandToTargetOutlets( theUPSCommand, theTargetOutlets );
						}
					}
				}
				else
				{	
					//Send signal to turn off selected outlets with no Stay Off Delay
					theOutletSystem.issueCommandToTargetOutlets( theUPSCommand, theTargetOutlets );
				}
			}
			catch( Exception e )
			{
				theLogger.warn(e);
			}
		}
		else
		{	
			/** If it is an OutletGroup shutdown command, we will always want to turn off the UPS for simple signaling.
			 */ 
			theLogger.info("SimpleSignaling - Current Command: " + theUPSCommand);
			
			IUPSCommunicator theUPSCommunicator = DataModelRegistry.getDataModel( IUPSCommunicator.class );
			
			if( theUPSCommunicator != null)
			{
				// Simple signaling can only turn the UPS off. Shutdown commands are sent as a
				// turn-off, so the UPS will not restart on power return, and other commands are
				// ignored.
				if( theUPSCommand.isOffImmediately() || theUPSCommand.isOffDelay() ||
						theUPSCommand.isShutdownImmediately() || theUPSCommand.isShutdownDelay() )
				{		
					//Send Turn Off Signal
					try
					{
										
						if( theUPSCommand.isOffImmediately() || theUPSCommand.isOffDelay()  )
						{
							theLogger.info("SimpleSignaling - Commanding UPS to 'Turn Off'");
						}
						else
						{
							theLogger.error("SimpleSignaling does not support 'Shutdown' and will NOT restart on power return.  Commanding UPS to 'Turn Off' instead.");
						}
						
						// Sent as two big-endian bytes, as packed by convertFromDouble.
						theUPSCommunicator.writeToDevice( "02:04.B5", convertFromDouble( kSimpleSignalingTurnOffWithDelay ) );
					
						theLogger.info("SimpleSignaling - Commanding UPS to 'Turn Off' - Request successfully sent to UPS.");
					}
					catch ( DeviceLockException e )
					{	
						theLogger.error("SimpleSignaling - Commanding UPS to 'Turn Off' - Error: " + e.getMessage());
					}
					catch( DeviceClosedException e )
					{
						theLogger.error("SimpleSignaling - Commanding UPS to 'Turn Off' - Error: " + e.getMessage());
					}
					catch( InvalidValueException e )
					{
						theLogger.error("SimpleSignaling - Commanding UPS to 'Turn Off' - Error: " + e.getMessage());
					}
					catch( InvalidObjectIdException e )
					{
						theLogger.error("SimpleSignaling - Commanding UPS to 'Turn Off' - Error: " + e.getMessage());
					}
					catch( CommunicationException e )
					{
						theLogger.error("SimpleSignaling - Commanding UPS to 'Turn Off' - Error: " + e.getMessage());
					}
				} // End Turn Off checks
			} 
			else
			{
				theLogger.error("SimpleSignaling - Can not retrieve the IUPSCommunicator DM to 'Turn Off' UPS.");
			}
		}
	}
		
	/**
	 * Initializes the data models that are used within the shutdowner
	 */
	private void initDataModels()
	{
		if(null == theEventGenerator)
		{
			theEventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);

			if(theEventGenerator == null)
			{
				theLogger.info("Cannot retrieve Event Generator data model");
			}
		}

		if(null == thePCBESettings)
		{
			thePCBESettings = DataModelRegistry.getDataModel(IPCBESettings.class);

			if(thePCBESettings == null)
			{
				theLogger.info("Cannot retrieve the OS Shutdown data model");
			}
		}

		if(null == theOutletSystem)
		{
			theOutletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);

			if(theOutletSystem == null)
			{
				theLogger.info("Cannot retrieve the Outlet system data model");
			}
		}
		
		if(null == theUPSCapabilities)
		{
			theUPSCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);

			if(theUPSCapabilities == null)
			{
				theLogger.info("Cannot retrieve the UPS Capabilities data model");
			}
		}
		
		if(null == theOSShutdown)
		{
			theOSShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);
			if( theOSShutdown == null )
			{
				theLogger.info("Cannot retrieve the OS Shutdown data model");
			}
		}
	}
	
	private boolean isHibernateActive()
	{
		boolean retVal = false;
		
		//OS shutdown type 1 is hibernate
		if((theOSShutdown.getOSShutdownType() == 1))
			retVal = true;
		
		return retVal;
	}

	@Override
	public void adminShutdownCancelled()
	{
		if(theLogger.isDebugEnabled())
		{
			theLogger.debug("adminShutdownCancelled() - called");
		}

		if(theShutdownNow != null)
		{
			theEventGenerator.logAdministrativeShutdown(false);

			theEventGenerator.logAdminShutdownCancelled(theShutdownNow.getShutdownTime(), true, isHibernateActive());
			
			//Since we're overwriting the shutdown data, log the pending shutdown cancelled
			String msg = "Replacing a pending ShutdownNow. Sequence number: " + theSequenceNumber + " (ShutdownHandler)";	
			theLogger.warn(msg);

			theEventGenerator.logAdminShutdownCancelled(theShutdownNow.getShutdownTime(), false);

			theShutdownNow = null;
		}
		else
		{
			theLogger.error("adminShutdownCancelled() - expected a 'theShutdownNow' !!");
		}
		
		// Aborting only sets a flag, so the countdown ends within about one second. Clearing
		// theShutdownNow first means a late expiry finds no request.
		if(theAdminShutdownTimerTask != null)
		{
			theAdminShutdownTimerTask.abort();
		}
	}

	@Override
	public void enterAdminShutdownPend()
	{
		if(theLogger.isDebugEnabled())
		{
			theLogger.debug("enterAdminShutdownPend() - called");
		}

		// start the count down
		if(theShutdownNow != null)
		{
			theLogger.info("about to send admin shutdown started event through event generator");
			theEventGenerator.logAdminShutdownStarted(theShutdownNow.getShutdownTime(), isHibernateActive());

			int theAdminShutdownDelay = theShutdownNow.getShutdownDelay();
			
			// No pending event is logged for a zero delay, but the task is still submitted and
			// expires at once.
			if(theAdminShutdownDelay != 0) //no pending event for a 0 delay
			{			
				theEventGenerator.logAdminShutdownPending(theAdminShutdownDelay, isHibernateActive());
			}
			
			String msg = "AdminShutdown is pending for " + theAdminShutdownDelay + " seconds. (ShutdownHandler)";
			theLogger.warn(msg);
			
			theLogger.info(String.format("enterAdminShutdownPend() - Counting down %d seconds", theAdminShutdownDelay));
			
			theAdminShutdownTimerTask = new AdminShutdownTask(theAdminShutdownDelay);
			
			if(theAdminShutdownTimerTask != null)
			{
				theShutdownExecutorService.submit(theAdminShutdownTimerTask);
			}
		}
		else
		{
			theLogger.error("enterAdminShutdownPend() - expected a 'theShutdownNow' !!");
		}
	}

	@Override
	public void enterAppShutdownInProgr()
	{
		if(theLogger.isDebugEnabled())
		{
			theLogger.debug("entering APP_SD_IN_PROGR State");
		}

		// make sure nothing is pending before we start up the OS shutdown delay
		theEventGenerator.logAdminShutdownPendingCancelled();

		theEventGenerator.logShutdownStarting();

		// Get PCBE's OSShutdownDelay
		int theOSShutdownDelay = theOSShutdown.getOSShutdownDelay();
		
		theLogger.info(String.format("enterAppShutdownInProgr() - Counting down %d seconds", theOSShutdownDelay));
		
		theOSShutdownTimerTask = new OSShutdownTask(theOSShutdownDelay);
		
		if(theOSShutdownTimerTask != null)
		{
			//schedule the OSShutdownTimerTask to run every second.
			theOSShutdownTimerFuture = theShutdownExecutorService.scheduleAtFixedRate(theOSShutdownTimerTask, 0, 1, TimeUnit.SECONDS);
		}
	}

	/**
	 * Side effect of moving to this state is to send a command to the UPS to turn off/hibernate
	 */
	@Override
	public void exitAppShutdownInProgr()
	{
		if(theLogger.isDebugEnabled())
		{
			theLogger.debug("exiting APP_SD_IN_PROGR State");
		}
		
		//when we leave the application shutdown in progress state, this is when we turn off/reboot our outlets
		//stop running the timer
		theOSShutdownTimerFuture.cancel(true);
		
		// Set PCBE the appropriate delays
		OutletGroupCommand theOutletGrpCmd = null;

		OutletCommandData aOutletCommandData = new OutletCommandData();
	
		if(theShutdownNow != null)
		{
			theOutletGrpCmd = constructOutletGroupCommand(theShutdownNow);
			aOutletCommandData.setCommand(theOutletGrpCmd);
			aOutletCommandData.setStayOffDelay(theShutdownNow.getRestartDelay());
			aOutletCommandData.setTargetedOutlets(theShutdownNow.getTargetOutlets());
		}
		else
		{
			//getUPSShutdownType doesn't do any UPS communication.
			theOutletGrpCmd = theOSShutdown.getUPSShutdownType();
			
			//for an event driven SHUTDOWN_DELAY, turn the UPS off instead when the cause is not
			//power fail related and the UPS is not on battery
			if(theEventDrivenShutdownCause != null && (theOutletGrpCmd == OutletGroupCommand.SHUTDOWN_DELAY))
			{
				if (theAgentHSM == null)
				{
					theAgentHSM = PCBE_M11ComponentManager.getInstance().getAgentHsm();
				}
				
				boolean inBatteryLike = 
					theAgentHSM.isIn( "UPS_ON_BATTERY_STATE" ) &&
					! theAgentHSM.isIn( "UPS_SELFTEST_STATE" ) &&
					! theAgentHSM.isIn( "UPS_CALIBRATING_STATE" );
				
				//keep SHUTDOWN_DELAY when the cause is a power fail or Time On Battery Threshold Exceeded, or while on battery
				boolean isPowerFailCause = theEventDrivenShutdownCause.equals(TimeOnBatteryThresholdExceeded.kOid) || theEventDrivenShutdownCause.equals(PowerFailed.kOid);
						
				// SHUTDOWN_DELAY restarts the UPS on power return. When the cause is not power
				// related and the UPS is not truly on battery, OFF_DELAY is used instead.
				// Self-test and calibration count as not on battery.
				if (!(isPowerFailCause  || inBatteryLike))
				{
					theLogger.info("Changing UPS Command from SHUTDOWN_DELAY to OFF_DELAY (UPS is not on batt, event is not power fail related)");
					theOutletGrpCmd = OutletGroupCommand.OFF_DELAY;
				}
			}
			
			aOutletCommandData.setCommand(theOutletGrpCmd);
			aOutletCommandData.setTargetedOutlets(theOutletSystem.getTargetOutlets());
		}

		commandUPS(aOutletCommandData);
	}

	@Override
	public void enterOSShutdownInProgr()
	{
		if(theLogger.isDebugEnabled())
		{
			theLogger.debug("entering OS_SD_IN_PROGR State");
		}

		theEventGenerator.logShutdownInProgress(theResourceBundle, theHostName, 0);
		theEventGenerator.logShutdownInProgressCancelled();
		
		theLogger.info("calling performShutdown(-1), this will shut down the OS Immediately");

		// The data model is fetched again here, so the OS shutdown still runs even if the cached
		// field was never set.
		theOSShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);

		if(theOSShutdown != null)
		{
			//calling with value 0 , means shutdown the OS immediately (timer value is ignored)
			theOSShutdown.performShutdown(0);
		}
		else
		{
			theLogger.error("Unable to shutdown the OS");
		}
		
		theEventGenerator.logOSShutdownStarted();
		
		shutdownExecutor();
					
		if((null != thePCBESettings) && (thePCBESettings.isCEIPEnabled()))
		{
			theLogger.info("Ending any open page view sessions");
			AnalyticsService.getInstance().endPageViewSession();
		}
		
		//wait before terminating
		try
		{
			// The pause lets the OS shutdown and the analytics session end take effect before the
			// final shutdown event is logged.
			Thread.sleep(kDelayBeforeTerminatingM11);
		}
		catch(InterruptedException e)
		{
			//nothing is logged
		}
		
		if(null == thePCBESettings)
		{
			thePCBESettings = DataModelRegistry.getDataModel(IPCBESettings.class);
		}
		
		theEventGenerator.logFinalShutdown();
		
		theLogger.info("enterOSShutdownInProgr - Issued termination event for PCSS Application");
	}
	
	public void shutdownExecutor()
	{
		// Stops every scheduled task, including the monitors and countdowns. Because it uses
		// shutdownNow, running tasks are interrupted.
		theShutdownExecutorService.shutdownNow();
	}
	
	/* effects on the state machine when a trigger occurs */
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.Shutdowner.ITriggerConsumer#triggerOccurred(com.meldevo.m11.arch.event.Event, int)
	 */
	public void triggerOccurred(Event aEvent, int aTimeToDelay)
	{	
		if(theLogger.isDebugEnabled())
		{
			try
			{
				theLogger.debug(String.format("triggerOccurred(%s, %d) - called", aEvent, aTimeToDelay) + aEvent.getFormatter().format(aEvent));
			}
			catch(FormatterException e)
			{				
				e.printStackTrace();
			}
			catch(UnsupportedLocaleException e)
			{			
				e.printStackTrace();
			}
		}
		
		// The FSM is signalled before the timer exists, so the state changes even if timer
		// creation fails.
		theShutdownFSM.signalTriggerAdded();
		
		//evict any completed shutown timer task
		synchronized(theEventDrivenShutdownTimers)
		{
			// Completed timers are evicted first, so the list only grows by timers that are still
			// live.
			cleanEventDrivenShutdownTimers();
			
			ShutdownTimer aTimer = new ShutdownTimer(aEvent, this, aTimeToDelay);
			theEventDrivenShutdownTimers.add(aTimer);
			aTimer.start();
		}
	}
	
	public void triggerCanceled(Event aEvent)
	{
		boolean itemRemoved = false;
		
		ShutdownTimer elem = null;
		synchronized(theEventDrivenShutdownTimers)
		{
			for (Iterator<ShutdownTimer> iter = theEventDrivenShutdownTimers.iterator(); iter.hasNext();)
			{
				elem = iter.next();
				// Only timers that are still running and have shutdown enabled are cancelled.
				// Removing from the CopyOnWriteArrayList during the snapshot iteration is allowed.
				if((aEvent.getObjectId().equals(elem.getTriggerId())) && (!elem.isComplete()) && (elem.isShutdownEnabled()))
				{
					elem.cancel_shutdown();
					
					theEventDrivenShutdownTimers.remove(elem);

					itemRemoved = true;
				}
			}
		}
		
		// The FSM is told there are no more triggers only when this cancel emptied the list.
		// Completed timers still in the list block this until a later clean.
		if(itemRemoved && theEventDrivenShutdownTimers.size() == 0)
		{
			theEventGenerator.logShutdownInProgressCancelled();
			theShutdownFSM.signalNoMoreTriggers();
		}
	}
	
	private void cleanOutletGroupShutdownFutures()
	{
		synchronized(theOutletGroupsShutdownFutureHolders)
		{
		// Runs in two passes because the holders are first collected, then removed.
		// CopyOnWriteArrayList iterates a snapshot, so removing inside the first loop would also
		// work.
		ArrayList<IShutdownScheduledFutureHolder> completedOutletGroupShutdownFutures = new ArrayList<IShutdownScheduledFutureHolder>(theOutletGroupsShutdownFutureHolders.size()); 
		
		//find completed outletGroups shutdown futures
		for(IShutdownScheduledFutureHolder futureHolder : theOutletGroupsShutdownFutureHolders)
		{
			if(futureHolder.getScheduledFuture().isDone())
			{
				//keep track of the completed future.
				completedOutletGroupShutdownFutures.add(futureHolder);
				
				//and set the actual outletGroups shutdown future to null
				//so it gets gc'ed.
				futureHolder.setScheduledFuture(null);
			}		
		}
		
		//remove the completed outletGroups shutdown futures from the collection
		for(IShutdownScheduledFutureHolder futureHolder : completedOutletGroupShutdownFutures)
		{
			theLogger.info("Removing expired task from OutletGroupsShutdown task list");
			
			theOutletGroupsShutdownFutureHolders.remove(futureHolder);
		}
		
		theLogger.info(String.format("OutletGroupsShutdown task list size = %d", theOutletGroupsShutdownFutureHolders.size()));
		}
	}
	
	private void cleanEventDrivenShutdownTimers()
	{
		ArrayList<ShutdownTimer> completedEventDrivenShutdownTasks = new ArrayList<ShutdownTimer>(theEventDrivenShutdownTimers.size()); 
		
		//find completed event driven shutdown timers
		for(ShutdownTimer aShutdownTimer : theEventDrivenShutdownTimers)
		{
			if(aShutdownTimer.isComplete())
			{
				completedEventDrivenShutdownTasks.add(aShutdownTimer);
			}		
		}
		
		//remove the completed event driven shutdown tasks from the collection
		for(ShutdownTimer aShutdownTimer : completedEventDrivenShutdownTasks)
		{
			theLogger.info("Removing expired event from the Event Shutdown task list");
			
			theEventDrivenShutdownTimers.remove(aShutdownTimer);
		}
		
		theLogger.info(String.format("Event Shutdown task list size = %d", theEventDrivenShutdownTimers.size()));
	}
	
	private void logStatusChangeForOEMs( ArrayList<Integer> lastCachedStatus )
	{	
		ArrayList<ISwitchedOutletGroup> theOutletGroups = theOutletSystem.getAllOutletGroups();
		boolean statusChanged = false;
		
		for( int i=0; i < theOutletGroups.size(); ++i )
		{	
			statusChanged = false;
			
			ISwitchedOutletGroup outletGroup = theOutletGroups.get( i );
			int currentStatus = outletGroup.getOutletStatus(); 
			
			// The cache fills on the first pass: each new index counts as changed, so every group
			// is logged once at startup. After that, an entry is logged only when its status
			// differs from the cache.
			if( lastCachedStatus.size() < theOutletGroups.size() )
			{		
				//Cache a new entry
				lastCachedStatus.add( currentStatus );
				statusChanged = true;
			}
			else
			{		
				if( currentStatus != lastCachedStatus.get(i) )
				{	
					//outlet status has changed
					statusChanged = true;
				}
				
				//Cache a new entry
				lastCachedStatus.set( i, currentStatus );
				
			}
			
			if( statusChanged )
			{
				String val = "";
					
				// A status whose bits are all inside the STATE_OFF mask reads as "off". A status
				// of 0 also matches this test.
				if( (currentStatus & ISwitchedOutletGroup.OutletStatusBF_bit.STATE_OFF.getuLBitFieldValue()) == currentStatus)
				{
					val = "off";
				}
				else if((currentStatus & ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue()) == currentStatus)
				{
					val = "on";
				}
				else
				{
					val = String.valueOf(currentStatus);
				}
				
				// The trailing digits are capability and enabled flags, each shown as 1/0. The
				// last position is always a literal 0.
				theLogger.warn(String.format("%s: %s: %d%d%d%d %d%d%d0", 
					outletGroup.getOutletLabel(),							
					val,							
					outletGroup.isLoadShedding_supported() ? 1:0,
					outletGroup.isLoadThreshold_supported() ? 1:0,
					outletGroup.isLoadThreshold_enabled() ? 1:0,
					outletGroup.isLoadShed_UseOffDelay_enabled() ? 1:0,
					outletGroup.isLoadRestartThreshold_supported() ? 1:0,
					outletGroup.isLoadShed_ManRestartRequired_enabled() ? 1:0,
					outletGroup.isLoadShedThreshold_Pct_supported() ? 1:0
					));
			}
		}
	
	}
	
	
	/**
	 * A method that logs messages surrounding adjusting the Toff delay of PCBE's outlet group
	 * @param theOutletGroup
	 * @param theCurrentTOffDelay
	 * @param theNewTOffDelay
	 */
	private void logOutletGroupTOffDelayAdjusted(ISwitchedOutletGroup theOutletGroup, int theCurrentTOffDelay, int theNewTOffDelay)
	{
		//nothing to adjust when the PCBE Toff delay already matches the OS shutdown duration
		if (theOutletGroup.getTurnOffCountdownSetting() == theOSShutdown.getOSShutdownDuration())
			return;
		
		IUPSCapabilities theUPSCapabilities = DataModelRegistry.getDataModel( IUPSCapabilities.class );
		assert ( theUPSCapabilities != null );
		
		// Under simple signaling the adjustment is applied silently, with no log line and no
		// event.
		if( ! theUPSCapabilities.isSimpleSignalling() )
		{	
			theLogger.info(String.format("The PCBE Outlet group Toff delay (%d) stored in the UPS does not match the value stored in PCBE for safe OS Shutdown (time required = %d), adjusting the TOff to be: %d", theCurrentTOffDelay, theNewTOffDelay, theNewTOffDelay));			
						
			//Log a Generic Events
			theEventGenerator.logPcbeOutletGroupToffDelayAdjusted(theOutletGroup, theCurrentTOffDelay, theNewTOffDelay);
		}
		
		//Set the new TOff delay for PCBE
		theOutletGroup.setTurnOffCountdownSetting(theNewTOffDelay);
	}

	/**
	 * Daemon threads let the JVM exit without waiting on pending shutdown countdowns.
	 */
	private class ShutdownExecutorThreadFactory implements ThreadFactory
	{
		private int theThreadCount = 1;
		
		@Override
		public Thread newThread(Runnable r)
		{
			// Only the factory builds threads, from within the executor. The counter is therefore
			// not synchronized.
			Thread aNewThread = new Thread(r, "ShutdownExecutor Thread-" + theThreadCount);
			
			//set each thread so that these don't block the shutdown of the application
			aNewThread.setDaemon(true);
			
			theThreadCount++;
			
			return aNewThread;
		}		
	}
	
	private class HostNameLookupTask implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				if(theLogger.isDebugEnabled())
				{
					theLogger.debug("Establishing local hostname");
				}

				theHostName = IPUtils.getHostFQDN();

				if(theLogger.isDebugEnabled())
				{
					theLogger.debug("local hostname = " + theHostName);
				}
				
				// Runs once, on the executor, after the host lookup, so the constructor is not
				// blocked.
				adjustOSExecutionDelay();
			}
			catch(Exception e)
			{
				// The os.name fallback is used only when no hostname was set. A failure inside
				// adjustOSExecutionDelay after a successful lookup keeps the resolved name.
				if((theHostName == null)|| (theHostName.isEmpty()))
				{
					theHostName = System.getProperty("os.name");

					theLogger.debug("Could not resolve local hostname, falling back to os name: " + theHostName);
				}

				theLogger.warn("Hostname lookup failure due to: " + e.getLocalizedMessage());

				theLogger.warn(e);
			}		
		}
	}
	
	/**
	 * Watches the PCBE outlet and reports a turn-off that this handler did not start.
	 */
	private class PCBEOutletMonitorTask implements Runnable
	{
		private ArrayList<Integer> theCachedStatusForOEMDebug = new ArrayList<Integer>();
		
		private String previous_log_statement = "";
		private String previous_log_statement2 = "";
		
		
		private boolean logPCBETurningOffDone = false;
		
		public PCBEOutletMonitorTask()
		{
			
		}
		
		@Override
		public void run()
		{
			long outletStatus = 0;
			ISwitchedOutletGroup pcbeOutlet = theOutletSystem.getPCBEOutletGroup();

			if (pcbeOutlet == null)
			{
				String msg = "PCBEOutletMonitorTask - Could not determine pcbe outlet";
				// Each message is logged only when it differs from the previous one. This keeps
				// the 500 ms poll from flooding the log.
				if (!msg.equals(previous_log_statement))
				{
					previous_log_statement = msg;
					theLogger.error(msg);
				}

				return;
			}
			else
			{
				if (theLogger.isInfoEnabled())
				{
					String msg = String.format("PCBEOutletMonitorTask - pcbeOutlet: %s", pcbeOutlet.getOutletName());
					if (!msg.equals(previous_log_statement))
					{
						previous_log_statement = msg;
						theLogger.info(msg);
					}
				}
			}

			logStatusChangeForOEMs(theCachedStatusForOEMDebug);

			if (pcbeOutlet != null)
			{
				outletStatus = pcbeOutlet.getOutletStatus();
			}

			// Status stays 0 when there is no PCBE outlet, but that case already returned above.
			if (theOutletSystem.isOutletShuttingDown(outletStatus))
			{
				// If our own OS shutdown is already running, an outlet turning off is expected, so
				// it is only logged.
				if (theShutdownFSM.getShutdownState() == ShutdownState.OS_SD_IN_PROGRESS)
				{
					String msg = "PCBE outlet is turning off";

					if (!msg.equals(previous_log_statement2))
					{
						previous_log_statement2 = msg;
						theLogger.warn(msg);
					}
				}
				else
				{
					// outlet is being turned off by an external source
					// if the pcbe outlet group was turned off by an another command
					// and we're not in the middle of turning off the pcbe
					// then the system is turning off
					theLogger.warn("PCBE outlet is turning off; by non PCBE source.");

					// This fires the external-shutdown signal at most once for the life of the
					// task. The flag is never reset, so a second external turn-off is not
					// reported.
					if (!logPCBETurningOffDone) // may need to add a way to reset this after a given period of time,
													// if the command was canceled or something
					{
						theEventGenerator.logPCBETurningOff();
						theShutdownFSM.signalExternalSlaveShutdownReceived();
						logPCBETurningOffDone = true;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the PCBE outlet Toff in step with the OS shutdown duration, snapping to an allowed
	 * value when the outlet only takes discrete settings.
	 */
	private class PCBEOutletTurnOffDelayMonitorTask implements Runnable
	{
		private String previous_log_statement = "";
		
		public PCBEOutletTurnOffDelayMonitorTask()
		{
	
		}
		
		@Override
		public void run()
		{
			ISwitchedOutletGroup pcbeOutlet = theOutletSystem.getPCBEOutletGroup();

			if (pcbeOutlet == null)
			{
				String msg = "PCBEOutletTurnOffDelayMonitorTask - Could not determine pcbe outlet";
				if (!msg.equals(previous_log_statement))
				{
					previous_log_statement = msg;
					theLogger.error(msg);
				}

				return;
			}

			if (theOSShutdown == null)
			{
				theOSShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);
			}

			if (theOSShutdown != null)
			{
				// Skips the adjustment while the shared Lock is held, and retries on the next
				// 5-second run.
				if (!Lock.isLocked())
				{
					int pcbe_Toff_delay = pcbeOutlet.getTurnOffCountdownSetting();
					int os_shutdown_duration = theOSShutdown.getOSShutdownDuration();

					theLogger.debug("pcbe_Toff_delay = " + pcbe_Toff_delay);
					theLogger.debug("os_shutdown_duration = " + os_shutdown_duration);

					// Handle the UPS-Link upgrade Edge-Case
					if (os_shutdown_duration == -1)
					{
						theLogger.debug("UPS-Link upgrade. pcbe_Toff_delay = " + pcbe_Toff_delay);
						theLogger.debug("UPS-Link upgrade. os_shutdown_duration = " + os_shutdown_duration);
						theLogger.debug("UPS-Link upgrade. Resetting OSShutdownerlet.TotalExecutionTime = pcbeOutlet.getTurnOffCountdownSetting(): " + pcbeOutlet.getTurnOffCountdownSetting());
						theOSShutdown.setOSShutdownDuration(pcbeOutlet.getTurnOffCountdownSetting());

						os_shutdown_duration = theOSShutdown.getOSShutdownDuration();

						theLogger.debug("UPS-Link upgrade. pcbe_Toff_delay = " + pcbe_Toff_delay);
						theLogger.debug("UPS-Link upgrade. os_shutdown_duration = " + os_shutdown_duration);
					}
					//Check if the Turn Off Countdown differs from the OS shutdown duration
					if (pcbe_Toff_delay != os_shutdown_duration)
					{	
						theLogger.debug("pcbe_Toff_delay != os_shutdown_duration ");
						
						// If the setting is discrete but the allowed list is null, nothing is
						// adjusted, and the mismatch persists until the next run.
						if (pcbeOutlet.isTurnOffCountdownSettingDiscrete())
						{
							//Check and Make Sure to use the right values. 
							if (pcbeOutlet.getAllowedTurnOffCountdownSettings() != null)
							{
								theLogger.debug("pcbeOutlet.getAllowedTurnOffCountdownSettings() != null ");
								
								List<Integer> allowedTurnOffCountdownValues = pcbeOutlet.getAllowedTurnOffCountdownSettings();

								// discretely configurable, in this case we need to get as close as we can

								if (allowedTurnOffCountdownValues.contains(os_shutdown_duration))
								{
									   theLogger.debug("Marker2: logOutletGroupTOffDelayAdjusted( pcbeOutlet, pcbe_Toff_delay, os_shutdown_duration ): " + pcbe_Toff_delay + " --- " + os_shutdown_duration );
									//our machine has allowed it
									logOutletGroupTOffDelayAdjusted(pcbeOutlet, pcbe_Toff_delay, os_shutdown_duration);
								}
								else
								{	   theLogger.debug("!allowedTurnOffCountdownValues.contains( os_shutdown_duration ) ");
									//if it's not allowed then get the next higher allowed value, otherwise use the last allowed value
									boolean valid = false;
									int reasonableValue = 0;

									// Picks the first allowed value greater than the wanted
									// duration. This relies on the list being in ascending order.
									// For example, with allowed values [60, 120, 180] and a wanted
									// 90, it picks 120. A wanted 200 matches nothing and falls to
									// the last entry.
									for (Integer value : allowedTurnOffCountdownValues)
									{
										if (value > os_shutdown_duration)
										{
											valid = true;
											reasonableValue = value;
											break;
										}
									}

									if (!valid)
									{
										// Throws if the allowed list is empty, because get(-1) is
										// out of range.
										reasonableValue = allowedTurnOffCountdownValues.get(allowedTurnOffCountdownValues.size() - 1);
									}

									theLogger.debug("theOSShutdown.setOSShutdownDuration( os_shutdown_duration ): " + reasonableValue );
									// The OS shutdown duration is moved to the chosen allowed
									// value. This keeps the stored duration and the outlet Toff in
									// step, so the mismatch check above stops firing on later
									// runs.
									theOSShutdown.setOSShutdownDuration(reasonableValue);
									theLogger.debug("Maker1: logOutletGroupTOffDelayAdjusted( pcbeOutlet, pcbe_Toff_delay, os_shutdown_duration ): " + pcbe_Toff_delay + " --- " + reasonableValue );
									logOutletGroupTOffDelayAdjusted(pcbeOutlet, pcbe_Toff_delay, reasonableValue);
								}
							}
						}
						else
						{
							//do the Toff_Delay override
							logOutletGroupTOffDelayAdjusted(pcbeOutlet, pcbe_Toff_delay, os_shutdown_duration);
						}
					}
				}
				else
				{
					theLogger.debug("Locked code");
				}
			}
			else
			{
				theLogger.debug("Unable to retrieve OSShutdown DM");
			}
		}
	}
	
	/**
	 * Counts down a non-PCBE request, then commands the UPS directly. Abort or interrupt skips the
	 * command.
	 */
	private class OutletGroupsShutdownTask implements Runnable
	{
		private int theOutletGroupsShutdownDelay = 0;
		private OutletCommandData theOutletCommandData;
		private int theElapsedTimeInSecs = 0;
		private boolean theAbortOutletGroupsShutdownTimerTask = false;
		
		public OutletGroupsShutdownTask(int aOutletGroupsShutdownDelay, OutletCommandData aOutletCommandData)
		{
			theOutletGroupsShutdownDelay = aOutletGroupsShutdownDelay;
			theOutletCommandData = aOutletCommandData;
		}
		
		public void abort()
		{
			if(theLogger.isDebugEnabled())
			{
				theLogger.debug("OutletGroupsShutdownTask.abort() - called");
			}
			
			theAbortOutletGroupsShutdownTimerTask = true;
		}
		
		@Override
		public void run()
		{	
			//sanity
			if(theOutletCommandData == null)
			{
				theLogger.error("Outlet command data is null.");
				return;
			}
			
			theLogger.info(String.format("OutletGroupsShutdownTask started, delay = %d, command = %s", theOutletGroupsShutdownDelay, theOutletCommandData));
			
			// Counts in one-second sleeps, so the actual delay is at least the requested seconds.
			// A delay of 0 or less commands the UPS immediately.
			while((!theAbortOutletGroupsShutdownTimerTask) && (theElapsedTimeInSecs < theOutletGroupsShutdownDelay))
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException e)
				{
					//interrupted (e.g. cancelled), abort the task
					abort();
				}
				
				theElapsedTimeInSecs++;
			}
			
			if(theAbortOutletGroupsShutdownTimerTask)
			{
				theLogger.info(String.format("OutletGroupShutdownTask aborted after %d secs (expected duration; %d)", theElapsedTimeInSecs, theOutletGroupsShutdownDelay));
			}
			else
			{							
				commandUPS(theOutletCommandData);
			}
		}	
	}
	
	/**
	 * Counts down the admin delay once a second. On expiry it signals the FSM; an abort suppresses
	 * the signal.
	 */
	private class AdminShutdownTask implements Runnable
	{
		private int theAdminShutdownDelay = 0;
		private int theElapsedTimeInSecs = 0;
		private boolean theAbortShutdownTimerTask = false;
		
		public AdminShutdownTask(int aAdminShutdownDelay)
		{
			theAdminShutdownDelay = aAdminShutdownDelay;
		}
		
		public void abort()
		{
			if(theLogger.isDebugEnabled())
			{
				theLogger.debug("theAbortShutdownTimerTask.abort() - called");
			}
			
			theAbortShutdownTimerTask = true;
		}
		

		public void run()
		{
			while((!theAbortShutdownTimerTask) && (theElapsedTimeInSecs < theAdminShutdownDelay))
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException e)
				{
					//ignored
				}
				
				theElapsedTimeInSecs++;
			}
			
			if(theAbortShutdownTimerTask)
			{
				theLogger.info(String.format("AdminShutdownTimerTask aborted after %d secs (expected duration; %d)", theElapsedTimeInSecs, theAdminShutdownDelay));
			}
			else
			{
				//signal the state machine that the admin shutdown delay has expired.
				theShutdownFSM.signalAdminShutdowndelayExpired();
			}
		}	
	}
	
	/**
	 * Ticks every second during the application shutdown. It starts the OS shutdown when the delay
	 * ends or when the battery runtime can no longer cover the app and OS shutdown.
	 */
	private class OSShutdownTask implements Runnable
	{
		/**
		 * The start time is taken when the task object is built, in enterAppShutdownInProgr. The
		 * countdown therefore starts then, not at the first run.
		 */
		private long theOSShutdownStartTime = System.currentTimeMillis();
		private long theOSShutdownDelay = 0;
		private long theElapsedTimeInSecs = 0;
		private IOSShutdown osShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);

		public OSShutdownTask(int aOSShutdownDelay)
		{
			theOSShutdownDelay = aOSShutdownDelay;
		}
		
		public void run()
		{
			// Elapsed time comes from the wall clock, not from counting runs. A delayed or skipped
			// run therefore does not stretch the countdown. Integer division truncates, so 2999 ms
			// counts as 2 seconds.
			theElapsedTimeInSecs = (System.currentTimeMillis() - theOSShutdownStartTime) / kSecondsToMS;
			
			if(theLogger.isDebugEnabled())
			{
				theLogger.debug(String.format("%d secs out of %d secs have elapsed during the OS Shutdown Delay countdown", theElapsedTimeInSecs, theOSShutdownDelay));
			}
			
			//Get Runtime Remaining from the UPS
			if(theElapsedTimeInSecs < theOSShutdownDelay)
			{
				if(isSufficientRuntimeRemaining())
				{
					//After reading RuntimeRemaining, there's sufficient runtime remaining to keep counting down
				}
				else
				{
					theLogger.info("Insufficient Runtime remaining for safe OS and Application Shutdown, starting OS Shutdown now.");
					
					// Transition to the OS_SD_IN_PROGRESS State to start the OS Shutdown
					theShutdownFSM.signalOSShutdownDelayExpired();
					
					// Stop the OS Shutdown Timer
					theLogger.debug("Stopping OS Shutdown Timer");
					// This cancels the task's own periodic future, so no further ticks run after
					// the early OS shutdown signal. The current run still finishes.
					theOSShutdownTimerFuture.cancel(true);
				}
			}
			else
			{
				// Once the delay has elapsed, nothing here cancels the future. The signal is then
				// repeated every second until exitAppShutdownInProgr cancels it.
				theShutdownFSM.signalOSShutdownDelayExpired();
			}
		}
		
		/**
		 * This method reads the RunTimeRemaining from the UPS and compares it with the total expected OS and Shutdown duration. 
		 * @return
		 */
		private boolean isSufficientRuntimeRemaining()
		{
			boolean sufficientRunTime = true;
			long runtimeRemaining= -1;
			
	        // Get the runtime remaining
        	try
        	{
        		//Get the FQUN
                String[] fqun = theMicroLinkSlave.getFQUN(kRuntimeRemainingFQUN);
                
                if(fqun.length >0)
                {
                    //Get usage
                    IUsageData data = theMicroLinkSlave.getData(fqun[0]);
                      
                    if(data != null)
                    {
                        runtimeRemaining = data.toLong();
                        
                        theLogger.debug("Remaining Runtime = " + runtimeRemaining);  
                    }
                }        		
        	}
        	catch(Exception e)
        	{
        		theLogger.error("Problem retrieving Remaining Runtime");
        	}
        	
        	//if the runtime remaining could not be read, we are leaving the delays alone
			if(runtimeRemaining > -1)
			{
				int totalSoftShutdownDuration = 0;
	            
                //get the total shutdown duration
	            if(osShutdown != null)
	            {
                	totalSoftShutdownDuration = osShutdown.getTotalAppAndOSShutdownDuration();
	            }
                else
                {
                	theLogger.error("Unable to retrieve RuntimeRemainingShutdownThreshold.");
                }
                
                //Check for a negative error value
                if(totalSoftShutdownDuration < 0)
                {
                	theLogger.error("Problem retrieving Total Shutdown delay");
                }
                else
                {
                	theLogger.debug("Total Shutdown delay (OS and App Shutdown) = " + totalSoftShutdownDuration);
    
                    // Both values are treated as seconds. For example, 120 s of runtime left
                    // against a 180 s app+OS shutdown returns false, which forces the OS shutdown
                    // to start now.
                    if(runtimeRemaining < totalSoftShutdownDuration)
                    {
                    	theLogger.info(String.format("Runtime remaining (%d secs) is less then the total Shutdown Delay (%d secs) therfore forcing hard shutdown", runtimeRemaining, totalSoftShutdownDuration));
                    	sufficientRunTime = false;
                    }
                }
			}
			return sufficientRunTime;
		}
	}

	private char[] convertFromDouble(final double aPrivateJavaDouble)
	{
		// Two bytes, unsigned, no scaling. The simple-signaling turn-off value uses this form.
		return convertFromDouble(aPrivateJavaDouble, 2);
	}
	
	private char[] convertFromDouble(final double aPrivateJavaDouble, int anOutputArrayLength)
	{
		return convertFromDouble(aPrivateJavaDouble, true, anOutputArrayLength, false, 0);
	}
	
	/**
	 * Converts a number to a fixed-length, big-endian byte array held in chars.
	 */
	private  char[] convertFromDouble(final double aPrivateJavaDouble, boolean aConvertFromDouble, int anOutputArrayLength, boolean anIsSigned, int aNumberOfDecimals)
	{
		char[] byteArray = new char[anOutputArrayLength];
		
		// Without the signed flag, a negative input is not negated here. The (long) cast below
		// then keeps its sign bits, and the loop emits the low bytes of that value.
		double abs = aPrivateJavaDouble;
		int shift = anOutputArrayLength;	
		boolean isNegative = false;
		
		if(	anIsSigned && (aPrivateJavaDouble < 0))
		{	
			isNegative = true;
			abs = -(aPrivateJavaDouble);
		}
		
		long value;
		double scale;
		
		// A nonzero decimal count scales by 2^n, not 10^n. For example, 1.5 with 2 decimals gives
		// floor(1.5 * 4) = 6. With no decimals the fraction is truncated toward zero.
		if((aNumberOfDecimals != 0) && aConvertFromDouble)
		{
			scale = Math.pow( 2, aNumberOfDecimals );			
			value = (long)Math.floor((abs * scale));
		}
		else
		{
			value = (long)abs;
		}
		
		for(int i = 0; i < anOutputArrayLength; i++)
		{
			// Packs the value big-endian, most significant byte first. For example, with a length
			// of 2 and a value of 0x4184, index 0 gets 0x41 and index 1 gets 0x84. Bytes above the
			// array length are dropped with no error.
			int bits = (int)((value >>> ((shift - 1) * kSizeOfByte)) & kByteMask);
	        byteArray[i] = (char) bits;				
			shift--;
		}
		
		if( isNegative )
		{
			//do Two's Complement on this
			do2sCommplements( byteArray );
		}
		return byteArray;
	}	
	
	/**
	 * Performs Two's Complements on the given byte array.
	 * 
	 * @param bytes The Signed Integer byte array For which to do Two s Complement.
	 */
	private static void do2sCommplements(char[] bytes)
	{
		long accumulator = 0;
		int size = bytes.length;
		
		//invert every byte
		for (int i = 0; i < bytes.length; i ++)
		{
			// Inverts each byte in place, keeping it to 8 bits. This is the first half of a two's
			// complement; the second half adds one across the whole array.
			bytes[bytes.length - i -1] = (char) (~bytes[bytes.length - i - 1] & 0xFF);
		}
		
		//add one to the whole thing
		for(int i = 0; i < bytes.length; i++)
		{            
			int shift = i * kSizeOfByte;
			// Rebuilds the inverted bytes into one big-endian number, so the +1 below carries
			// across byte boundaries. For example, the pair {0xFF, 0xFF} becomes 0x10000 after the
			// increment. The loop below then writes back only the low bytes, so that example
			// becomes {0x00, 0x00}.
			long v = (long)bytes[bytes.length - i - 1] << shift;
			accumulator += v;
		}
		
		accumulator ++;
		
		for (int i = 0; i < bytes.length; i++)
		{
			// Writes the accumulator back big-endian. Any carry past the array length is
			// discarded.
			bytes[i] = (char) ((accumulator >>> ((size - 1) * kSizeOfByte)) & 0xFF);
			size --;
		}
	}
}
