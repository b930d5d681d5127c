/*
 * Holds the shared shutdown and startup state that the shutdowner's tasks read and update while
 * they power hosts, VMs, vApps and clusters down and back up. Most flags and name or id sets sit
 * behind the instance monitor, and many are set/clear/is triples: one task claims a stage, other
 * tasks poll it, and the owner clears it. Critical shutdown timers live in a map keyed by EventKey
 * that is installed later through setCriticalShutdownTimers. That map is also the lock for every
 * query that walks it. When the last critical timer of an advanced group is removed, a
 * GroupClearedTask is handed to the thread service.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupOutletEvent;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.sshservice.SSHActionManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains the shutdown state
 */
public class ShutdownState {
    private static final Logger logger = LogManager.getLogger(ShutdownState.class);

    /**
     * Toggled only by enable and disable and read by isShutdownerEnabled, all under the instance
     * monitor; it starts false, so the shutdowner is off until enable is called.
     */
    private boolean theShutdownerIsEnabled;
    private boolean theFinalShutdown;
    private boolean theShutdownInProgress;
    /**
     * Changed only through checkAndSetOSShutdownInProgress, which both moves it and reports
     * whether it was already in the requested state.
     */
    private boolean OSShutdownInProgress;
    private boolean theHypervVirtualizationStartupInProgress;
    private boolean theResumeHostCompleted;
    /**
     * The only flag that starts true; setVCSAStartupReattempt and getVCSAStartupReattempt just
     * store and return it.
     */
    private boolean isVCSAStartupReattempt;
    private boolean isVCSARequiredForAppStartup;
    private boolean nutanixClusterStopInProgress;
    private boolean nutanixUvmStopInProgress;
    private boolean nutanixUvmStartInProgress;
    private boolean nutanixCvmStartInProgress;
    private boolean hyperflexClusterStopInProgress;
    private boolean disablingHAInProgress;
    private boolean disablingVCLSInProgress;
    private boolean hasHABeenDisabled;
    private boolean hasVCLSBeenDisabled;
    private boolean shutdownVclsVms;
    private boolean enablingHAInProgress;
    private boolean enablingVCLSInProgress;
    private boolean clusterHandlingInProgress;
    /**
     * Assigned together with disablingVCLSInProgress in setDisablingVCLSInProgress and nulled in
     * clearDisablingVCLSInProgress, so through those two methods it is non-null only while that
     * flag is set.
     */
    @Getter
    private CountdownTimer disableVclsTimer;

    private boolean vSanPreparationInProgress;
    private boolean hasVsanPreparationRun;
    private boolean vSanRecoveryInProgress;
    /**
     * VM names whose startup is underway; only add, remove and contains are applied, so a name
     * appears at most once however often it is set.
     */
    private HashSet<String> theVMwareVMStartupInProgress;
    private HashSet<String> theVMwareVAppStartupInProgress;
    /**
     * Integer ids claimed through setvAppShutdownThreadRunInitiated; presence of an id means a
     * shutdown thread run was already started for it.
     */
    private HashSet<Integer> thevAppShutdownThreadRunInitiated;
    private HashSet<Integer> theVMMigrationLoggingInitiated;
    private String vCenterVMUUID = null;
    private Set<String> theVAppsShutdownSet;
    private String aPCNSHostIPorName;
    private HostSystem aPCNSHostSystem;
    /**
     * Null until setCriticalShutdownTimers installs a map; the same map object is returned by
     * getCriticalShutdownTimersLock and synchronized on by the timer queries below.
     */
    private Map<EventKey, ShutdownTimer> theCriticalShutdownTimers;
    private Map<String, ShutdownTimer> theHostsToShutdown;  // ip/name -> ShutdowmnTimer
    private Map<String, String> ESXiHostIPMap;              // ip/name -> ip/name
    private HostSystem vcsaHostSystem = null;
    private String vcsaHostName = null;
    private String vcsaHostIp = null;
    private VirtualMachine vcsaVirtualMachine = null;
    /**
     * A list rather than a set, so adding the same vApp name twice stores it twice; contains still
     * answers true after one clear of the list.
     */
    private List<String> vAppsRunningPCNS;
    @Getter
    private ReentrantLock maintenanceModeLock;
    private boolean isVcsaHostShutdown;
    /**
     * Supplies the thread service used to run GroupClearedTask and the host utilities used to
     * resolve an ESXi host's IP address.
     */
    private ServiceManager services;

    @NonNull
    private SSHActionManager sshActionManager;

    /**
     * Sets every flag to its starting value, gives each set, list and map an empty instance and
     * leaves the critical timer map null; only services is checked for null.
     */
    public ShutdownState(SSHActionManager sshActionManager, ServiceManager services) {

        this.theShutdownerIsEnabled = false;
        this.OSShutdownInProgress = false;
        this.theHypervVirtualizationStartupInProgress = false;
        this.theResumeHostCompleted = false;
        this.isVCSAStartupReattempt = true;
        this.isVCSARequiredForAppStartup = false;
        this.nutanixClusterStopInProgress = false;
        this.nutanixUvmStopInProgress = false;
        this.nutanixUvmStartInProgress = false;
        this.nutanixCvmStartInProgress = false;
        this.hyperflexClusterStopInProgress = false;
        this.disablingHAInProgress = false;
        this.disablingVCLSInProgress = false;
        this.hasHABeenDisabled = false;
        this.hasVCLSBeenDisabled = false;
        this.shutdownVclsVms = false;
        this.enablingHAInProgress = false;
        this.enablingVCLSInProgress = false;
        this.clusterHandlingInProgress = false;

        this.vSanPreparationInProgress = false;
        this.hasVsanPreparationRun = false;
        this.vSanRecoveryInProgress = false;
        this.theVMwareVMStartupInProgress = new LinkedHashSet<>();
        this.theVMwareVAppStartupInProgress = new LinkedHashSet<>();
        this.thevAppShutdownThreadRunInitiated = new HashSet<>();
        this.theVMMigrationLoggingInitiated = new HashSet<>();
        this.theVAppsShutdownSet = new HashSet<>();
        // Left null on purpose: the timer queries that test for null treat this as "no timers",
        // while add, get, remove and the list view need setCriticalShutdownTimers to have run
        // first.
        this.theCriticalShutdownTimers = null;
        this.theHostsToShutdown = new HashMap<>();
        this.ESXiHostIPMap = new HashMap<>();
        this.vAppsRunningPCNS = new ArrayList<>();
        this.maintenanceModeLock = new ReentrantLock();
        this.isVcsaHostShutdown = false;

        // The services check comes after the other fields are set, but a null argument still
        // aborts construction with IllegalArgumentException, so no object escapes half built.
        if (services == null) {
            throw new IllegalArgumentException("sm is marked non-null but is null");
        }
        this.services = services;
        this.sshActionManager = sshActionManager;
    }

    public void setVcsaHostName(String vcsaHostName) {
        // A blank or null name is ignored and the earlier value stays, so this setter can replace
        // the VCSA host name but never clear it.
        logger.debug("setVcsaHostName() - start, hostname: {}", vcsaHostName);
        if (StringUtils.isNotBlank(vcsaHostName)) {
            this.vcsaHostName = vcsaHostName;
        }

        logger.debug("setVcsaHostName() - start, VCSA Host name set to: {}", this.vcsaHostName);
    }

    public String getVcsaHostName() {
        logger.debug("getVcsaHostName() - VCSA Host name: {}", vcsaHostName);
        return this.vcsaHostName;
    }

    public String getVcsaHostIp() {
        logger.debug("getVcsaHostIp() - VCSA Host IP: {}", this.vcsaHostIp);
        return this.vcsaHostIp;
    }

    public void setVcsaHostIp(String vcsaHostIp) {
        logger.debug("setVcsaHostIp() - start, VCSA Host IP: {}", vcsaHostIp);
        // As with the host name, blank or null input keeps the previous IP; the end log shows the
        // value actually held afterwards.
        if (StringUtils.isNotBlank(vcsaHostIp)) {
            this.vcsaHostIp = vcsaHostIp;
        }

        logger.debug("setVcsaHostIp() - end, VCSA Host IP set to: {}", this.vcsaHostIp);
    }

    /**
     * Read under the same monitor as enable and disable, so a caller always sees the latest of
     * those two calls.
     */
    public synchronized boolean isShutdownerEnabled() {
        return this.theShutdownerIsEnabled;
    }

    public synchronized void enable() {
        this.theShutdownerIsEnabled = true;
    }

    public synchronized void disable() {
        this.theShutdownerIsEnabled = false;
    }

    /**
     * The older shutdown sequencer's flags: final shutdown (once set, nothing can be canceled)
     * and shutdown in progress (a shutdown timer is pending).
     */
    public synchronized boolean isFinalShutdown() {
        return this.theFinalShutdown;
    }

    public synchronized void setFinalShutdown() {
        this.theFinalShutdown = true;
    }

    public synchronized void setShutdownInProgress() {
        this.theShutdownInProgress = true;
    }

    public synchronized void clearShutdownInProgress() {
        this.theShutdownInProgress = false;
    }

    /**
     * Moves the flag to the requested value and returns true only when it already held that value.
     * Example: flag false, call with true gives flag true and returns false; a second call with
     * true returns true and changes nothing; a call with false then clears it and returns false.
     */
    public synchronized boolean checkAndSetOSShutdownInProgress(boolean shutdown) {
        boolean alreadySet = false;
        if (shutdown == true) {
            if (!this.OSShutdownInProgress) {
                this.OSShutdownInProgress = true;
            } else {
                alreadySet = true;
            }
        } else {
            if (this.OSShutdownInProgress) {
                this.OSShutdownInProgress = false;
            } else {
                alreadySet = true;
            }
        }
        return alreadySet;
    }

    /**
     * Test-and-set for an id: the first caller for a given id gets true and owns the run, every
     * later caller gets false until clearvAppShutdownThreadRunInitiated removes the id.
     */
    public synchronized boolean setvAppShutdownThreadRunInitiated(int id) {
        if (!this.thevAppShutdownThreadRunInitiated.contains(id)) {
            this.thevAppShutdownThreadRunInitiated.add(id);
            return true;
        }
        return false;
    }

    /**
     * Removing an id that was never claimed does nothing, so this may be called on any exit path.
     */
    public synchronized void clearvAppShutdownThreadRunInitiated(int id) {
        if (this.thevAppShutdownThreadRunInitiated.contains(id)) {
            this.thevAppShutdownThreadRunInitiated.remove(id);
        }
    }

    /**
     * Only reports membership; it does not claim the id, so use setvAppShutdownThreadRunInitiated
     * when the check and the claim must be atomic.
     */
    public synchronized boolean isvAppShutdownThreadRunInitiated(int id) {
        boolean result = false;

        if (this.thevAppShutdownThreadRunInitiated.contains(id)) {
            result = true;
        }
        return result;
    }

    /**
     * Adds the id once; unlike the vApp thread claim it returns nothing, so callers that need to
     * know whether logging already started must call isVMMigrationLoggingInitiated first.
     */
    public synchronized void setVMMigrationLoggingInitiated(int id) {
        if (!this.theVMMigrationLoggingInitiated.contains(id)) {
            this.theVMMigrationLoggingInitiated.add(id);
        }
    }

    public synchronized void clearVMMigrationLoggingInitiated(int id) {
        if (this.theVMMigrationLoggingInitiated.contains(id)) {
            this.theVMMigrationLoggingInitiated.remove(id);
        }
    }

    public synchronized boolean isVMMigrationLoggingInitiated(int id) {
        boolean result = false;

        if (this.theVMMigrationLoggingInitiated.contains(id)) {
            result = true;
        }
        return result;
    }

    /**
     * Set semantics make repeated calls for the same VM name harmless; a single clear removes it
     * no matter how many times it was set.
     */
    public synchronized void setVMWareVMStartup(String vmName) {
        this.theVMwareVMStartupInProgress.add(vmName);
    }

    public synchronized void clearVMWareVMStartup(String vmName) {
        if (this.theVMwareVMStartupInProgress.contains(vmName)) {
            this.theVMwareVMStartupInProgress.remove(vmName);
        }
    }

    public synchronized boolean isVMWareVMStartupInProgress(String vmName) {
        boolean result = false;
        if (this.theVMwareVMStartupInProgress.contains(vmName)) {
            result = true;
        }

        return result;
    }

    /**
     * Same add-once behaviour as the VM set, with debug logging of each call.
     */
    public synchronized void setVMWareVAppStartup(String vAppName) {
        logger.debug("setVMWareVAppStartup({})", vAppName);
        this.theVMwareVAppStartupInProgress.add(vAppName);
    }

    public synchronized void clearVMWareVAppStartup(String vAppName) {
        logger.debug("clearVMWareVAppStartup({})", vAppName);
        if (this.theVMwareVAppStartupInProgress.contains(vAppName)) {
            this.theVMwareVAppStartupInProgress.remove(vAppName);
            logger.debug("clearVMWareVAppStartup({}) - removed", vAppName);
        }
    }

    /**
     * The debug log records the answer for every query, so frequent polling produces one log line
     * per call.
     */
    public synchronized boolean isVMWareVAppStartupInProgress(String vAppName) {
        boolean result = false;
        if (this.theVMwareVAppStartupInProgress.contains(vAppName)) {
            result = true;
        }

        logger.debug("isVMWareVAppStartupInProgress({}) = {}", vAppName, result);

        return result;
    }

    /**
     * A single flag rather than a set of names, so only one Hyper-V virtualization startup can be
     * tracked at a time.
     */
    public synchronized void setHypervVirtualizationStartup() {
        logger.debug("setHypervVirtualizationStartup");
        this.theHypervVirtualizationStartupInProgress = true;
    }

    public synchronized void clearHypervVirtualizationStartup() {
        logger.debug("clearHypervVirtualizationStartup");
        this.theHypervVirtualizationStartupInProgress = false;
    }

    public synchronized boolean isHypervVirtualizationStartupInProgress() {
        logger.debug("isHypervVirtualizationStartup:" + this.theHypervVirtualizationStartupInProgress);
        return this.theHypervVirtualizationStartupInProgress;
    }

    /**
     * Stays set until clearResumeHostCompleted is called; nothing else in this class resets it.
     */
    public synchronized void setResumeHostCompleted() {
        this.theResumeHostCompleted = true;
    }

    public synchronized void clearResumeHostCompleted() {
        this.theResumeHostCompleted = false;
    }

    public synchronized boolean isResumeHostCompleted() {
        return this.theResumeHostCompleted;
    }

    /**
     * Passing null has the same effect as clearVCenterVMUUID.
     */
    public synchronized void setVCenterVMUUID(String vCenterVMUUID) {
        this.vCenterVMUUID = vCenterVMUUID;
    }

    public synchronized void clearVCenterVMUUID() {
        this.vCenterVMUUID = null;
    }

    public synchronized String getVCenterVMUUID() {
        return this.vCenterVMUUID;
    }

    /**
     * Exact-name lookup in the vApp shutdown set, which setvAppShutdownSet fills.
     */
    public synchronized boolean isvAppShutdownTriggered(String vAppName) {
        return this.theVAppsShutdownSet.contains(vAppName);
    }

    /**
     * Test-and-set for a vApp name: true for the first caller, false while the name is already
     * present.
     */
    public synchronized boolean setvAppShutdownSet(String vAppName) {

        if (!this.theVAppsShutdownSet.contains(vAppName)) {
            this.theVAppsShutdownSet.add(vAppName);
            return true;
        }
        return false;
    }

    public synchronized void removevAppShutdownSet(String vAppName) {

        if (this.theVAppsShutdownSet.contains(vAppName)) {
            this.theVAppsShutdownSet.remove(vAppName);
        }
    }

    public synchronized void clearvAppShutdownSet() {
        this.theVAppsShutdownSet.clear();
    }

    /**
     * Returns the field itself rather than a copy, so later changes made through this class are
     * visible through the returned set.
     */
    public synchronized Set<String> getvAppShutdownSet() {
        return this.theVAppsShutdownSet;
    }

    // PCNS Install Host
    public void setHostWherePCNSInstalled(String aPCNSHostIPorName) {
        // These install-host accessors are not synchronized; they just store and return the name
        // and HostSystem.
        logger.debug("setHostWherePCNSInstalled - host: " + aPCNSHostIPorName);
        this.aPCNSHostIPorName = aPCNSHostIPorName;
    }

    public String getHostWherePCNSInstalled() {
        return this.aPCNSHostIPorName;
    }

    /**
     * Holds whatever HostSystem the caller passes, including null.
     */
    public void setHostSystemPCNSInstalled(HostSystem aPCNSHostSystem) {
        this.aPCNSHostSystem = aPCNSHostSystem;
    }

    public HostSystem getHostSystemPCNSInstalled() {
        return this.aPCNSHostSystem;
    }

    /**
     * Removes the timer for this key and, when it was the last one for its advanced group, starts
     * a GroupClearedTask on the thread service. Returns false when no timer was stored under the
     * key; the map must have been installed by setCriticalShutdownTimers first.
     */
    public boolean removeCriticalShutdownTimer(EventKey key) {
        logger.debug("removeCriticalShutdownTimer:" + key);
        // The timer is removed before hasCriticalTimer runs, so the check looks only at the timers
        // that remain.
        ShutdownTimer timer = this.theCriticalShutdownTimers.remove(key);
        if (timer == null) {
            return false;
        }
        Event triggerEvent = timer.getTriggerEvent();

        // The group comes from the timer's trigger event here, while hasCriticalTimer looks at the
        // event inside each remaining EventKey.
        if (triggerEvent instanceof AdvancedGroupEvent) {
            int group = ((AdvancedGroupEvent) triggerEvent).getGroup();
            if (!hasCriticalTimer(group)) {
                logger.info("No more critical events on group:" + group);
                // The task runs on the thread service, so this call returns without waiting for
                // the group-cleared work to finish.
                GroupClearedTask task =
                            new GroupClearedTask(group, this.sshActionManager, this.services);
                this.services.getThreadService().execute(task);
          }
        } else {
            // Non-group timers only produce a log line once the count reaches zero; no task is
            // started for them.
            if (this.getCriticalShutdownTimersCount() == 0) {
                logger.info("No more critical UPS events");
            }
        }
        return timer != null;
    }

    /**
     * A second put with an equal key replaces the earlier timer; the map must already be
     * installed.
     */
    public void addCriticalShutdownTimer(EventKey key, ShutdownTimer timer) {
        this.theCriticalShutdownTimers.put(key, timer);
    }

    public ShutdownTimer getCriticalShutdownTimer(EventKey key) {
        return this.theCriticalShutdownTimers.get(key);
    }

    /**
     * Code that walks the timer map outside this class should synchronize on this object, as the
     * query methods here do.
     */
    public Object getCriticalShutdownTimersLock() {
        return this.theCriticalShutdownTimers;
    }

    /**
     * Null-safe: gives 0 before a map is installed, where size() alone would throw.
     */
    public int getCriticalShutdownTimersCount() {
        int count = 0;
        if (this.theCriticalShutdownTimers != null) {
            count = this.theCriticalShutdownTimers.size();
        }
        return count;
    }

    /**
     * Returns the map's live values view, not a snapshot; iterate it while holding
     * getCriticalShutdownTimersLock.
     */
    public Collection<ShutdownTimer> getCriticalShutdownTimersList() {
        return this.theCriticalShutdownTimers.values();
    }

    public Map<EventKey, ShutdownTimer> getCriticalShutdownTimersMap() {
        // The key and host dump is built only when debug logging is on, since it walks the whole
        // map; the map itself is returned either way, possibly null.
        if (logger.isDebugEnabled()) {
            if ((this.theCriticalShutdownTimers != null) && (this.theCriticalShutdownTimers.size() > 0)) {
                StringBuffer buffer = new StringBuffer();
                for (EventKey key : this.theCriticalShutdownTimers.keySet()) {
                    buffer.append(key);
                    buffer.append("[");
                    buffer.append(this.theCriticalShutdownTimers.get(key).getHostsToShutdown());
                    buffer.append("],");
                }
                logger.debug("getCriticalShutdownTimers() - {}", buffer.toString());
            }
            else {
                logger.debug("getCriticalShutdownTimers() - no critical timers");
            }
        }

        return this.theCriticalShutdownTimers;
    }

    public void setCriticalShutdownTimers(Map<EventKey, ShutdownTimer> theCriticalShutdownTimers) {

        logger.debug("setCriticalShutdownTimers");

        // Replacing a map that already exists is logged at error level, yet the new map is still
        // installed and the old timers are dropped from this state.
        if (this.theCriticalShutdownTimers != null) {
          logger.error("setCriticalShutdownTimers replacing existing timer map with {} timers",
                       this.theCriticalShutdownTimers.size());
        }

        this.theCriticalShutdownTimers = theCriticalShutdownTimers;
    }

    /**
     * Stores the HostSystem that runs the VCSA; clearVCSAHost resets it to null.
     */
    public synchronized void setVCSAHost(HostSystem vcsaHostSystem) {
        logger.debug("setVCSAHost() - Setting VCSA Host to: {}", vcsaHostSystem);
        this.vcsaHostSystem = vcsaHostSystem;
    }

    public synchronized HostSystem getVCSAHost() {
        logger.debug("getVCSAHost() - Getting VCSA Host: {}", this.vcsaHostSystem);
        return this.vcsaHostSystem;
    }

    public synchronized void clearVCSAHost() {
        logger.debug("clearVCSAHost() - Clearing VCSAHostSystem");
        this.vcsaHostSystem = null;
    }

    /**
     * Stores the VCSA VirtualMachine under the instance monitor; clearVCSAVM resets it to null.
     */
    public synchronized void setVCSAVM(VirtualMachine vcsaVirtualMachine) {
        logger.debug("setVCSAVM() - Setting VCSA VM to: {}", vcsaVirtualMachine);
        this.vcsaVirtualMachine = vcsaVirtualMachine;
    }

    public synchronized VirtualMachine getVCSAVM() {
        logger.debug("getVCSAVM() - Getting VCSA VM: {}", this.vcsaVirtualMachine);
        return this.vcsaVirtualMachine;
    }

    public synchronized void clearVCSAVM() {
        logger.debug("clearVCSAVM() - Clearing VCSA VM.");
        this.vcsaVirtualMachine = null;
    }

    public synchronized void setVCSAStartupReattempt(boolean isVCSAStartupReattempt) {
        this.isVCSAStartupReattempt = isVCSAStartupReattempt;
    }

    public synchronized boolean getVCSAStartupReattempt() {
        return this.isVCSAStartupReattempt;
    }

    /**
     * Plain stored flag; starts false.
     */
    public synchronized void setVCSARequiredForVAppStartup(boolean isVCSARequiredForAppStartup) {
        this.isVCSARequiredForAppStartup = isVCSARequiredForAppStartup;
    }

    public synchronized boolean getVCSARequiredForVAppStartup() {
        return this.isVCSARequiredForAppStartup;
    }

    /**
     * Returns null for a host name with no entry; an entry whose value is null also gives null.
     */
    public synchronized String getIPForESXiHost(String esxiHostName) {
        String ipAddress = null;

        if (this.ESXiHostIPMap.get(esxiHostName) != null) {
            ipAddress = this.ESXiHostIPMap.get(esxiHostName);
        }

        return ipAddress;
    }

    /**
     * A later call for the same host name overwrites the earlier address.
     */
    public synchronized void setIPForESXiHost(String esxiHostName, String ipAddress) {
        this.ESXiHostIPMap.put(esxiHostName, ipAddress);
    }

    /**
     * Removes the entry only when it holds a non-null value; an unknown name leaves the map
     * unchanged.
     */
    public synchronized void clearIPForESXiHost(String esxiHostName) {
        if (this.ESXiHostIPMap.get(esxiHostName) != null) {
            this.ESXiHostIPMap.remove(esxiHostName);
        }
    }

    /**
     * True when any remaining EventKey wraps an AdvancedGroupEvent of this group. Gives false
     * while no timer map is installed; the key walk runs under the map's lock.
     */
    public boolean hasCriticalTimer(int group) {
        boolean result = false;
        if (this.theCriticalShutdownTimers != null) {
          logger.debug("hasCriticalTimer() - seek Lock");
          synchronized (this.getCriticalShutdownTimersLock()) {
                logger.debug("hasCriticalTimer() - got Lock");
                Iterator<EventKey> it = this.theCriticalShutdownTimers.keySet().iterator();
                while (it.hasNext()) {
                  EventKey key = it.next();
                  // Keys wrapping other event types are skipped, so non-group timers never make a
                  // group look active.
                  if (key.getKey() instanceof AdvancedGroupEvent) {
                    AdvancedGroupEvent groupEvent = (AdvancedGroupEvent) key.getKey();
                    if (groupEvent.getGroup() == group) {
                      return true;
                    }
                  }
                }
          }
          logger.debug("hasCriticalTimer() - free Lock");
        }

        return result;
    }

    /**
     * Compile the list of critical hosts for all advanced groups (excluding the specified group to ignore)
     */
    public Map<Integer, Set<String>> getAllCriticalHostsInAdvancedGroups(int groupToIgnore) {
        // Maps each advanced group number to the host names of its timer, skipping the ignored
        // group, timers without a trigger event and timers with no hosts. The value is the host
        // map's keySet view, not a copy. If two timers share a group, the one iterated later
        // replaces the earlier entry. Example: group 1 timer {a,b}, group 2 timer {c},
        // groupToIgnore 2 gives {1=[a,b]}.
        Map<Integer, Set<String>> criticalHostsByGroup = new HashMap<>();
        if (this.theCriticalShutdownTimers != null) {
            logger.debug("getAllCriticalHostsInAdvancedGroups() - seek Lock");
            synchronized (this.getCriticalShutdownTimersLock()) {
                logger.debug("getAllCriticalHostsInAdvancedGroups() - got Lock");
                // Enumerating through the critical timers
                for (ShutdownTimer timer : this.theCriticalShutdownTimers.values())
                {
                    Event triggerEvent = timer.getTriggerEvent();
                    if (triggerEvent != null) {
                        if (triggerEvent instanceof AdvancedGroupEvent) {
                            if (!timer.getHostsToShutdown().isEmpty()) {
                                AdvancedGroupEvent triggeredEvent = (AdvancedGroupEvent) triggerEvent;
                                if (triggeredEvent.getGroup() != groupToIgnore) {
                                    logger.debug("getAllCriticalHostsInAdvancedGroups() - adding critical hosts from group: {}",
                                                    triggeredEvent.getGroup());
                                    criticalHostsByGroup.put(triggeredEvent.getGroup(), timer.getHostsToShutdown().keySet());
                                }
                            }
                        }
                    }
                }
            }
            logger.debug("getAllCriticalHostsInAdvancedGroups() - free Lock");
        }
        return criticalHostsByGroup;
    }

    /**
     * Counts timers whose key matches the group. An outlet key counts only when both group and
     * outlet match, while a group-level key counts for any outlet of its group. Example: keys
     * (group 2, outlet 1), (group 2, outlet 3) and group 2 give 2 for group 2, outlet 1.
     */
    public int getCriticalTimerCount(int group, int outletNumber) {
        int count = 0;
        if (this.theCriticalShutdownTimers != null) {
          logger.debug("getCriticalTimerCount() - seek Lock");
          synchronized (this.getCriticalShutdownTimersLock()) {
                logger.debug("getCriticalTimerCount() - got Lock");
                Iterator<EventKey> it = this.theCriticalShutdownTimers.keySet().iterator();
                while (it.hasNext()) {
                    EventKey key = it.next();
                    Event timerEvent = key.getKey();
                    // Outlet events are tested first; an outlet key for another outlet fails the
                    // first test and is not counted through the group branch.
                    if (timerEvent instanceof AdvancedGroupOutletEvent) {
                      AdvancedGroupOutletEvent outletEvent = (AdvancedGroupOutletEvent) timerEvent;
                      if ((outletEvent.getGroup() == group) && (outletEvent.getOutletNumber() == outletNumber)) {
                        count++;
                      }
                    }
                    else if (timerEvent instanceof AdvancedGroupEvent) {
                      AdvancedGroupEvent groupEvent = (AdvancedGroupEvent) timerEvent;
                      if (groupEvent.getGroup() == group) {
                        count++;
                      }
                    }
                }
            }
            logger.debug("getCriticalTimerCount() - free Lock");
        }
        return count;
    }

    // This method is called to check if a critical shutdown process is being executed on a host.
    public boolean checkIfCriticalEventActive(String hostname) {
        // True as soon as any timer's host map holds this exact host string as a key, whatever the
        // value stored for it; false while no map is installed.
        boolean result = false;

        if (this.theCriticalShutdownTimers != null) {
          logger.debug("checkIfCriticalEventActive(hostname) - seek Lock");
          synchronized (this.getCriticalShutdownTimersLock()) {
                logger.debug("checkIfCriticalEventActive(hostname) - got Lock");
                Iterator<ShutdownTimer> iter = this.theCriticalShutdownTimers.values().iterator();
                while (iter.hasNext()) {
                    ShutdownTimer timer = iter.next();

                    if (timer.getHostsToShutdown() != null) {
                        if (timer.getHostsToShutdown().containsKey(hostname)) {
                            logger.debug("checkIfCriticalEventActive() - found active critical event: {} for host: {}", timer.getTriggerEvent(), hostname);
                            return true;
                        }
                    }
                }
            }
            logger.debug("checkIfCriticalEventActive(hostname) - free Lock");
        }

        return result;
    }

    // This method is called to check if a non-critical shutdown process is being executed on a host.
    public boolean checkIfNonCriticalEventActive(String hostname) {
        // Like the check above, but a host counts only when its Boolean entry in the timer's host
        // map is true; a host present with false does not make this return true.
        boolean result = false;

        if (this.theCriticalShutdownTimers != null) {
            logger.debug("checkIfNonCriticalEventActive() - seek Lock");
            synchronized (this.getCriticalShutdownTimersLock()) {
                logger.debug("checkIfNonCriticalEventActive() - got Lock");
                Iterator<ShutdownTimer> iter = this.theCriticalShutdownTimers.values().iterator();
                while (iter.hasNext()) {
                    ShutdownTimer timer = iter.next();

                    if (timer.getHostsToShutdown() != null) {
                        if (timer.getHostsToShutdown().containsKey(hostname)) {
                            if (timer.getHostsToShutdown().get(hostname).booleanValue() == true) {
                                return true;
                            }
                        }
                    }
                }
            }
            logger.debug("checkIfNonCriticalEventActive() - free Lock");
        }

        return result;
    }

    // This method is called to check if a critical shutdown process is being executed on a host.
    public boolean checkIfCriticalEventActive(HostSystem hostSystem) {
        boolean result = false;

        if (this.theCriticalShutdownTimers != null) {
            // The IP is resolved before the lock is taken, so the host-utils call does not run
            // while the timer map is locked.
            String esXiHostIPAddress = this.services.getHostSystemUtils().getESXiHostIPAddress(hostSystem);
            String hostname = hostSystem.getName();

            logger.debug("checkIfCriticalEventActive(HostSystem) - seek Lock");
            synchronized (this.getCriticalShutdownTimersLock()) {
                logger.debug("checkIfCriticalEventActive(HostSystem) - got Lock");
                Iterator<ShutdownTimer> iter = this.theCriticalShutdownTimers.values().iterator();
                while (iter.hasNext()) {
                    ShutdownTimer timer = iter.next();

                    if (timer.getHostsToShutdown() != null) {
                        // A timer matches when its host map holds either the host's name or its
                        // ESXi IP, since timers may list a host under either form.
                        if (timer.getHostsToShutdown().containsKey(hostname)) {
                            return true;
                        } else if (timer.getHostsToShutdown().containsKey(esXiHostIPAddress)) {
                            return true;
                        }
                    }
                }
            }
            logger.debug("checkIfCriticalEventActive(HostSystem) - free Lock");
        }

        return result;
    }

    // This method is called to check if a critical shutdown process is being executed for an advanced group.
    public boolean checkIfCriticalEventActive(int group) {
        // Looks at trigger events only; a timer without one, or with a non-group event, never
        // matches a group.
        boolean result = false;

        if (this.theCriticalShutdownTimers != null) {
            logger.debug("checkIfCriticalEventActive(id) - seek Lock");
            synchronized (this.getCriticalShutdownTimersLock()) {
                logger.debug("checkIfCriticalEventActive(id) - got Lock");
                Iterator<ShutdownTimer> iter = this.theCriticalShutdownTimers.values().iterator();
                while (iter.hasNext()) {
                    ShutdownTimer timer = iter.next();

                    if (timer.getTriggerEvent() != null && timer.getTriggerEvent() instanceof AdvancedGroupEvent) {
                        if (((AdvancedGroupEvent) timer.getTriggerEvent()).getGroup() == group) {
                            return true;
                        }
                    }
                }
            }
            logger.debug("checkIfCriticalEventActive(id) - free Lock");
        }

        return result;
    }

    /**
     * Returns, in input order, the hosts from the given set that appear in no timer's host map.
     * Example: input {a,b,c} with timers holding {b} and {c,d} gives {a}. While no timer map is
     * installed the result is empty, not the whole input.
     */
    public LinkedHashSet<String> getClearedHostSet(Set<String> hostsClearedInCriticalState) {
        logger.debug("getClearedHostSet:" + hostsClearedInCriticalState);
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        int found = 0;

        if (this.theCriticalShutdownTimers != null) {
            synchronized (this.getCriticalShutdownTimersLock()) {
                Iterator<String> hosts = hostsClearedInCriticalState.iterator();
                while (hosts.hasNext()) {
                    String host = hosts.next();
                    logger.debug("is there a timer for:" + host);
                    found = 0;
                    Iterator<ShutdownTimer> iter = this.theCriticalShutdownTimers.values().iterator();
                    while (iter.hasNext()) {
                        ShutdownTimer timer = iter.next();

                        // Timers without a host map cannot hold the host, so they are skipped
                        // rather than dereferenced.
                        if (timer.getHostsToShutdown() == null) {
                            continue;
                        }
                        logger.debug("timer for:" + timer.getHostsToShutdown());
                        if (timer.getHostsToShutdown().containsKey(host)) {
                            logger.debug("found a timer for:" + host);
                            found = 1;
                            break;
                        }
                    }

                    if (found == 0) {
                        result.add(host);
                    }
                }
            }
        }
        logger.debug("getClearedHostSet returns:" + result);
        return result;
    }

    /**
     * Null-safe check: false before a map is installed and false for an empty map.
     */
    public boolean isCriticalShutdownTimerAvailable() {
        boolean result = false;

        if ((this.theCriticalShutdownTimers != null) && (this.theCriticalShutdownTimers.size() > 0)) {
            result = true;
        }

        return result;
    }

    /**
     * The first timer registered for a host name wins; later calls for the same name are ignored
     * until the entry is cleared.
     */
    public void addHostToShutdown(String hostname, ShutdownTimer timer) {
        if (this.theHostsToShutdown.get(hostname) == null) {
            this.theHostsToShutdown.put(hostname, timer);
        }
    }

    /**
     * Empties the whole host map, but only when the given timer is the one registered under
     * "localhost"; any other timer leaves every entry in place.
     */
    public void clearHostsToShutdown(ShutdownTimer timer) {
        ShutdownTimer localhostTimer = this.theHostsToShutdown.get("localhost");

        if ((localhostTimer != null) && localhostTimer.equals(timer)) {
            this.theHostsToShutdown.clear();
        }
    }

    /**
     * Drops a single host's entry regardless of which timer added it.
     */
    public void clearHostsToShutdown(String hostname) {
        this.theHostsToShutdown.remove(hostname);
    }

    /**
     * True for any host added through addHostToShutdown that has not been cleared since.
     */
    public boolean hasHostShutdownInitiated(String hostname) {
        return (this.theHostsToShutdown.get(hostname) != null);
    }

    public void addVAppRunningPCNS(String vAppName) {
        this.vAppsRunningPCNS.add(vAppName);
    }

    public boolean getVAppRunningPCNS(String vAppName) {
        return this.vAppsRunningPCNS.contains(vAppName);
    }

    public void clearVAppsRunningPCNS() {
        // The list is created in the constructor, so the null test only matters if the field is
        // replaced elsewhere.
        if (this.vAppsRunningPCNS != null) {
            this.vAppsRunningPCNS.clear();
        }
    }


    /**
     * Stays set until clearNutanixClusterStop; setting it again while already set is allowed,
     * unlike the HA and vCLS guards below.
     */
    public synchronized void setNutanixClusterStop() {
        logger.debug("setNutanixClusterStop");
        this.nutanixClusterStopInProgress = true;
    }

    public synchronized void clearNutanixClusterStop() {
        logger.debug("clearNutanixClusterStop");
        this.nutanixClusterStopInProgress = false;
    }

    public synchronized boolean isNutanixClusterStopInProgress() {
        logger.debug("isNutanixClusterStopInProgress: {}", this.nutanixClusterStopInProgress);
        return this.nutanixClusterStopInProgress;
    }

    /**
     * Plain flag for the Nutanix UVM stop stage; repeated sets are harmless.
     */
    public synchronized void setNutanixUvmStop() {
        logger.debug("setNutanixUvmStop");
        this.nutanixUvmStopInProgress = true;
    }

    public synchronized void clearNutanixUvmStop() {
        logger.debug("clearNutanixUvmStop");
        this.nutanixUvmStopInProgress = false;
    }

    public synchronized boolean isNutanixUvmStopInProgress() {
        logger.debug("isNutanixUvmStopInProgress: {}", this.nutanixUvmStopInProgress);
        return this.nutanixUvmStopInProgress;
    }

    /**
     * Plain flag for the Nutanix UVM start stage, cleared by clearNutanixUvmStart.
     */
    public synchronized void setNutanixUvmStart() {
        logger.debug("setNutanixUvmStart");
        this.nutanixUvmStartInProgress = true;
    }

    public synchronized void clearNutanixUvmStart() {
        logger.debug("clearNutanixUvmStart");
        this.nutanixUvmStartInProgress = false;
    }

    public synchronized boolean isNutanixUvmStartInProgress() {
        logger.debug("isNutanixUvmStartInProgress: {}", this.nutanixUvmStartInProgress);
        return this.nutanixUvmStartInProgress;
    }

    /**
     * Plain flag for the Nutanix CVM start stage, cleared by clearNutanixCvmStart.
     */
    public synchronized void setNutanixCvmStart() {
        logger.debug("setNutanixCvmStart");
        this.nutanixCvmStartInProgress = true;
    }

    public synchronized void clearNutanixCvmStart() {
        logger.debug("clearNutanixCvmStart");
        this.nutanixCvmStartInProgress = false;
    }

    public boolean isNutanixCvmStartInProgress() {
        logger.debug("isNutanixCvmStartInProgress: {}", this.nutanixCvmStartInProgress);
        return this.nutanixCvmStartInProgress;
    }

    /**
     * Plain flag for the HyperFlex cluster stop stage; the getter logs every read.
     */
    public synchronized void setHyperflexClusterStop() {
        logger.debug("setHyperflexClusterStop");
        this.hyperflexClusterStopInProgress = true;
    }

    public synchronized void clearHyperflexClusterStop() {
        logger.debug("clearHyperflexClusterStop");
        this.hyperflexClusterStopInProgress = false;
    }

    public synchronized boolean isHyperflexClusterStopInProgress() {
        logger.debug("isHyperflexClusterStopInProgress: {}", this.hyperflexClusterStopInProgress);
        return this.hyperflexClusterStopInProgress;
    }

    public synchronized boolean isVcsaHostShutdown() {
        return  this.isVcsaHostShutdown;
    }

    /**
     * Stores whatever value is passed, so one method both sets and clears this flag.
     */
    public synchronized void setVcsaHostShutdown(boolean isVcsaHostShutdown) {
        logger.debug("setVcsaHostShutdown() - set to: {}", isVcsaHostShutdown);
        this.isVcsaHostShutdown = isVcsaHostShutdown;
    }

    /**
     * Acts as a claim: a second set without an intervening clear throws IllegalStateException, so
     * only one HA-disabling run can hold the flag at a time.
     */
    public synchronized void setDisablingHAInProgress() {
        logger.debug("setDisablingHAInProgress()");
        if (this.disablingHAInProgress) {
            logger.debug("setDisablingHAInProgress() - already set");
            throw new IllegalStateException("HA disabling progress already set");
        }
        this.disablingHAInProgress = true;
    }

    public synchronized void clearDisablingHAInProgress() {
        logger.debug("clearDisablingHAInProgress()");
        this.disablingHAInProgress = false;
    }

    public synchronized boolean isDisablingHAInProgress() {
        logger.debug("isDisablingHAInProgress(): {}", this.disablingHAInProgress);
        return this.disablingHAInProgress;
    }

    /**
     * Same claim rule as the HA guard. The countdown timer is stored only when the claim succeeds,
     * so a rejected call never replaces the running timer.
     */
    public synchronized void setDisablingVCLSInProgress(CountdownTimer disableVclsTimer) {
        logger.debug("setDisablingVCLSInProgress()");
        if (this.disablingVCLSInProgress) {
            logger.debug("setDisablingVCLSInProgress() - already set");
            throw new IllegalStateException("vCLS disabling progress already set");
        }
        this.disablingVCLSInProgress = true;
        this.disableVclsTimer = disableVclsTimer;
    }

    /**
     * Clears the flag and drops the timer together, so getDisableVclsTimer returns null once
     * disabling has ended.
     */
    public synchronized void clearDisablingVCLSInProgress() {
        logger.debug("clearDisablingVCLSInProgress()");
        this.disablingVCLSInProgress = false;
        this.disableVclsTimer = null;
    }

    public synchronized boolean isDisablingVCLSInProgress() {
        logger.debug("isDisablingVCLSInProgress(): {}", this.disablingVCLSInProgress);
        return this.disablingVCLSInProgress;
    }

    /**
     * Records that HA was disabled, separately from the in-progress flag, so the state remains
     * after clearDisablingHAInProgress.
     */
    public synchronized void setHasHABeenDisabled() {
        logger.debug("setHasHABeenDisabled()");
        this.hasHABeenDisabled = true;
    }

    public synchronized void clearHasHABeenDisabled() {
        logger.debug("clearHasHABeenDisabled()");
        this.hasHABeenDisabled = false;
    }

    public synchronized boolean hasHABeenDisabled() {
        logger.debug("hasHABeenDisabled(): {}", this.hasHABeenDisabled);
        return this.hasHABeenDisabled;
    }

    /**
     * Records that vCLS was disabled; it outlives the in-progress flag and the countdown timer.
     */
    public synchronized void setHasVCLSBeenDisabled() {
        logger.debug("setHasVCLSBeenDisabled()");
        this.hasVCLSBeenDisabled = true;
    }

    public synchronized void clearHasVCLSBeenDisabled() {
        logger.debug("clearHasVCLSBeenDisabled()");
        this.hasVCLSBeenDisabled = false;
    }

    public synchronized boolean hasVCLSBeenDisabled() {
        logger.debug("hasVCLSBeenDisabled(): {}", this.hasVCLSBeenDisabled);
        return this.hasVCLSBeenDisabled;
    }

    /**
     * Plain flag read through isShutdownVclsVmsSet; repeated sets are harmless.
     */
    public synchronized void setShutdownVclsVms() {
        logger.debug("setShutdownVclsVms()");
        this.shutdownVclsVms = true;
    }

    public synchronized void clearShutdownVclsVms() {
        logger.debug("clearShutdownVclsVms()");
        this.shutdownVclsVms = false;
    }

    public synchronized boolean isShutdownVclsVmsSet() {
        logger.debug("isShutdownVclsVmsSet(): {}", this.shutdownVclsVms);
        return this.shutdownVclsVms;
    }

    /**
     * Claim for HA re-enabling: throws IllegalStateException when already set, so callers must
     * clear it before starting another run.
     */
    public synchronized void setEnablingHAInProgress(){
        logger.debug("setEnablingHAInProgress()");
        if (this.enablingHAInProgress) {
            logger.debug("setEnablingHAInProgress() - already set");
            throw new IllegalStateException("HA enabling progress already set");
        }
        this.enablingHAInProgress = true;
    }

    public synchronized void clearEnablingHAInProgress() {
        logger.debug("clearEnablingHAInProgress()");
        this.enablingHAInProgress = false;
    }

    public synchronized boolean isEnablingHAInProgress() {
        logger.debug("isEnablingHAInProgress(): {}", this.enablingHAInProgress);
        return this.enablingHAInProgress;
    }

    /**
     * Claim for vCLS re-enabling, with the same throw-if-already-set rule as the other guards.
     */
    public synchronized void setEnablingVCLSInProgress(){
        logger.debug("setEnablingVCLSInProgress()");
        if (this.enablingVCLSInProgress) {
            logger.debug("setEnablingVCLSInProgress() - already set");
            throw new IllegalStateException("vCLS enabling progress already set");
        }
        this.enablingVCLSInProgress = true;
    }

    public synchronized void clearEnablingVCLSInProgress() {
        logger.debug("clearEnablingVCLSInProgress()");
        this.enablingVCLSInProgress = false;
    }

    public synchronized boolean isEnablingVCLSInProgress() {
        logger.debug("isEnablingVCLSInProgress(): {}", this.enablingVCLSInProgress);
        return this.enablingVCLSInProgress;
    }

    /**
     * Unlike the HA and vCLS guards, setting this while already set does not throw.
     */
    public synchronized void setVSanPreparationInProgress() {
        logger.debug("setVSanPreparationInProgress()");
        this.vSanPreparationInProgress = true;
    }

    public synchronized void clearVSanPreparationInProgress() {
        logger.debug("clearVSanPreparationInProgress()");
        this.vSanPreparationInProgress = false;
    }

    public synchronized boolean isVSanPreparationInProgress() {
        logger.debug("isVSanPreparationInProgress(): {}", this.vSanPreparationInProgress);
        return this.vSanPreparationInProgress;
    }

    /**
     * Plain flag for vSAN recovery, with no already-set check.
     */
    public synchronized void setVSanRecoveryInProgress() {
        logger.debug("setVSanRecoveryInProgress()");
        this.vSanRecoveryInProgress = true;
    }

    public synchronized void clearVSanRecoveryInProgress() {
        logger.debug("clearVSanPreparationInProgress()");
        this.vSanRecoveryInProgress = false;
    }

    public synchronized boolean isVSanRecoveryInProgress() {
        logger.debug("isVSanRecoveryInProgress(): {}", this.vSanRecoveryInProgress);
        return this.vSanRecoveryInProgress;
    }

    /**
     * Marks that vSAN preparation has run; it stays set until clearHasVsanPreparationRun, apart
     * from the in-progress flag.
     */
    public synchronized void setHasVsanPreparationRun() {
        logger.debug("setHasVsanPreparationRun()");
        this.hasVsanPreparationRun = true;
    }

    public synchronized void clearHasVsanPreparationRun() {
        logger.debug("clearHasVsanPreparationRun()");
        this.hasVsanPreparationRun = false;
    }

    public synchronized boolean hasVsanPreparationRun() {
        logger.debug("hasVsanPreparationRun(): {}", this.hasVsanPreparationRun);
        return this.hasVsanPreparationRun;
    }

    /**
     * This flag and its setters are accessed without the instance monitor, unlike the other stage
     * flags.
     */
    public boolean isClusterHandlingInProgress() {
        logger.debug("isClusterHandlingInProgress(): {}", this.clusterHandlingInProgress);
        return this.clusterHandlingInProgress;
    }

    public void setClusterHandlingInProgress() {
        logger.debug("setClusterHandlingInProgress()");
        this.clusterHandlingInProgress = true;
    }

    public void clearClusterHandlingInProgress(){
        logger.debug("clearClusterHandlingInProgress()");
        this.clusterHandlingInProgress = false;
    }

}
