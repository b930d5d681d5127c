package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.commandfilerunner.DelayedExecutor;
import com.meldevo.m11.components.psaggregator.AdvancedGroupFormatter;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.shutdowner.formatters.CriticalGroupFormatter;
import com.meldevo.m11.components.shutdowner.formatters.ShutdownInProgressFormatter;
import com.meldevo.m11.components.shutdowner.formatters.TurnOffOnBatteryFormatter;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.shutdowner.hosts.ESXManagedHost;
import com.meldevo.m11.components.shutdowner.hosts.ESXUnmanagedStandaloneHost;
import com.meldevo.m11.components.shutdowner.hosts.HyperVManagedHost;
import com.meldevo.m11.components.shutdowner.hosts.HyperVUnmanagedClusterHost;
import com.meldevo.m11.components.shutdowner.hosts.HyperVUnmanagedStandaloneHost;
import com.meldevo.m11.components.shutdowner.hosts.HyperflexHost;
import com.meldevo.m11.components.shutdowner.hosts.NutanixAHVHost;
import com.meldevo.m11.components.shutdowner.hosts.NutanixESXHost;
import com.meldevo.m11.components.shutdowner.hosts.SimplivityHost;
import com.meldevo.m11.components.shutdowner.hosts.StandardHost;
import com.meldevo.m11.components.shutdowner.hosts.VxRailHost;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownInProgress;
import com.meldevo.m11.ds.powersource.OIdEventMapping;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.licensing.ILicensingManager;
import com.meldevo.pcns.oslogger.OperatingSystemEventLogger;
import com.meldevo.pcns.snmp.PcnsTrapGenerator;
import com.meldevo.pcns.sshservice.SSHActionManager;
import com.meldevo.pcns.util.CountdownTimer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import lombok.Generated;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the main class encapsulating all the logic associated
 * with the shutdown sequences.
 * It starts the shutdown sequence when triggerOccurred is called.
 * Also processes the cancellation through triggerCanceled while
 * shutdown is occurring.
 */
public class ShutdownSequencer implements IDataConsumer, IEventProducer, ITriggerConsumer {

    private static final Logger logger = LogManager.getLogger(ShutdownSequencer.class);
    private static final ObjectId kSinglePowerFailedOid = MultipleEvent.SinglePowerFailed.getObjectId();
    /**
     * The shutdown state object which holds the critical shutdown timers
     * and the lock that guards them.
     */
    private ShutdownState theState = null;

    private IEventConsumer theEventConsumer = null;
    /**
     * Location of the resource bundle which contains the messages to be logged.
     */
    private String theResourceBundle;
    private String theOSName;
    private IDataSource theDataSource = null;
    private IPermanentStorage aPermanentStorage;
    private ServiceManager services;
    private ILicensingManager licensingManager;
    private ApplicationErrorHandler errorHandler;
    /**
     * Non-critical shutdown timers, keyed by event.
     */
    private Map<EventKey, ShutdownTimer> aNonCriticalShutdownTimerMap = new TreeMap<>();
    private Map<String, Boolean> runningFiles = new HashMap<>();
    @NonNull
    private SSHActionManager sshActionManager;

    @NonNull
    private VMWareConnection vmwareConnection;

    @NonNull
    private OperatingSystemEventLogger osLogger;

    public ShutdownSequencer(@NonNull ShutdownState aState, String OSName,
            @NonNull ServiceManager serviceManager) {
        services = serviceManager;
        osLogger = services.getOperatingSystemEventLogger();

        theState = aState;
        // Start with an empty critical timer map
        theState.setCriticalShutdownTimers(new TreeMap<>());

        theOSName = OSName;

        licensingManager = services.getLicensingManager();
        licensingManager.init();

        errorHandler = services.getApplicationErrorHandler();
    }

    public ShutdownState getShutdownState() {
        return theState;
    }

    /**
     * Sets the resource bundle.
     *
     * @param aResourceBundle the new resource bundle
     */
    public void setResourceBundleLocation(String aResourceBundle) {
        theResourceBundle = aResourceBundle;
    }

    public void setPermanentStorage(IPermanentStorage aPermanentStorage) {
        this.aPermanentStorage = aPermanentStorage;
    }

    /**
     * Register event consumer.
     *
     * @param consumer the consumer
     */
    @Override
    public void registerEventConsumer(IEventConsumer consumer) throws RegistrationException {
        theEventConsumer = consumer;
    }

    @Override
    public void unRegisterEventConsumer(IEventConsumer consumer) throws RegistrationException {
        theEventConsumer = null;
    }

    /**
     * Trigger occurred.
     *
     * @param anEvent the an event
     * @param aDelayTime the a delay time
     */
    @Override
    public synchronized void triggerOccurred(Event anEvent, int aDelayTime) {
        try {
            ObjectId event_oid = anEvent.getObjectId();
            logger.info("ShutdownSequencer triggeroccurred: event_oid = " + event_oid);
            startShutdown(anEvent, aDelayTime);
        }
        catch (Exception e) {
            logger.error("triggerOccurred", e);
        }
    }

    /**
     * CancelTrigger.
     *
     * @param anEvent the an event
     */
    @Override
    public synchronized void triggerCanceled(Event anEvent) {
        logger.debug("triggerCanceled(): start");
        logger.info("triggerCanceled(): Cancel shutdown: " + anEvent.toString() + OIdEventMapping.getEventName(anEvent));
        logger.debug("triggerCanceled(): Cancel event: " + anEvent.getObjectId());

        logger.debug("triggerCanceled() - seek Lock");
        // Perform actions for critical timers
        // Sync to critical timers
        synchronized (theState.getCriticalShutdownTimersLock()) {
            logger.debug("triggerCanceled(): got lock");
            EventKey key = new EventKey(anEvent);
            ShutdownTimer critTimer = theState.getCriticalShutdownTimer(key);

            if (critTimer != null) {
                if (!critTimer.isEventCleared()) {
                    logger.debug("triggerCanceled() - sendEventLogNotices");
                    sendEventLogNotices(anEvent);
                }
            }

            logger.debug("triggerCanceled(): checking timers");
            // if there is a non-critical timer, cancel it
            cancelNonCriticalTimers(anEvent, key);

            if (critTimer != null) {
                if (!critTimer.isEventCleared()) {
                    logger.debug("triggerCanceled(): Shutdown cancelling event generated after event has gone critical  Event:" + anEvent.getObjectId());
                    critTimer.cancel_shutdown();
                    if (critTimer.isAlive()) {
                        // Timer still running set to cleared flag
                        logger.info("triggerCanceled(): Shutdown timer is currently active, setting event cleared flag");
                        critTimer.setEventCleared();
                    }
                    else {
                        logger.debug("triggerCanceled(): shutdown completed.  Clear event");
                        // Timer is done remove from critical Timers and clear event
                        if (!theState.removeCriticalShutdownTimer(key)) {
                            logger.debug("triggerCanceled(): no timer found");
                        }

                        Set<String> criticalHosts = new HashSet<>(services.getVirtualConfigurationManager().getProtectedVirtualHosts(critTimer.getTriggerEvent()));
                        services.getVirtualConfigurationManager().clearCriticalHosts(theState, criticalHosts);
                    }

                    logger.debug("triggerCanceled(): Remove cmdfiles from map");
                    // Remove associated running cmd file from runningFiles Map if it is false (not running)
                    removeCmdFileFromRunningMap(critTimer.getRanFile());

                    logger.debug("triggerCanceled() - sendEventClearedTrap");
                    sendEventClearedTrap();
                }
            }
            else {
                logger.trace("triggerCanceled(): not a critical timer ");
            }
        }
        logger.debug("triggerCanceled() - free Lock");
        logger.debug("triggerCanceled() - end");
    }

    private void sendEventLogNotices(Event anEvent) {
        boolean isPhysicalGroup = false;

        try {
            boolean isVirtualPlatform = services.getVirtualConfigurationManager().isESXi()
                    || services.getVirtualConfigurationManager().isHyperV();
            logCriticalGroupResolvedEvent(anEvent);

            if (anEvent instanceof AdvancedGroupEvent) {
                logger.debug("sendEventLogNotices(): AdvancedGroup handling");
                isPhysicalGroup = isPhysicalGroup(anEvent);
            }

            if (!anEvent.getObjectId().equals(kSinglePowerFailedOid)
                    && !isPhysicalGroup && isVirtualPlatform) {
                notifyEventToEventLog(anEvent);
            }
        }
        catch (Exception e) {
            logger.error("Error sending Event Notices", e);
        }
    }

    private void logCriticalGroupResolvedEvent(Event anEvent) {
        IFormatter criticalResolveFormatter = new CriticalGroupFormatter(
                "CriticalGroupResolvedWithEvent.Log");
        criticalResolveFormatter = new AdvancedGroupFormatter(criticalResolveFormatter);

        try {
            services.getConfigurationManager().getApplicationErrorHandler().put(
                    criticalResolveFormatter.format(anEvent));
        }
        catch (Exception e) {
            logger.warn("logCriticalGroupResolvedEvent(): Error logging event cleared. ", e);
        }
    }

    private boolean isPhysicalGroup(Event anEvent) {
        boolean isPhysicalGroup = false;

        AdvancedGroupEvent agEvent = (AdvancedGroupEvent) anEvent;
        int group = agEvent.getGroup();

        UPSSetup upsSetup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(group);
        // A group without hosts and without virtual host shutdown is a physical group
        if (upsSetup != null && upsSetup.getHosts().isEmpty() && !upsSetup.isVirtualHostsShutdownEnabled()) {
            isPhysicalGroup = true;

            logger.debug("isPhysicalGroup(): it is a physical group");
        }

        return isPhysicalGroup;
    }

    private void cancelNonCriticalTimers(Event anEvent, EventKey key) {
        // Cancel timers
        logger.debug("cancelNonCriticalTimers(): non-criticalTimers:" + aNonCriticalShutdownTimerMap.size());
        logger.debug("cancelNonCriticalTimers(): criticalTimers:" + theState.getCriticalShutdownTimersCount());

        if (aNonCriticalShutdownTimerMap.containsKey(key)) {
            // Call the cancel shutdown on the timer to stop processing
            ShutdownTimer timer = aNonCriticalShutdownTimerMap.get(key);
            timer.cancel_shutdown();
            // Interrupt the timer thread
            timer.interrupt();
            logger.info("cancelNonCriticalTimers(): Cancelling non-critical timer for:" + timer.getTriggerEvent() + " Event:" + anEvent.getObjectId());
            // Remove shutdown timer from main list
            if (aNonCriticalShutdownTimerMap.remove(key) == null) {
                logger.debug("cancelNonCriticalTimers(): not removed from map ");
            }
        }
        else {
            logger.debug("cancelNonCriticalTimers(): no non-critical timer for " + anEvent.toString() + " Event:" + anEvent.getObjectId());
        }
    }

    private void notifyEventToEventLog(Event anEvent) {
        logger.debug("notifyEventToEventLog(): Log it resolved");
        Set<String> criticalHosts = services.getVirtualConfigurationManager().getProtectedVirtualHosts(anEvent);
        if (criticalHosts != null) {
            // send a critical event resolved logging message
            logCriticalEventResolved(criticalHosts, anEvent);
        }
    }

    // put out trap
    private void sendEventClearedTrap() {
        try {
            logger.debug("sendEventClearedTrap()");
            // Only clear the trap when no critical timer is still active
            boolean criticalEventStillActiveFound = false;

            for (ShutdownTimer timer :
                    theState.getCriticalShutdownTimersList()) {
                if (!timer.isEventCleared()) {
                    logger.debug("sendEventClearedTrap(): Active Timer found, no clearing Trap");
                    criticalEventStillActiveFound = true;
                    break;
                }
            }

            if (!criticalEventStillActiveFound) {
                // clear the critical event trap
                String message = Utils.getResourceString(Utils.getWebServerResourceBundle(Locale.getDefault()), "SNMPTRAP.CriticalEventClear");
                PcnsTrapGenerator pcnstrap = PcnsTrapGenerator.getInstance(aPermanentStorage, services);
                pcnstrap.clearTrap(PcnsTrapGenerator.pcnsCriticalEventActive, message);
            }
            else {
                logger.debug("sendEventClearedTrap(): No clearing trap required at this point");
            }
        }
        catch (Exception e) {
            logger.error("Error sending event Trap", e);
        }
    }

    /**
     * Start shutdown.
     *
     * @param anEvent the an event
     * @param aDelayTime the a delay time
     */
    public void startShutdown(Event anEvent, int aDelayTime) {
        logger.info("ShutdownSequencer start_shutdown: anEvent=" + anEvent + " aDelayTime=" + aDelayTime);

        // Pull value from map to check to see if it exists
        EventKey key = new EventKey(anEvent);

        if (aNonCriticalShutdownTimerMap.containsKey(key) || theState.getCriticalShutdownTimer(key) != null) {
            logger.debug("startShutdown(): Event already in progress for:" + anEvent.getObjectId());
            return;
        }

        // Generate the starting event
        ShutdownInProgressFormatter shutdownProgressFormatter = new ShutdownInProgressFormatter(theResourceBundle, theOSName, aDelayTime);
        Event event = new Event(ShutdownInProgress.kOid, shutdownProgressFormatter);
        /* notification */
        theEventConsumer.update(event);
        logger.info("startShutdown(): Shutdown starting event generated " + aDelayTime);

        // Create a timer for the event
        ShutdownTimer shutdown_timer = new ShutdownTimer(anEvent, this, aDelayTime, services);

        logger.debug("startShutdown() - seek Lock");
        // Protecting access to all timers
        synchronized (theState.getCriticalShutdownTimersLock()) {
            logger.debug("startShutdown() - got Lock");
            if (aNonCriticalShutdownTimerMap.containsKey(key) || theState.getCriticalShutdownTimer(key) != null) {
                // Critical map and/or timer exist
                logger.debug("startShutdown(): Event already in progress for:" + anEvent.getObjectId());
                // Timer not used so no start
                return;
            }

            // Add/Replace entry for timer
            logger.info("newTimer:" + key.getKey());
            ShutdownTimer oldTimer = aNonCriticalShutdownTimerMap.put(key, shutdown_timer);
            if (oldTimer != null) {
                logger.warn("startShutdown(): Replacing existing shutdown timer for Event:" + anEvent.getObjectId());
            }

            logger.debug("startShutdown(): non-criticalTimers:" + aNonCriticalShutdownTimerMap.size());
            logger.debug("startShutdown(): criticalTimers:" + theState.getCriticalShutdownTimersCount());
        }
        logger.debug("startShutdown() - free Lock");
        shutdown_timer.start();
    }

    public Map<EventKey, ShutdownTimer> getShutdownTimerMap() {
        return aNonCriticalShutdownTimerMap;
    }

    public void shutdownNow(Event anEvent) {
        logger.info("shutdownNow(" + anEvent.getObjectId() + ") enabled:" + theState.isShutdownerEnabled());

        if (!isShutdownerReady()) {
            logger.error("shutdownNow(): Shutdowner is not started correctly");
            return;
        }

        if (licensingManager.isLicenseRequired()) {
            logger.warn("shutdownNow(): PCNS is not licensed, can't run shutdown");
            logShutdownAbortedNoLicense();
            return;
        }

        // in case of Managed Advanced Shutdown Setup, the affected host can only be determined
        // from an "AdvancedGroupEvent", which contains the group name used by getAffectedHost
        StandardHost affectedHost = getAffectedHost(anEvent, theEventConsumer);
        logger.debug("shutdownNow(): AffectedHost: " + (affectedHost != null ? affectedHost.getClass().getName() : "none"));

        boolean performVirtualShutdown = true;
        // for HyperV Unmanaged, only perform virt shutdown once for local host
        if (services.getVirtualConfigurationManager().isHyperV()
                && !services.getVirtualConfigurationManager().isManagedHost()) {
            synchronized (theState) {
                if (!theState.hasHostShutdownInitiated("localhost")) {
                    // we shut it down via critical timer, so store shutdown timer for host info
                    for (Map.Entry<EventKey, ShutdownTimer> entry : theState.getCriticalShutdownTimersMap()
                            .entrySet()) {
                        EventKey k = entry.getKey();
                        ShutdownTimer shutdownTimer = entry.getValue();
                        if (k.getKey().equals(anEvent)) {
                            theState.addHostToShutdown("localhost", shutdownTimer);
                        }
                    }
                }
                else {
                    performVirtualShutdown = false;
                    logger.debug("shutdownNow(): localhost already shutting down");
                }
            }
        }
        if (affectedHost != null) {
            affectedHost.setPerformHyperVUnmanagedVirtShutdown(performVirtualShutdown);
            MasterSequenceThread thread = new MasterSequenceThread(affectedHost,
                    anEvent, theState, aPermanentStorage, this, theEventConsumer,
                    theDataSource, sshActionManager, services);
            thread.start();
            try {
                thread.join();
            }
            catch (InterruptedException e) {
                //do nothing
            }
        }
        else {
            logger.error("shutdownNow(): No Affected Host detected");
        }
    }

    public StandardHost getAffectedHost(Event anEvent, IEventConsumer anEventConsumer) {
        logger.debug("getAffectedHost() - start");
        StandardHost affectedHost = null;

        logger.debug("Managed or AVH: {} Advanced:{}", services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV(),
                services.getAdvancedSetupHelper().isAdvancedShutdownMode());
        if ((services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV() 
                && services.getAdvancedSetupHelper().isAdvancedShutdownMode())
                ) {
            if (!(anEvent instanceof AdvancedGroupEvent)) {
                logger.error("getAffectedHost(): Wrong type of event!!!");
                return affectedHost;
            }

            logger.debug("getAffectedHost() - Managed Advanced");
            AdvancedGroupEvent groupEvent = (AdvancedGroupEvent) anEvent;
            int group = groupEvent.getGroup();
            UPSSetup setup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(group);
            if (setup != null && setup.getHosts().isEmpty() && !setup.isVirtualHostsShutdownEnabled()) {
                // physical group: do the standard shutdown
                affectedHost = new StandardHost(services);
            }
        }

        if (affectedHost == null) {
            affectedHost = getHostType();
        }

        return affectedHost;
    }

    public StandardHost getHostType() {
        StandardHost affectedHost = null;
        boolean isSingleHostForShutdownLog = false;

        // Pick the host type for the detected platform
        if (services.getVirtualConfigurationManager().isESXi()) {
            if (services.getVirtualConfigurationManager().isManagedHost()) {
                if (services.getVirtualConfigurationManager().isNutanixSupported()) {
                    affectedHost = new NutanixESXHost(services);
                }
                else if (services.getVirtualConfigurationManager().isSimplivity()) {
                    affectedHost = new SimplivityHost(services);
                }
                else if (services.getVirtualConfigurationManager().isHyperflex()) {
                    affectedHost = new HyperflexHost(services);
                }
                else if (services.getVirtualConfigurationManager().isVxRail()) {
                    affectedHost = new VxRailHost(services);
                }
                else {
                    affectedHost = new ESXManagedHost(services);
                }
            }
            else {
                affectedHost = new ESXUnmanagedStandaloneHost(services);
            }
        }
        else if (services.getVirtualConfigurationManager().isHyperV()) {
            if (services.getVirtualConfigurationManager().isManagedHost()) {
                affectedHost = new HyperVManagedHost(services);
            }
            else if (HyperVUnmanagedClusterHost.isClusterServiceInstalled()) {
                affectedHost = new HyperVUnmanagedClusterHost(services);
            }
            else {
                affectedHost = new HyperVUnmanagedStandaloneHost(services);
            }
        }
        else if (services.getVirtualConfigurationManager().isNutanixAHV()) {
            affectedHost = new NutanixAHVHost(services);
        }
        else {
            // pure Standard Platform
            isSingleHostForShutdownLog = true;
            affectedHost = new StandardHost(services);
        }

        if (logger.isTraceEnabled()) {
            if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
                logger.trace("getHostType() - advanced");
                if (isSingleHostForShutdownLog) {
                    logger.trace("getHostType() - Standard-advanced");
                }
            }
            else {
                logger.trace("getHostType() - standard");
                if (isSingleHostForShutdownLog) {
                    logger.trace("getHostType() - Standard-single");
                }
            }
        }

        affectedHost.setSshActionManager(sshActionManager);

        return affectedHost;
    }

    private boolean isShutdownerReady() {
        int attemptCount = 0;
        boolean tooManyAttempts = false;
        while (!theState.isShutdownerEnabled() && !tooManyAttempts) {
            logger.info("isShutdownerReady() shutdowner not ready, waiting...");
            // wait 1 second and try again
            try {
                Thread.sleep(1000L);
                attemptCount++;
                if (attemptCount > 300) {
                    tooManyAttempts = true;
                }
            }
            catch (InterruptedException e) {
                logger.error(e);
            }
            catch (Exception e) {
                logger.error(e);
            }
        }

        return !tooManyAttempts;
    }

    /**
     * Trigger turn off on battery
     */
    public void turnOffOnBatteryNow() {
        logger.info("turnOffOnBatteryNow()");

        //generate shutdown event
        TurnOffOnBatteryFormatter shutdownOnBatteryFormatter = new TurnOffOnBatteryFormatter(theResourceBundle);

        Event event = new Event(ShutdownEvents.ShutdownOnBattery.getObjectId(),
                shutdownOnBatteryFormatter);

        /* notification */
        theEventConsumer.update(event);
        // generate cancel event for power event
        triggerCanceled(new Event(kSinglePowerFailedOid));
    }

    /**
     * Stop all timers
     */
    public void cancelAllShutdowns() {
        for (ShutdownTimer timer : theState.getCriticalShutdownTimersList()) {
            // Cancel timer so it stops
            timer.cancel_shutdown();
        }
    }

    /**
     * Sets the data source.
     *
     * @param aDataSource the new data source
     */
    @Override
    public void setDataSource(IDataSource aDataSource) {
        theDataSource = aDataSource;
    }

    public int startCmdFile(Event anEvent, CommandFile aCmdFile) {
        logger.info("startCmdFile(): Run Cmd File ");

        int status = 0;

        synchronized (runningFiles) {
            // Several events may try to run the same file at the same time
            logger.debug("startCmdFile(): checking for:" + aCmdFile.getPath() + " in " + runningFiles.toString());
            if (runningFiles.get(aCmdFile.getPath()) == null) {
                runningFiles.put(aCmdFile.getPath(), true);
                logger.debug("startCmdFile(): Added file lock:" + runningFiles.toString());
            }
            else if (runningFiles.get(aCmdFile.getPath()) == true) {
                // file is still running
                logger.debug("startCmdFile(): Found in runningFiles true");
                status = 1;
            }
            else {
                // the file has already been run before
                logger.debug("startCmdFile(): Found in runningFiles false");
                status = 2;
            }
        }

        // generate starting event for cmd file run
        Event evt = Utils.formatRunCommandFile(anEvent, theResourceBundle,
                ShutdownEvents.ShutdownCmdFileStarting.getObjectId(), status);
        theEventConsumer.update(evt);

        return status;
    }

    public void waitForCmdFileToComplete(Event anEvent, CommandFile aCmdFile, int aStatus) {

        EventKey key = new EventKey(anEvent);
        // Set the file that is being run by this event in it
        ShutdownTimer timer = theState.getCriticalShutdownTimer(key);
        if (timer != null) {
            timer.setRanFile(aCmdFile.getPath());
        }

        if (aStatus == 0) {
            // run the file and wait for the interval period
            // create temp list of files to run
            Vector<CommandFile> cmds = new Vector<>();
            // add our local file
            cmds.add(new CommandFile(aCmdFile.getPath(), anEvent.getObjectId(), 0, 0));

            DelayedExecutor runner = new DelayedExecutor(osLogger, cmds, anEvent, 0, 0);
            runner.setDataSource(theDataSource);

            runner.start();
            // wait for the periodic interval
            CountdownTimer ctimer = new CountdownTimer(aCmdFile.getPeriodicInterval(), TimeUnit.SECONDS);
            ctimer.sleep();

            //generate done event for cmd file
            Event evt = Utils.formatRunCommandFile(anEvent, theResourceBundle,
                    ShutdownEvents.CmdFileDone.getObjectId(), 4);

            theEventConsumer.update(evt);
            ShutdownTimer timer1 = theState.getCriticalShutdownTimer(key);
            if (timer1 != null && timer1.isShutdownEnabled()) {
                // Set state to done too -- set to false
                runningFiles.put(aCmdFile.getPath(), false);
                logger.debug("waitForCmdFileToComplete(): Updating runningFiles to false");
            }
            else {
                runningFiles.remove(aCmdFile.getPath());
                logger.debug("waitForCmdFileToComplete(): Updating runningFiles to remove:" + aCmdFile.getPath());
                if (timer1 == null) {
                    logger.debug("waitForCmdFileToComplete(): shutdown_timer is null");
                }
                else {
                    logger.debug("waitForCmdFileToComplete(): shutdown_timer enabled:" + timer1.isShutdownEnabled());
                }
            }
        }
        else if (aStatus == 1) {
            // File is being run by another event, wait for the interval period as well
            CountdownTimer ctimer = new CountdownTimer(aCmdFile.getPeriodicInterval(), TimeUnit.SECONDS);
            ctimer.sleep();
        }
        else {
            logger.info("waitForCmdFileToComplete(): File has already been run, no need to wait");
            // File already has been run, do not need to do anything then
        }
    }

    private void removeCmdFileFromRunningMap(String cmdPath) {
        synchronized (runningFiles) {
            logger.debug("removeCmdFileFromRunningMap(): Checking running files for:" + cmdPath + " in " + runningFiles
                    .toString());
            Boolean runningStatus = runningFiles.get(cmdPath);
            if (runningStatus != null && !runningStatus) {
                // Removing this since it has been executing once already.
                runningFiles.remove(cmdPath);
                logger.debug("removeCmdFileFromRunningMap(): Removing from runningFiles:" + cmdPath);
            }
        }
    }

    private void logCriticalEventResolved(Set<String> criticalVirtualConfigurations, Event anEvent) {
        if (criticalVirtualConfigurations != null) {
            Vector<String> vmList = new Vector<>();
            String eventName = OIdEventMapping.getEventName(anEvent);
            logger.debug("logCriticalEventResolved: " + anEvent.getObjectId() + "-" + eventName + " on " + criticalVirtualConfigurations
                    .size() + " hosts");

            for (String avConfig : criticalVirtualConfigurations) {
                vmList.add(avConfig);
            }

            IFormatter criticalEventStoppedFormatter = null;

            if (eventName == null) {
                if (criticalVirtualConfigurations.size() == 0) {
                    // not able to map the event name and no hosts
                    criticalEventStoppedFormatter = new VirtualizationFeaturesFormatter(
                            Integer.valueOf(50));
                }
                else if (criticalVirtualConfigurations.size() == 1) {
                    // not able to resolve the event name, single host
                    criticalEventStoppedFormatter = new VirtualizationFeaturesFormatter(
                            Integer.valueOf(41), vmList);
                }
                else {
                    // unable to resolve and stopped on multiple hosts
                    criticalEventStoppedFormatter = new VirtualizationFeaturesFormatter(
                            Integer.valueOf(42), vmList);
                }
            }
            else if (criticalVirtualConfigurations.size() == 0 || criticalVirtualConfigurations.contains(null)) {
                // Have a real event name but no usable hosts
                criticalEventStoppedFormatter = new VirtualizationFeaturesFormatter(
                        Integer.valueOf(51), eventName);
            }
            else if (criticalVirtualConfigurations.size() == 1) {
                criticalEventStoppedFormatter = new VirtualizationFeaturesFormatter(
                        Integer.valueOf(32), eventName, vmList);
            }
            else {
                criticalEventStoppedFormatter = new VirtualizationFeaturesFormatter(
                        Integer.valueOf(33), eventName, vmList);
            }

            // Advanced group events get the group prefix
            if (anEvent instanceof AdvancedGroupEvent) {
                criticalEventStoppedFormatter = new AdvancedGroupFormatter(criticalEventStoppedFormatter);
            }

            try {
                String msg = criticalEventStoppedFormatter.format(anEvent);
                logger.debug("logCriticalEventResolved(): logging: " + msg);
                services.getConfigurationManager().getApplicationErrorHandler().put(msg);
            }
            catch (FormatterException | UnsupportedLocaleException e) {
                logger.error("logCriticalEventResolved(): unable to log message");
            }
            logger.debug("logCriticalEventResolved: end");
        }

    }

    public void logShutdownAbortedNoLicense() {
        String r = Utils.getResourceString(Utils.getWebServerResourceBundle(Locale.getDefault()), "Licensing.CantShutDown");

        errorHandler.put(r);
    }

    public void runAllStartupSSHActions() {
        sshActionManager.runSSHActions(null, SSHActionTrigger.ON_STARTUP);
    }

    @Generated
    public void setSshActionManager(@NonNull SSHActionManager sshActionManager) {
        if (sshActionManager == null) {
            throw new java.lang.IllegalArgumentException("sshActionManager is marked non-null but is null");
        }
        this.sshActionManager = sshActionManager;
    }

    @Generated
    public void setVmwareConnection(@NonNull VMWareConnection vmwareConnection) {
        if (vmwareConnection == null) {
            throw new java.lang.IllegalArgumentException("vmwareConnection is marked non-null but is null");
        }
        this.vmwareConnection = vmwareConnection;
    }

    @Generated
    public void setOsLogger(@NonNull OperatingSystemEventLogger osLogger) {
        if (osLogger == null) {
            throw new java.lang.IllegalArgumentException("osLogger is marked non-null but is null");
        }
        this.osLogger = osLogger;
    }

}
