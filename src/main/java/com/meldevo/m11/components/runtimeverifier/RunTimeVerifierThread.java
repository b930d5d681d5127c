/*
 * Runs a background loop that, every theDelayTime seconds, checks whether the battery runtime
 * reported by the data source can cover the configured shutdown work, and sends state-change
 * events to the registered consumer. Each pass takes one of two paths. The single-source path asks
 * the shared Verifier whether runtime is exceeded. The per-group path rebuilds each group's
 * required shutdown seconds from configuration and compares them with runtime remaining and
 * low-battery runtime. Both paths also compare runtime remaining with two thresholds while on
 * battery, and flags or per-group maps remember what was last sent, so events go out only on a
 * change of state. Every pass reads the formatters, the data source and the consumer, so these are
 * expected to be set before start().
 */
package com.meldevo.m11.components.runtimeverifier;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.runtimeverifier.formatters.RunTimeExceededFormatter;
import com.meldevo.m11.components.runtimeverifier.formatters.RunTimeThresholdClearedFormatter;
import com.meldevo.m11.components.runtimeverifier.formatters.RunTimeThresholdCmdFileClearedFormatter;
import com.meldevo.m11.components.runtimeverifier.formatters.RunTimeThresholdCmdFileFormatter;
import com.meldevo.m11.components.runtimeverifier.formatters.RunTimeThresholdFormatter;
import com.meldevo.m11.components.runtimeverifier.formatters.RunTimeWithinRangeFormatter;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.SSHActionConfigurator;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.TimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends Thread directly, so the owner starts it with start(). It implements IEventProducer by
 * holding at most one consumer in a public field, and each registration replaces the last one.
 */
public class RunTimeVerifierThread extends Thread implements IEventProducer {
    private static final Logger logger = LogManager.getLogger(RunTimeVerifierThread.class);
    /**
     * Default number of seconds to sleep between passes. setFrequency replaces it, and the new
     * value is used from the next sleep on.
     */
    private static final int kDefaultFrequency = 30;

    /**
     * Latch for the single-source path. It becomes true once the below-threshold event has been
     * sent and goes back to false when the matching cleared event is sent, so each change is
     * reported only once however many passes see it.
     */
    private boolean theRuntimeThresholdEventSent = false;
    private boolean theRuntimeCmdFileThresholdEventSent = false;
    /**
     * Starts true. A first single-source pass that finds runtime sufficient sends nothing, while
     * one that finds it exceeded sends the withdraw-and-raise pair.
     */
    private boolean theRunTimeWasEnough = true;
    /**
     * Per-group memory of the last runtime verdict, keyed by group number. A missing key is read
     * as true, which matches the single-source default above.
     */
    private Map<Integer, Boolean> theRunTimeWasEnoughMap = new HashMap<Integer, Boolean>();
    /**
     * Per-group threshold latches. verifyRuntimeRemainingThresholdAdvanced seeds a group with
     * false the first time it sees that group.
     */
    private Map<Integer, Boolean> theRuntimeThresholdEventMap = new HashMap<Integer, Boolean>();
    private Map<Integer, Boolean> theRuntimeCmdFileThresholdEventMap = new HashMap<Integer, Boolean>();
    /**
     * Condition of the run() loop. stop_verifier clears it, and it is read and written only
     * through synchronized accessors so the change is visible across threads.
     */
    private boolean theDelayVerifierIsEnabled = true;
    /**
     * While true, run() waits in one-second steps after each sleep until resumeVerifier clears it.
     * No pass runs during that time.
     */
    private boolean threadSuspended = false;
    private int theDelayTime = kDefaultFrequency;
    /**
     * Threshold in seconds. Runtimes arrive in minutes and are converted before the comparison.
     * With the default 0, no runtime of zero or more counts as below it, so no threshold event
     * fires.
     */
    private int theRuntimeThreshold = 0;
    private int theRuntimeCmdFileThreshold = 0;
    /**
     * Battery state used only by the single-source path and set by setOnBattery(boolean).
     * Threshold events can fire only while it is true.
     */
    private boolean onBattery = false;
    /**
     * Per-group battery state set by setOnBattery(boolean, int). A group that was never set counts
     * as not on battery.
     */
    private Map<Integer, Boolean> onBatteryMap = new HashMap<Integer, Boolean>();
    /**
     * Receives every event the passes send. After unRegisterEventConsumer it is null, and the next
     * send in a pass throws a NullPointerException, which run() logs before it sleeps.
     */
    public IEventConsumer theEventConsumer;
    /**
     * Static, so all instances share the verifier passed to the most recent constructor. The
     * single-source path asks it for the exceeded verdict and the total shutdown duration; the
     * group path asks it for the shutdown delay and the OS shutdown time.
     */
    public static Verifier theRunTimeVerifier;

    /**
     * The six formatter fields stay null until setFormatterDirectory builds them. Any event
     * created before then carries a null formatter.
     */
    private RunTimeExceededFormatter theRunTimeExceededFormatter;
    private RunTimeWithinRangeFormatter theRunTimeWithinRangeFormatter;
    private RunTimeThresholdFormatter theRunTimeThresholdFormatter;
    private RunTimeThresholdClearedFormatter theRunTimeThresholdClearedFormatter;
    private RunTimeThresholdCmdFileFormatter theRunTimeThresholdCmdFileFormatter;
    private RunTimeThresholdCmdFileClearedFormatter theRunTimeThresholdCmdFileClearedFormatter;

    /**
     * Supplies the SSH action settings whose runtimes are added to every group's required time in
     * the per-group path.
     */
    private SSHActionConfigurator sshActionHelper;

    private IDataSource theDataSource;
    private ServiceManager services;

    // set by each run of the verification loop
    @Getter
    private Integer[] totalShutdownDuration = null;

    /**
     * Create a run time verifier thread. Saves a reference to the run time
     * verifier.
     * 
     * @param rtv
     *            Is the run time verifier we want to check.
     * @param sm
     *            Service manager instance
     */
    public RunTimeVerifierThread(Verifier rtv, SSHActionConfigurator sshActionHelper, @NonNull ServiceManager sm) {
        // The verifier is stored in a static field, so constructing a second thread also changes
        // the verifier the first thread uses.
        theRunTimeVerifier = rtv;
        this.sshActionHelper = sshActionHelper;
        this.services = sm;
    }

    /**
     * Each iteration runs one pass, then logs and swallows its failures so the loop keeps going,
     * then sleeps and honours suspension. The enabled flag is checked once per iteration, so a
     * stop takes effect only after the current sleep and any suspension end. An interrupt only
     * cuts the current sleep or wait short.
     */
    public void run() {
        while (isDelayVerifierEnabled() == true) {
            logger.debug("Checking Runtime");
            try {

                // The mode is read on every pass, so switching modes takes effect on the next
                // pass. The published durations hold one entry in single-source mode, one entry
                // per group otherwise, and null when the group path skips a pass.
                if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
                    totalShutdownDuration = verifyRuntimeForAdvancedGroups();
                } else {
                    totalShutdownDuration = verifyRuntime();
                }

            } catch (InvalidObjectIdException invalidObjectExcep) {
                // On any exception the assignment above did not happen, so
                // getTotalShutdownDuration keeps returning the durations from the previous
                // successful pass.
                logger.error(invalidObjectExcep);
            } catch (CommunicationException ce) {
                // A communication failure is logged only at debug level, and the next scheduled
                // pass simply tries again.
                logger.debug("Communication with NMC not established - Runtime Verification will run again as scheduled: {}",
                        ce.getLocalizedMessage());
            } catch (Exception e) {
                logger.error("Issue checking Runtime. Runtime Verification will run again as scheduled: {}", e);
                logger.debug("Unexpected exception Exception Details {}", e);
            }
            try {
                // theDelayTime is in seconds and Thread.sleep takes milliseconds, so the default
                // 30 becomes 30000. A negative frequency would make sleep throw
                // IllegalArgumentException, which nothing here catches, and the thread would end.
                sleep(TimeUnit.MILLISECONDS.convert(theDelayTime, TimeUnit.SECONDS));
                // wait() needs this object's monitor. The one-second timeout re-reads the flag
                // because resumeVerifier does not call notify.
                synchronized (this) {
                    while (isVerifierSuspended()) {
                        wait(1000);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Single-source check. Events are sent only when the verdict from theRunTimeVerifier differs
     * from theRunTimeWasEnough: the event for the old state is first sent with false, then a
     * DetailedEvent for the new state. The threshold check always runs afterwards.
     */
    private Integer[] verifyRuntime() throws InvalidObjectIdException, CommunicationException {

        if (theRunTimeVerifier.runtime_exceeded()) {
            // run time is exceeded
            if (theRunTimeWasEnough == true) {
                // Change from enough to exceeded: the within-range id is sent with false before
                // the detailed exceeded event, and the flag is then flipped so later exceeded
                // passes stay silent.
                Event aEvent = new Event(RuntimeVerifierEvents.RunTimeWithinRange.getObjectId(), false,
                        theRunTimeWithinRangeFormatter);
                theEventConsumer.update(aEvent);
                DetailedEvent detailedEvent = new DetailedEvent(RuntimeVerifierEvents.RunTimeExceeded.getObjectId(),
                        theRunTimeExceededFormatter, false, RuntimeVerifierEvents.RunTimeExceeded.getEventId());
                theEventConsumer.update(detailedEvent);
                theRunTimeWasEnough = false;
            }
        } else {
            // run time is sufficient
            if (theRunTimeWasEnough == false) {
                // Change from exceeded back to enough: the same pattern in reverse, first the
                // exceeded id with false, then the detailed within-range event.
                Event aEvent = new Event(RuntimeVerifierEvents.RunTimeExceeded.getObjectId(), false,
                        theRunTimeExceededFormatter);
                theEventConsumer.update(aEvent);
                DetailedEvent detailedEvent = new DetailedEvent(RuntimeVerifierEvents.RunTimeWithinRange.getObjectId(),
                        theRunTimeWithinRangeFormatter, true, RuntimeVerifierEvents.RunTimeWithinRange.getEventId());
                theEventConsumer.update(detailedEvent);
                theRunTimeWasEnough = true;
            }
        }

        // Runs on every pass whatever the verdict was, because threshold events depend only on
        // onBattery and the latest runtime reading.
        verifyRuntimeRemainingBelowThreshold();

        // Wrapped in a one-element array so the getter has the same shape in both modes.
        return new Integer[] { theRunTimeVerifier.getTotalShutdownDuration() };
    }

    /**
     * Reads runtime remaining in minutes. It prefers the per-UPS threshold object and falls back
     * to the plain one when the data source rejects that id. A Vector value is handled by counting
     * the UPS units under each threshold, a single value by a direct comparison. Each of the two
     * thresholds then goes through its own latch.
     */
    private void verifyRuntimeRemainingBelowThreshold() throws CommunicationException, InvalidObjectIdException {
        GetResult runTimeRemainingDSResults = null;
        try {
            logger.debug("Try Redundant Method");
            // An InvalidObjectIdException from this id selects the fallback read below. The same
            // exception from the fallback read propagates to run(), which logs it.
            runTimeRemainingDSResults = theDataSource.get(Battery.RuntimeRemainingforThreshold.getObjectId());
        } catch (InvalidObjectIdException e) {
            logger.debug("Using Normal Runtime Remaining");
            runTimeRemainingDSResults = theDataSource.get(Battery.RuntimeRemaining.getObjectId());
        }
        int numberUnderThreshold = 0;
        int numberUnderCmdFileThreshold = 0;
        boolean underThreshold = false;
        boolean underCmdFileThreshold = false;
        // A Vector holds one runtime per UPS unit. Any other value is treated as a single Integer.
        if (runTimeRemainingDSResults.getValue() instanceof Vector<?>) {
            @SuppressWarnings("unchecked")
            Vector<Integer> runtimes = (Vector<Integer>) runTimeRemainingDSResults.getValue();
            for (Integer runtime : runtimes) {
                // Minutes are converted to seconds: 4 minutes becomes 240, which is under a
                // 300-second threshold.
                Integer runtimeinSeconds = (int) TimeUnit.SECONDS.convert(runtime, TimeUnit.MINUTES);
                if (runtimeinSeconds < theRuntimeThreshold) {
                    numberUnderThreshold++;
                }
                if (runtimeinSeconds < theRuntimeCmdFileThreshold) {
                    numberUnderCmdFileThreshold++;
                }
            }
            // The count must be at least two. With runtimes of 3 and 10 minutes and a 300-second
            // threshold only one unit counts (180 < 300), so underThreshold stays false.
            underThreshold = numberUnderThreshold > 1;
            underCmdFileThreshold = numberUnderCmdFileThreshold > 1;
            logger.debug("number of UPS with runtime below threshold = {}", numberUnderThreshold);
            logger.debug("number of UPS with runtime below command file threshold = {}", numberUnderCmdFileThreshold);
        } else {
            // get run time remaining
            int runTimeRemaining = (Integer) runTimeRemainingDSResults.getValue();
            // With a single value, 6 minutes gives 360 seconds, which is under a 400-second
            // threshold but not under a 300-second one.
            int runTimeRemainingInSeconds = (int) TimeUnit.SECONDS.convert(runTimeRemaining, TimeUnit.MINUTES);
            underThreshold = runTimeRemainingInSeconds < theRuntimeThreshold;
            underCmdFileThreshold = runTimeRemainingInSeconds < theRuntimeCmdFileThreshold;
            logger.debug("Battery.RuntimeRemaining = {} seconds", runTimeRemainingInSeconds);
        }
        // check if we are under threshold
        if (underThreshold && onBattery) {
            // Sent once per dip: the cleared id is sent with false, then the detailed
            // below-threshold event, and the latch blocks repeats until the condition ends.
            if (theRuntimeThresholdEventSent == false) {
                logger.debug("firing runtime remaining below threshold");
                Event clearEvent = new Event(RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId(), false);
                theEventConsumer.update(clearEvent);
                DetailedEvent thresholdEvent = new DetailedEvent(RuntimeVerifierEvents.RunTimeRemaining.getObjectId(),
                        true, theRunTimeThresholdFormatter, false, RuntimeVerifierEvents.RunTimeRemaining.getEventId());
                theEventConsumer.update(thresholdEvent);
                theRuntimeThresholdEventSent = true;
            }
        } else {
            // The condition can end because runtime rose or because power returned. Either way the
            // threshold id is sent with false, the latch is reset, and the detailed cleared event
            // follows.
            if (theRuntimeThresholdEventSent) {
                logger.debug("firing runtime remaining back above threshold");
                Event thresholdEvent = new Event(RuntimeVerifierEvents.RunTimeRemaining.getObjectId(), false);
                theEventConsumer.update(thresholdEvent);
                theRuntimeThresholdEventSent = false;
                DetailedEvent clearEvent = new DetailedEvent(
                        RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId(), true,
                        theRunTimeThresholdClearedFormatter, true, RuntimeVerifierEvents.RunTimeRemainingCleared.getEventId());
                theEventConsumer.update(clearEvent);
            }
        }

        // check if we are under command file threshold
        if (underCmdFileThreshold && onBattery) {
            // The same latch pattern for the command-file threshold, but both directions use plain
            // Events rather than DetailedEvents.
            if (theRuntimeCmdFileThresholdEventSent == false) {
                logger.debug("firing runtime remaining below command file threshold");
                Event clearEvent = new Event(RuntimeVerifierEvents.RunTimeRemainingCmdFileCleared.getObjectId(), false);
                theEventConsumer.update(clearEvent);
                Event thresholdEvent = new Event(RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId(), true,
                        theRunTimeThresholdCmdFileFormatter);
                theEventConsumer.update(thresholdEvent);
                theRuntimeCmdFileThresholdEventSent = true;
            }
        } else {
            if (theRuntimeCmdFileThresholdEventSent) {
                logger.debug("firing runtime remaining back above command file threshold");
                Event thresholdEvent = new Event(RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId(), false);
                theEventConsumer.update(thresholdEvent);
                theRuntimeCmdFileThresholdEventSent = false;
                Event clearEvent = new Event(RuntimeVerifierEvents.RunTimeRemainingCmdFileCleared.getObjectId(), true,
                        theRunTimeThresholdCmdFileClearedFormatter);
                theEventConsumer.update(clearEvent);
            }
        }
    }

    /**
     * True only when the setup lists no hosts and virtual host shutdown is disabled.
     */
    private boolean isPhysical(UPSSetup setup) {
        // Groups that pass this test, or that shut down virtual hosts, are moved to the end of the
        // list by the per-group path and use the running maximum there.
        if (setup.getHosts().isEmpty() && !setup.isVirtualHostsShutdownEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Per-group path. It reads four vectors indexed by group number and moves physical and
     * virtual-host groups to the end of the list. It then derives shared durations (command files,
     * SSH actions, platform extras) and, for each group, sums the required seconds, compares them
     * with runtime, stores a rounded minute total, adjusts the power-source delay and sends
     * per-group events. Returns an array indexed by group number, or null when data is missing or
     * of the wrong class.
     */
    private Integer[] verifyRuntimeForAdvancedGroups() throws InvalidObjectIdException, CommunicationException {
        logger.debug("verifyRuntimeForAdvancedGroups() - start");

        // A fresh list is read on each pass and reordered in place below, so the reordering does
        // not carry over between passes.
        List<UPSSetup> upsSetups = services.getAdvancedSetupHelper().readUPSSetupsFromConfig();

        // Sized by the number of setups and indexed by getGroup(). Group numbers are therefore
        // expected to run from 0 to size-1, or the store near the end of the loop throws.
        Integer[] totalShutdownDuration = new Integer[upsSetups.size()];

        // request all info from present module
        GetResult runTimeRemainingDSResults = null;
        GetResult runTimeRemainingDSResultsForThreshold = null;
        GetResult lowBatteryRuntimeDSResults = null;
        GetResult powerSourceShutdownDelayResults = null;

        Vector<Integer> runtimeRemaining = null;
        Vector<Vector<Integer>> runtimeRemainingForThreshold = null;
        Vector<Integer> lowBatteryRuntime = null;
        Vector<Integer> powerSourceShutdownDelays = null;

        // Each cast checks only that the value is a Vector; element types are checked when
        // elements are read. A value of another class ends in the ClassCastException handler, and
        // the pass returns null.
        try {
            runTimeRemainingDSResults = theDataSource.get(Battery.RuntimeRemaining.getObjectId());
            if (runTimeRemainingDSResults != null) {
                runtimeRemaining = (Vector<Integer>) runTimeRemainingDSResults.getValue();
            }
            // An InvalidObjectIdException from any of these four reads is not caught here. It
            // leaves the pass and is logged by run().
            runTimeRemainingDSResultsForThreshold = theDataSource.get(Battery.RuntimeRemainingforThreshold.getObjectId());
            if (runTimeRemainingDSResultsForThreshold != null) {
                runtimeRemainingForThreshold = (Vector<Vector<Integer>>) runTimeRemainingDSResultsForThreshold.getValue();
            }
            lowBatteryRuntimeDSResults = theDataSource.get(Configuration.LowBatteryRuntime.getObjectId());
            if (lowBatteryRuntimeDSResults != null) {
                lowBatteryRuntime = (Vector<Integer>) lowBatteryRuntimeDSResults.getValue();
            }
            powerSourceShutdownDelayResults = theDataSource.get(OperatingStatus.PowerSourceShutdownDelay.getObjectId());
            if (powerSourceShutdownDelayResults != null) {
                powerSourceShutdownDelays = (Vector<Integer>) powerSourceShutdownDelayResults.getValue();
            }
        } catch (ClassCastException e) {
            logger.error("verifyRuntimeForAdvancedGroups() - invalid class when verifying runtime {}", e);
            return null;
        }

        // shutdowndelay for all powersource groups
        int shutdownDelay = theRunTimeVerifier.get_shutdown_delay();

        // If the data source has not yet returned one value per group (a group that could not be
        // read gives null), the check is skipped for this pass and null is returned, which clears
        // the published shutdown durations until the next pass.
        if ((runtimeRemaining != null && (runtimeRemaining.size() != upsSetups.size() || runtimeRemaining.contains(null))) ||
                (lowBatteryRuntime != null && (lowBatteryRuntime.size() != upsSetups.size() || lowBatteryRuntime.contains(null)))) {
            // Only the runtime and low-battery vectors gate the pass. A vector whose read returned
            // null passes this test, and its check is simply skipped later. The threshold and
            // power-source vectors are validated where they are used.
            logger.warn("verifyRuntimeForAdvancedGroups() - values for all groups not returned, probably initializing");
            logger.debug("verifyRuntimeForAdvancedGroups() - runtimeRemaining: {}", runtimeRemaining);
            logger.debug("verifyRuntimeForAdvancedGroups() - lowBatteryRuntime: {}", lowBatteryRuntime);
            logger.debug("verifyRuntimeForAdvancedGroups() - powerSourceShutdownDelays: {}", powerSourceShutdownDelays);
            return null;
        }

        // move the physical groups and those that shut down virtual hosts out of the list
        List<UPSSetup> unorderedEvents = new Vector<UPSSetup>();
        // Iterator.remove is needed to drop entries while walking the list. Order within each part
        // is kept: with group 0 physical, group 1 not, and group 2 physical, the order becomes 1,
        // 0, 2.
        for (Iterator<UPSSetup> iterator = upsSetups.iterator(); iterator.hasNext();) {
            UPSSetup setup = iterator.next();
            if (isPhysical(setup) || setup.isVirtualHostsShutdownEnabled()) {
                iterator.remove();
                unorderedEvents.add(setup);
            }
        }
        // add the physical back to the end of the list
        upsSetups.addAll(unorderedEvents);

        // combine command file by path. same path means only need to run the cmd file once,
        // so use the longest duration.
        HashMap<String, Integer> combinedCmdFiles = new HashMap<String, Integer>();
        // Durations are keyed by command-file path and the largest one wins. Two groups running
        // the same path for 60 and 90 seconds contribute 90; a second path taking 30 brings the
        // total to 120.
        for (UPSSetup setup : upsSetups) {
            if (setup.getCmdFileEnabled()) {
                int duration = setup.getCmdFileDuration();
                if (setup.isExecuteCommandFileAfterHostShutdown()) {
                    boolean cmdFileRunsAfterShutdown = true;
                    // On the platforms this check covers, the delay is added only for groups that
                    // list hosts or shut down virtual hosts. Elsewhere it is added whenever the
                    // after-host-shutdown option is set.
                    if (services.getVirtualConfigurationManager().isManagedHostOrNutanixAHV()) {
                        cmdFileRunsAfterShutdown = !setup.getHosts().isEmpty() || setup.isVirtualHostsShutdownEnabled();
                    }
                    if (cmdFileRunsAfterShutdown) {
                        duration += setup.getCmdFileDelay();
                    }
                }
                Integer prior = combinedCmdFiles.get(setup.getCmdFilePath());
                if (prior == null || prior < duration) {
                    combinedCmdFiles.put(setup.getCmdFilePath(), duration);
                    logger.debug("verifyRuntimeForAdvancedGroups() - adding cmdfile duration for: {} = {}",
                            setup.getCmdFilePath(), duration);
                }
            }
        }
        int totalCmdFileDuration = 0;
        String cmdFileDurations = "";
        // This total is the same for every group and is added to each group's sum below. The
        // string built alongside only feeds the debug log.
        for (Integer cmdFileDuration : combinedCmdFiles.values()) {
            totalCmdFileDuration += cmdFileDuration;
            if (!cmdFileDurations.isEmpty()) {
                cmdFileDurations += " + " + cmdFileDuration.toString();
            } else {
                cmdFileDurations += cmdFileDuration.toString();
            }
        }
        if (totalCmdFileDuration > 0) {
            logger.debug("verifyRuntimeForAdvancedGroups() - totalCmdFileDuration: {} = {}", totalCmdFileDuration, cmdFileDurations);
        } else {
            logger.debug("verifyRuntimeForAdvancedGroups() - totalCmdFileDuration: {}", totalCmdFileDuration);
        }

        HashMap<String, Integer> sshDurations = new HashMap<String, Integer>();
        // Actions triggered on startup add nothing. The others count if they are enabled and at
        // least one group triggers them.
        List<SSHSettings> sshList = sshActionHelper.readAll(false);
        for (SSHSettings sshSetting : sshList) {
            if (sshSetting.getTrigger() == SSHActionTrigger.ON_STARTUP) {
                continue;
            }
            boolean enabled = sshSetting.isEnabled();
            for (UPSSetup upsSetup : upsSetups) {
                // The map is keyed by section, so an action counts once even when several groups
                // trigger it. Its entry is its runtime plus 10 seconds, so 50 becomes 60.
                boolean triggered = upsSetup.getSSHSetting(sshSetting.getSection());
                if (enabled && triggered) {
                    sshDurations.put(sshSetting.getSection(), sshSetting.getRuntime() + 10);
                }
            }
        }
        // Like the command-file total, one SSH sum is added to every group, not only to the groups
        // that trigger the actions.
        int totalSSHDuration = 0;
        String sshDurName = "";
        for (Integer sshdur : sshDurations.values()) {
            totalSSHDuration += sshdur;
            if (!sshDurName.isEmpty()) {
                sshDurName += " + " + sshdur.toString();
            } else {
                sshDurName += sshdur.toString();
            }
        }
        if (totalSSHDuration > 0) {
            logger.debug("verifyRuntimeForAdvancedGroups() - totalSSHDuration: {} = {}", totalSSHDuration, sshDurName);
        } else {
            logger.debug("verifyRuntimeForAdvancedGroups() - totalSSHDuration: {}", totalSSHDuration);
        }

        // calculate the hyper-v settings for stand alone
        int hyperVShutdownDuration = 0;
        // Standalone-host branch: durations come from host-level VM settings rather than per-group
        // settings. They seed every group's sum through hyperVShutdownDuration.
        if (services.getVirtualConfigurationManager().isHyperV() && !services.getVirtualConfigurationManager().isManagedHost()) {
            logger.debug("verifyRuntimeForAdvancedGroups() - HyperV Standalone Host uses HostConfigSettings");
            VMSettings vmSettings = services.getWebServerUtils().readHypervVMSettingsFromConfig();
            if (vmSettings.isGuestVMMigrationEnabled()) {
                logger.debug("guestVMMigrationDuration={}", vmSettings.getGuestVMMigrationDuration());
                hyperVShutdownDuration += vmSettings.getGuestVMMigrationDuration();
            }
            if (vmSettings.isGuestVMVAppShutdownEnabled()) {
                logger.debug("guestVMShutdownDuration={}", vmSettings.getGuestVMVappShutdownDuration());
                hyperVShutdownDuration += vmSettings.getGuestVMVappShutdownDuration();
            }
            if (vmSettings.isGuestVMVappStartupEnabled()) {
                logger.debug("guestVMStartupDuration={}", vmSettings.getGuestVMVappStartupDuration());
                hyperVShutdownDuration += vmSettings.getGuestVMVappStartupDuration();
            }
            // Cluster-stop durations from RuntimeVerifierUtils are added whenever this branch
            // runs, whatever the three flags above say.
            hyperVShutdownDuration += RuntimeVerifierUtils.getHyperVStopClusterDurations(vmSettings);

            logger.debug("verifyRuntimeForAdvancedGroups() - HyperV Standalone Host VM Shutdown delay: {}", hyperVShutdownDuration);
        }
        int vsanSyncDurationForAllSetups = 0;
        int delayMaintenanceModeTimeoutForAllSetups = 0;
        RuntimeVerifierUtils runtimeVerifierUtils;
        // For managed hosts of this kind, two totals computed over all setups are later added to
        // every group. The HA and cluster-service delays, when enabled, go into the shared seed.
        if (services.getVirtualConfigurationManager().isManagedESXi()) {
            runtimeVerifierUtils = new RuntimeVerifierUtils(services);
            vsanSyncDurationForAllSetups = runtimeVerifierUtils.getVsanSyncDurationForAllSetups(upsSetups);
            delayMaintenanceModeTimeoutForAllSetups = RuntimeVerifierUtils.getDelayMaintenanceModeTimeoutForAllSetups(upsSetups);

            VMSettings settingsVMConfig = services.getWebServerUtils().readVMSettingsFromConfig();
            if (settingsVMConfig.isDisableHAMode()) {
                hyperVShutdownDuration = hyperVShutdownDuration + settingsVMConfig.getDisableHADelay();
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + Disable HA Delay: {}",
                        hyperVShutdownDuration, settingsVMConfig.getDisableHADelay());
            }
            if (settingsVMConfig.isVCLSvMsPresent()) {
                hyperVShutdownDuration = hyperVShutdownDuration + settingsVMConfig.getDisableVClsDelay();
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + Disabling vCLS Delay: {}",
                        hyperVShutdownDuration, settingsVMConfig.getDisableVClsDelay());
            }
        }

        // Running maximum over the groups processed so far. Because physical and virtual-host
        // groups were moved to the end, each of them sees at least the largest requirement of
        // every group before it.
        int maxShutdownTimeRequired = 0;
        for (UPSSetup upsSetup : upsSetups) {
            // Every group starts from the shared seed and adds its own VM settings, then the
            // shared command-file and SSH totals, and the OS shutdown time when it applies. All
            // values are in seconds.
            int shutdownTimeRequired = hyperVShutdownDuration;
            logger.info("verifyRuntimeForAdvancedGroups() - calculating for group: {} isPhysical: {}", upsSetup.getGroup(),
                    isPhysical(upsSetup) || upsSetup.isVirtualHostsShutdownEnabled());
            logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired (initial): {}", shutdownTimeRequired);

            if (upsSetup.getVMSettings().isGuestVMVappStartupEnabled()) {
                shutdownTimeRequired += upsSetup.getVMSettings().getGuestVMVappStartupDuration();
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + VM Startup: {}", shutdownTimeRequired,
                        upsSetup.getVMSettings().getGuestVMVappStartupDuration());
            }
            if (upsSetup.getVMSettings().isGuestVMMigrationEnabled()) {
                shutdownTimeRequired += upsSetup.getVMSettings().getGuestVMMigrationDuration();
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + VM Migration: {}", shutdownTimeRequired,
                        upsSetup.getVMSettings().getGuestVMMigrationDuration());
            }

            // NutanixClusterShutdownTimes
            if (services.getVirtualConfigurationManager().isNutanixAHV() || services.getVirtualConfigurationManager().isNutanixESXi()) {
                // Adds the group's controller VM shutdown and startup and the cluster shutdown,
                // plus the optional extras, as summed by getNutanixClusterShutdownTimes.
                int nutanixClusterShutdownTimes = getNutanixClusterShutdownTimes(upsSetup.getVMSettings());
                shutdownTimeRequired += nutanixClusterShutdownTimes;
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + Nutanix Cluster Shutdown: {}",
                        shutdownTimeRequired, nutanixClusterShutdownTimes);
            }

            // On this platform the VM shutdown duration is added without checking its enable flag.
            // On other platforms it needs both a non-blank virtual install value and that flag.
            if (services.getVirtualConfigurationManager().isNutanixAHV()) {
                shutdownTimeRequired += upsSetup.getVMSettings().getGuestVMVappShutdownDuration();
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + uVM  Shutdown(nutanix): {}",
                        shutdownTimeRequired, upsSetup.getVMSettings().getGuestVMVappShutdownDuration());

            } else if (StringUtils.isBlank(services.getVirtualConfigurationManager().getVirtualInstallValue()) == false &&
                    upsSetup.getVMSettings().isGuestVMVAppShutdownEnabled()) {

                shutdownTimeRequired += upsSetup.getVMSettings().getGuestVMVappShutdownDuration();
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + VM & VApp Shutdown: {}",
                        shutdownTimeRequired, upsSetup.getVMSettings().getGuestVMVappShutdownDuration());
            }

            if (services.getHostSystemUtils().isVCenterManagedAdvancedMode()) {
                if (!services.getHostSystemUtils().isVCSAVMInPrioritizationGroup()) {
                    ConfigurationManager configManager = services.getConfigurationManager();
                    // The duration is added only when the key is present. With the key absent
                    // nothing is added, so the fallback of 10 given to getInt never applies on
                    // that path.
                    if (configManager.containsKey("HostConfigSettings", "VCSA_shutdown_duration")) {
                        int vcsaShutdownDuration = configManager.getInt("HostConfigSettings", "VCSA_shutdown_duration",
                                Integer.valueOf(10));
                        shutdownTimeRequired += vcsaShutdownDuration;
                        logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + VCSA Shutdown: {}",
                                shutdownTimeRequired, vcsaShutdownDuration);
                    }
                }
            }
            if (upsSetup.getVMSettings().getHostMaintenanceEnabled()) {
                shutdownTimeRequired += upsSetup.getVMSettings().getHostMaintenanceDuration();
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + Host Maintenance Duration: {}",
                        shutdownTimeRequired, upsSetup.getVMSettings().getHostMaintenanceDuration());
            }
            if (upsSetup.getVMSettings().getHostShutdownEnabled()) {
                shutdownTimeRequired += upsSetup.getVMSettings().getHostShutdownDuration();
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + Host Shutdown Duration: {}",
                        shutdownTimeRequired, upsSetup.getVMSettings().getHostShutdownDuration());
            }
            // The prepare time is added to each group whenever the cluster check passes, whatever
            // that group's other settings are.
            if (services.getVsanUtils().isVsanCluster()) {
                shutdownTimeRequired += upsSetup.getVMSettings().getVsanPrepareDuration();
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + vSan Prepare Duration: {}",
                        shutdownTimeRequired, upsSetup.getVMSettings().getVsanPrepareDuration());
            }
            // add vSanSync and delayMaintenanceMode durations for managed ESXi
            if (services.getVirtualConfigurationManager().isManagedESXi()) {
                shutdownTimeRequired += vsanSyncDurationForAllSetups;
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + vSanSyncDurationForAllSetups: {}",
                        shutdownTimeRequired, vsanSyncDurationForAllSetups);
                shutdownTimeRequired += delayMaintenanceModeTimeoutForAllSetups;
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + delayMaintenanceModeTimeoutForAllSetups: {}",
                        shutdownTimeRequired, delayMaintenanceModeTimeoutForAllSetups);
            }

            shutdownTimeRequired += totalCmdFileDuration;
            logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + cmdFile duration: {}", shutdownTimeRequired,
                    totalCmdFileDuration);

            shutdownTimeRequired += totalSSHDuration;
            logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + SSH Actions: {}", shutdownTimeRequired,
                    totalSSHDuration);

            // Only groups that shut down the local machine pay the OS shutdown time.
            if (upsSetup.getLocalMachineShutdownEnabled()) {
                // verifier already has this calculated
                int shutdownPCTime = theRunTimeVerifier.getTotalOSShutdownTime();
                shutdownTimeRequired += shutdownPCTime;
                logger.debug("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired: {} + OS Shutdown: {}", shutdownTimeRequired,
                        shutdownPCTime);
            }

            // make sure max shutdown time
            maxShutdownTimeRequired = Math.max(shutdownTimeRequired, maxShutdownTimeRequired);
            logger.debug("verifyRuntimeForAdvancedGroups() - max group ShutdownTimeRequired: {}", maxShutdownTimeRequired);

            // Physical and virtual-host groups take the running maximum. If earlier groups need
            // 300 and 500 seconds and this one needs 200, it uses 500, and both runtime checks
            // below use that value.
            if (isPhysical(upsSetup) || upsSetup.isVirtualHostsShutdownEnabled()) {
                shutdownTimeRequired = maxShutdownTimeRequired;
                logger.debug("verifyRuntimeForAdvancedGroups() - Physical group using maxShutdownTime: {}", shutdownTimeRequired);
            }

            logger.info("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired for group: {} = {}", upsSetup.getGroup(), shutdownTimeRequired);

            // reserve two minutes
            boolean runtimeExceeded = false;
            // Logs the same arithmetic as the check below without affecting it.
            if (logger.isDebugEnabled() && runtimeRemaining != null) {
                long runtimeAas = TimeUnit.SECONDS.convert(runtimeRemaining.get(upsSetup.getGroup()), TimeUnit.MINUTES) - 120;
                logger.debug("verifyRuntimeForAdvancedGroups() - Runtime Check: Runtime Available (-2 minutes): {}, Runtime Needed: {}",
                        runtimeAas,
                        (long) shutdownTimeRequired + shutdownDelay);
            }
            // Runtime check: minutes are converted to seconds and a 120-second reserve is taken
            // off; the rest must cover the required time plus the shared shutdown delay. 10
            // minutes gives 600-120=480, so 400 required plus a 100 delay (500) marks the group
            // exceeded.
            if (runtimeRemaining != null &&
                    TimeUnit.SECONDS.convert(runtimeRemaining.get(upsSetup.getGroup()), TimeUnit.MINUTES) - 120 < shutdownTimeRequired
                            + shutdownDelay) {
                runtimeExceeded = true;
                logger.debug("verifyRuntimeForAdvancedGroups() - Runtime Remaining insufficient");
            }
            if (logger.isDebugEnabled() && lowBatteryRuntime != null) {
                long runtimeAas = TimeUnit.SECONDS.convert(lowBatteryRuntime.get(upsSetup.getGroup()) - 2L, TimeUnit.MINUTES);
                logger.debug("verifyRuntimeForAdvancedGroups() - Low Battery Check: Runtime Available: {}, Runtime Needed: {}", runtimeAas,
                        (long) shutdownTimeRequired);
            }
            // The low-battery check takes 2 off before converting and ignores shutdownDelay. 5
            // minutes gives 180 seconds, so the group is exceeded when more than 180 seconds are
            // required.
            if (lowBatteryRuntime != null &&
                    TimeUnit.SECONDS.convert(lowBatteryRuntime.get(upsSetup.getGroup()) - 2L, TimeUnit.MINUTES) < shutdownTimeRequired) {
                runtimeExceeded = true;
                logger.debug("verifyRuntimeForAdvancedGroups() - Low Battery Runtime insufficient");
            }

            // round up to the nearest minute
            int shutdownTimeRequiredRoundedUp = (int) new TimeUtils().roundUp(shutdownTimeRequired, TimeUnit.SECONDS,
                    TimeUnit.MINUTES);
            logger.info("verifyRuntimeForAdvancedGroups() - shutdownTimeRequired rounded to nearest minute for group {} is {}",
                    upsSetup.getGroup(),
                    shutdownTimeRequiredRoundedUp);
            // Stored by group number rather than list position, so the reordering above does not
            // change the layout of the result. The value is in minutes.
            totalShutdownDuration[upsSetup.getGroup()] = shutdownTimeRequiredRoundedUp;

            // calculate for powersource timings
            if (powerSourceShutdownDelays != null && powerSourceShutdownDelays.size() == upsSetups.size()
                    && powerSourceShutdownDelays.get(upsSetup.getGroup()) != null
                    && shutdownTimeRequired > powerSourceShutdownDelays.get(upsSetup.getGroup())) {
                // Compares the required seconds with the group's stored power-source delay. When
                // the requirement is larger, the rounded-up required value is written into that
                // slot.
                logger.debug("verifyRuntimeForAdvancedGroups() - Powersource Shutdown Delay insufficient: {}",
                        powerSourceShutdownDelays.get(upsSetup.getGroup()));
                powerSourceShutdownDelays.set(upsSetup.getGroup(), shutdownTimeRequiredRoundedUp);
            } else if (powerSourceShutdownDelays != null && upsSetup.getGroup() < powerSourceShutdownDelays.size()) {
                // In every other case where the index is in range, the slot becomes null. The
                // vector is written back after the loop only when its size matches the group
                // count.
                powerSourceShutdownDelays.set(upsSetup.getGroup(), null);
            }

            // set event
            Boolean runtimeForThisGroup = theRunTimeWasEnoughMap.get(upsSetup.getGroup());
            // A group seen for the first time counts as having had enough runtime, so only an
            // exceeded verdict sends events for it.
            if (runtimeForThisGroup == null) {
                runtimeForThisGroup = true;
            }

            logger.debug("verifyRuntimeForAdvancedGroups() - Runtime Exceeded: {}, Was Enough: {}", runtimeExceeded,
                    runtimeForThisGroup);

            // check if event propogation is required
            if (runtimeExceeded) {
                // Same change-only pattern as the single-source path, but AdvancedGroupEvent
                // carries the group number and name. The map is updated so later passes with the
                // same verdict stay silent.
                if (runtimeForThisGroup) {
                    logger.debug("verifyRuntimeForAdvancedGroups() - cancel runtime within range event for group: {}, name: {}",
                            upsSetup.getGroup(), upsSetup.getName());
                    AdvancedGroupEvent aEvent = new AdvancedGroupEvent(RuntimeVerifierEvents.RunTimeWithinRange.getObjectId(),
                            false, theRunTimeWithinRangeFormatter, upsSetup.getGroup(), upsSetup.getName());
                    theEventConsumer.update(aEvent);
                    logger.debug("verifyRuntimeForAdvancedGroups() - create runtime exceeded event for group: {}, name: {}",
                            upsSetup.getGroup(), upsSetup.getName());
                    AdvancedGroupEvent detailedEvent = new AdvancedGroupEvent(RuntimeVerifierEvents.RunTimeExceeded.getObjectId(),
                            theRunTimeExceededFormatter, upsSetup.getGroup(), upsSetup.getName(), false,
                            RuntimeVerifierEvents.RunTimeExceeded.getEventId());
                    theEventConsumer.update(detailedEvent);
                    theRunTimeWasEnoughMap.put(upsSetup.getGroup(), false);
                }
            } else {
                // Recovery for this group: the exceeded id is sent with false, then the detailed
                // within-range event, and the map entry returns to true.
                if (runtimeForThisGroup == false) {
                    logger.debug("verifyRuntimeForAdvancedGroups() - cancel runtime exceeded event for group: {}, name: {}",
                            upsSetup.getGroup(), upsSetup.getName());
                    AdvancedGroupEvent aEvent = new AdvancedGroupEvent(RuntimeVerifierEvents.RunTimeExceeded.getObjectId(),
                            false, theRunTimeExceededFormatter, upsSetup.getGroup(), upsSetup.getName());
                    theEventConsumer.update(aEvent);
                    logger.debug("verifyRuntimeForAdvancedGroups() - create runtime within range event for group: {}, name: {}",
                            upsSetup.getGroup(), upsSetup.getName());
                    AdvancedGroupEvent detailedEvent = new AdvancedGroupEvent(
                            RuntimeVerifierEvents.RunTimeWithinRange.getObjectId(), theRunTimeWithinRangeFormatter, upsSetup.getGroup(), upsSetup.getName(),
                            true, RuntimeVerifierEvents.RunTimeWithinRange.getEventId());
                    theEventConsumer.update(detailedEvent);
                    theRunTimeWasEnoughMap.put(upsSetup.getGroup(), true);
                }
            }

            // verify runtime remaining below threshold
            if (runtimeRemainingForThreshold != null) {
                // Each group has its own vector of per-UPS minutes. A null entry is still passed
                // on, and the helper then counts no units.
                Vector<Integer> runtimes = runtimeRemainingForThreshold.get(upsSetup.getGroup());
                verifyRuntimeRemainingThresholdAdvanced(upsSetup, runtimes);
            }
        }

        // The size test keeps a vector whose shape differs from the group list from being written
        // back.
        if (powerSourceShutdownDelays != null && powerSourceShutdownDelays.size() == upsSetups.size()) {
            try {
                logger.debug("verifyRuntimeForAdvancedGroups() - setting Powersource Shutdown Delays");
                theDataSource.set(OperatingStatus.PowerSourceShutdownDelay.getObjectId(), powerSourceShutdownDelays);
            } catch (InvalidValueException e) {
                logger.error("verifyRuntimeForAdvancedGroups() - error setting PowerSourceShutdownDelay", e);
            }
        }

        logger.debug("verifyRuntimeForAdvancedGroups() - end");

        return totalShutdownDuration;
    }

    /**
     * Per-group threshold check. It counts the UPS units under each threshold, and an event fires
     * only while the group is on battery and the count exceeds the group's redundant units.
     * Latches in the two maps keep each change reported once.
     */
    private void verifyRuntimeRemainingThresholdAdvanced(UPSSetup setup, Vector<Integer> runtimes) {
        logger.debug("verifyRuntimeRemainingThresholdAdvanced for group: " + setup.getName());
        Boolean onBattery = onBatteryMap.get(setup.getGroup());
        if (onBattery == null) {
            onBattery = false;
        }
        // Seeding false keeps the map reads below from unboxing null on a group's first visit.
        if (!theRuntimeThresholdEventMap.containsKey(setup.getGroup())) {
            theRuntimeThresholdEventMap.put(setup.getGroup(), false);
        }
        if (!theRuntimeCmdFileThresholdEventMap.containsKey(setup.getGroup())) {
            theRuntimeCmdFileThresholdEventMap.put(setup.getGroup(), false);
        }

        int numberUnderThreshold = 0;
        int numberUnderCmdFileThreshold = 0;
        if (runtimes != null) {

            // check how many are under threshold
            for (Integer runtime : runtimes) {
                Integer runtimeinSeconds = (int) TimeUnit.SECONDS.convert(runtime, TimeUnit.MINUTES);
                logger.debug("runtime=" + runtimeinSeconds);
                if (runtimeinSeconds < theRuntimeThreshold) {
                    numberUnderThreshold++;
                }
                if (runtimeinSeconds < theRuntimeCmdFileThreshold) {
                    numberUnderCmdFileThreshold++;
                }
            }
        }
        // get the number of redundant ups
        int numberRedundantUPS = setup.getNumberOfRedundantUPS();
        // When redundancy-lost shutdown is enabled, tolerance drops by one, floored at 0. Two
        // redundant units become one, so two units under the threshold now trigger the event.
        if (setup.getRedundancyLostShutdownEnabled()) {
            numberRedundantUPS = Math.max(0, numberRedundantUPS - 1);
        }
        logger.debug("Number of UPS with runtime remaining below threshold = " + numberUnderThreshold);
        logger.debug("Number of UPS with runtime remaining below command file threshold = " + numberUnderCmdFileThreshold);
        logger.debug("Number of redundant UPS = " + numberRedundantUPS);

        // check if we are under threshold
        if (onBattery && numberUnderThreshold > numberRedundantUPS) {
            // Example: three units, one redundant, runtimes of 4, 4 and 20 minutes and a
            // 300-second threshold give a count of 2, which is greater than 1, so the event fires
            // once.
            if (theRuntimeThresholdEventMap.get(setup.getGroup()) == false) {
                logger.debug("firing runtime remaining below threshold for group " + setup.getName());
                AdvancedGroupEvent clearEvent = new AdvancedGroupEvent(
                        RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId(), false, setup.getGroup(), setup.getName());
                theEventConsumer.update(clearEvent);
                AdvancedGroupEvent thresholdEvent = new AdvancedGroupEvent(RuntimeVerifierEvents.RunTimeRemaining.getObjectId(),
                        true, theRunTimeThresholdFormatter, setup.getGroup(), setup.getName(), false,
                        RuntimeVerifierEvents.RunTimeRemaining.getEventId());
                theEventConsumer.update(thresholdEvent);
                theRuntimeThresholdEventMap.put(setup.getGroup(), true);
            }
        } else {
            // Leaving battery also clears the event, even while runtimes stay low, because the
            // condition needs onBattery to be true.
            if (theRuntimeThresholdEventMap.get(setup.getGroup())) {
                logger.debug("firing runtime remaining back above threshold for group " + setup.getName());
                AdvancedGroupEvent thresholdEvent = new AdvancedGroupEvent(RuntimeVerifierEvents.RunTimeRemaining.getObjectId(),
                        false, setup.getGroup(), setup.getName());
                theEventConsumer.update(thresholdEvent);
                theRuntimeThresholdEventMap.put(setup.getGroup(), false);
                AdvancedGroupEvent clearEvent = new AdvancedGroupEvent(
                        RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId(), true, theRunTimeThresholdClearedFormatter,
                        setup.getGroup(), setup.getName(), true, RuntimeVerifierEvents.RunTimeRemainingCleared.getEventId());
                theEventConsumer.update(clearEvent);
            }
        }

        // check if we are under command file threshold
        if (onBattery && numberUnderCmdFileThreshold > numberRedundantUPS) {
            // Same count-against-redundancy rule for the command-file threshold. These events
            // carry no event id, unlike those for the main threshold.
            if (theRuntimeCmdFileThresholdEventMap.get(setup.getGroup()) == false) {
                logger.debug("firing runtime remaining below command file threshold for group " + setup.getName());
                AdvancedGroupEvent clearEvent = new AdvancedGroupEvent(
                        RuntimeVerifierEvents.RunTimeRemainingCmdFileCleared.getObjectId(), false, setup.getGroup(), setup.getName());
                theEventConsumer.update(clearEvent);
                AdvancedGroupEvent thresholdEvent = new AdvancedGroupEvent(RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId(), true,
                        theRunTimeThresholdCmdFileFormatter, setup.getGroup(), setup.getName());
                theEventConsumer.update(thresholdEvent);
                theRuntimeCmdFileThresholdEventMap.put(setup.getGroup(), true);
            }
        } else {
            if (theRuntimeCmdFileThresholdEventMap.get(setup.getGroup())) {
                logger.debug("firing runtime remaining back above command file threshold for group " + setup.getName());
                AdvancedGroupEvent thresholdEvent = new AdvancedGroupEvent(
                        RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId(), false, setup.getGroup(), setup.getName());
                theEventConsumer.update(thresholdEvent);
                theRuntimeCmdFileThresholdEventMap.put(setup.getGroup(), false);
                AdvancedGroupEvent clearEvent = new AdvancedGroupEvent(
                        RuntimeVerifierEvents.RunTimeRemainingCmdFileCleared.getObjectId(), true,
                        theRunTimeThresholdCmdFileClearedFormatter, setup.getGroup(), setup.getName());
                theEventConsumer.update(clearEvent);
            }
        }

    }

    /**
     * Call this method to set the formatter directory for the run time
     * verifier formatters.
     * 
     * @param formatterDirectoryPath
     *            Is the directory for the run time verifier formatters.
     */
    public void setFormatterDirectory(String formatterDirectoryPath) {
        // Each call builds a new set of formatters from the given directory. Until it is called,
        // all six fields are null.
        theRunTimeExceededFormatter = new RunTimeExceededFormatter(formatterDirectoryPath);
        theRunTimeWithinRangeFormatter = new RunTimeWithinRangeFormatter(formatterDirectoryPath);
        theRunTimeThresholdFormatter = new RunTimeThresholdFormatter(formatterDirectoryPath);
        theRunTimeThresholdClearedFormatter = new RunTimeThresholdClearedFormatter(formatterDirectoryPath);
        theRunTimeThresholdCmdFileFormatter = new RunTimeThresholdCmdFileFormatter(formatterDirectoryPath);
        theRunTimeThresholdCmdFileClearedFormatter = new RunTimeThresholdCmdFileClearedFormatter(formatterDirectoryPath);
    }

    /**
     * Method that resets the frequency for checking the run time, in seconds.
     * 
     * @param frequency
     *            Is the frequency for checking run time.
     */
    public void setFrequency(int frequency) {
        // Seconds, read at the next sleep. No range check is made, so zero makes the passes run
        // back to back.
        theDelayTime = frequency;
    }

    /**
     * Method that returns the currently set frequency in seconds for checking
     * run time.
     * 
     * @return the currently set frequency for checking run time.
     */
    public int getFrequency() {
        return theDelayTime;
    }

    /**
     * Seconds, compared with runtimes that have been converted from minutes. Both paths read it on
     * every pass.
     */
    public void setRuntimeThreshold(int runtimeThreshold) {
        theRuntimeThreshold = runtimeThreshold;
    }

    public int getRuntimeThreshold() {
        return theRuntimeThreshold;
    }

    public int getRuntimeCmdFileThreshold() {
        return theRuntimeCmdFileThreshold;
    }

    /**
     * Seconds. It feeds the command-file latch in both paths.
     */
    public void setRuntimeCmdFileThreshold(int runtimeThreshold) {
        theRuntimeCmdFileThreshold = runtimeThreshold;
    }

    /**
     * Used only by the single-source path. The group path reads onBatteryMap instead.
     */
    public void setOnBattery(boolean onBatt) {
        onBattery = onBatt;
    }

    /**
     * Used only by the group path. The group argument is the same number as UPSSetup.getGroup().
     */
    public void setOnBattery(boolean onBatt, int group) {
        onBatteryMap.put(group, onBatt);
    }

    /**
     * Register event consumer.
     * 
     * @param aConsumer
     *            Is the event consumer.
     * @throws RegistrationException
     * @see IEventProducer#registerEventConsumer(IEventConsumer)
     */
    public void registerEventConsumer(IEventConsumer aConsumer) throws RegistrationException {
        // Holds a single consumer, so a later registration replaces the earlier one.
        theEventConsumer = aConsumer;
    }

    /**
     * Unregister event consumer.
     * 
     * @throws RegistrationException
     * @see IEventProducer#unRegisterEventConsumer(IEventConsumer)
     */
    public void unRegisterEventConsumer(IEventConsumer unRegisterThis) throws RegistrationException {
        // Clears the consumer whatever argument is passed, even if it is not the one registered.
        theEventConsumer = null;
    }

    /**
     * Stops the run time verifier
     */
    public void stop_verifier() {
        // Only clears the loop flag; the thread is not interrupted. It exits after the current
        // pass and sleep, and a suspended thread does not exit until it is resumed.
        disableDelayVerifier();
    }

    /**
     * Disables the delay timer
     */
    private synchronized void disableDelayVerifier() {
        theDelayVerifierIsEnabled = false;
    }

    /**
     * Check if delay verifier is enabled
     */
    private synchronized boolean isDelayVerifierEnabled() {
        if (theDelayVerifierIsEnabled)
            return true;
        return false;
    }

    /**
     * A pass in progress completes. The wait starts after the next sleep.
     */
    public synchronized void suspendVerifier() {
        threadSuspended = true;
    }

    /**
     * The waiting loop sees the change within a second, because no notify is issued.
     */
    public synchronized void resumeVerifier() {
        threadSuspended = false;
    }

    private synchronized boolean isVerifierSuspended() {
        if (threadSuspended)
            return true;
        return false;
    }

    /**
     * Both paths read this on every pass, so it is expected before start().
     */
    public void setDataSource(IDataSource dataSource) {
        theDataSource = dataSource;
    }

    /**
     * Method to return the total time needed to shutdown Nutanix Cluster
     */
    private int getNutanixClusterShutdownTimes(VMSettings settingsVMConfig) {
        // Three durations are always added and two more only when enabled. 120 + 60 + 300 with
        // both options off gives 480 seconds.
        int totalNutanixClusterShutdownTimes = 0;

        int cvmShutdownDuration = settingsVMConfig.getCvmShutdownDuration();
        totalNutanixClusterShutdownTimes += cvmShutdownDuration;
        logger.debug("NutanixClusterShutdownTimes + cvmShutdownDuration({}) = {}", cvmShutdownDuration,
                totalNutanixClusterShutdownTimes);

        int cvmStartupDuration = settingsVMConfig.getCvmStartupDuration();
        totalNutanixClusterShutdownTimes += cvmStartupDuration;
        logger.debug("NutanixClusterShutdownTimes + cvmStartupDuration({}) = {}", cvmStartupDuration,
                totalNutanixClusterShutdownTimes);

        int clusterShutdownDuration = settingsVMConfig.getClusterShutdownDuration();
        totalNutanixClusterShutdownTimes += clusterShutdownDuration;
        logger.debug("NutanixClusterShutdownTimes + clusterShutdownDuration({}) = {}", clusterShutdownDuration,
                totalNutanixClusterShutdownTimes);

        if (settingsVMConfig.isAfsShutdownEnable()) {
            int afsShutdownDuration = settingsVMConfig.getAfsShutdownDuration();
            totalNutanixClusterShutdownTimes += afsShutdownDuration;
            logger.debug("NutanixClusterShutdownTimes + afsShutdownDuration({}) = {}", afsShutdownDuration,
                    totalNutanixClusterShutdownTimes);
        }

        if (settingsVMConfig.isOngoingReplicationAbortDelayEnable()) {
            int ongoingReplicationAbortDelayDuration = settingsVMConfig.getOngoingReplicationAbortDelayDuration();
            totalNutanixClusterShutdownTimes += ongoingReplicationAbortDelayDuration;
            logger.debug("NutanixClusterShutdownTimes + ongoingReplicationAbortDelayDuration({}) = {}",
                    ongoingReplicationAbortDelayDuration, totalNutanixClusterShutdownTimes);
        }

        return totalNutanixClusterShutdownTimes;
    }
}
