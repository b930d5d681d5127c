/*
 * Tracks which vSAN host groups are still non-critical during a critical shutdown, and whether the
 * number of locked groups exceeds the configured fault-tolerance level.
 * createMapOfNonCriticalVsanGroups copies the protected group map, then drops the critical UPS
 * setup's group and any critical hosts. setUnhealthySingleUpsGroups drops and locks further
 * groups. addNonCriticalVsanHostsToCriticalTimer then puts the remaining hosts on the trigger
 * event's critical timer, so it has nothing to add until that map is built. Group locks are kept
 * in the VirtualisationStatusStore: isFTTExceeded compares their count with the level, and
 * isFTTResolved and checkGroupLockRemoval release a lock once every host of its group is healthy
 * and not critical.
 */
package com.meldevo.m11.components.shutdowner.vmware.vsan;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.shutdowner.EventKey;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.ShutdownTimer;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.mo.HostSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsanFaultToleranceThreshold {
    private static final Logger logger = LogManager.getLogger(VsanFaultToleranceThreshold.class);
    /**
     * Maps a group index to the hosts of that group not yet treated as critical. It is rebuilt by
     * createMapOfNonCriticalVsanGroups and pruned in place by the later calls, and the Lombok
     * getter hands out this same live map.
     */
    @Getter
    private Map<Integer, LinkedHashSet<VsanHost>> nonCriticalVsanGroupMap = new HashMap<>();
    /**
     * Obtained once at construction; this class only reads it and never changes its sets, so
     * areProtectedGroupHostsOk always sees every host of a group.
     */
    private Map<Integer, LinkedHashSet<VsanHost>> protectedVsanGroupMap;
    private ShutdownState theState;
    /**
     * Number of locked groups tolerated. With level 1, one locked group is within it and two give
     * 2 > 1, which is exceeded.
     */
    private int fttLevel = 0;
    private ServiceManager services;
    private VirtualisationStatusStore virtualisationStatusStore;

    /**
     * sm must not be null, or Lombok throws NullPointerException. The FTT level is read once here,
     * so an instance keeps the level in force when it was built.
     */
    public VsanFaultToleranceThreshold(ShutdownState theState, @NonNull ServiceManager sm) {
        logger.debug("VsanFaultToleranceThreshold() - constructor");
        services = sm;
        virtualisationStatusStore = sm.getVirtualisationStatusStore();
        this.theState = theState;
        fttLevel = sm.getVirtualConfigurationManager().getVsanFTTLevel();
        protectedVsanGroupMap = sm.getVsanUtils().getProtectedVsanGroupMap();
    }

    /**
     * A negative upsSetupIdx skips removing a group by index. Example: protected {0:[a,b],
     * 1:[c,d]}, index 0, and advanced critical hosts {1:{c}} leave {1:[d]}.
     */
    public void createMapOfNonCriticalVsanGroups(int upsSetupIdx) {
        logger.debug("createMapOfNonCriticalVsanGroups() - start, ups_setup_idx: {}", upsSetupIdx);

        // make a copy of the protected vSAN Host groups, groups will store the hosts that are not critical
        nonCriticalVsanGroupMap.clear();
        // each LinkedHashSet is copied, so pruning the non-critical groups leaves the protected groups whole
        protectedVsanGroupMap.forEach((groupIdx, vsanHosts) -> nonCriticalVsanGroupMap.put(groupIdx, new LinkedHashSet<>(vsanHosts)));
        logger.debug("createMapOfNonCriticalVsanGroups() - nonCriticalVsanHostMap groups: {}",
                nonCriticalVsanGroupMap.keySet());

        // the group of the given critical UPS setup is not a non-critical group
        if (upsSetupIdx >= 0 && nonCriticalVsanGroupMap.containsKey(upsSetupIdx)
                && nonCriticalVsanGroupMap.get(upsSetupIdx).size() > 0) {
            logger.debug("createMapOfNonCriticalVsanGroups() - removing group: {} from nonCriticalVsanHostMap",
                    upsSetupIdx);
            // A group whose copied set is empty stays in the map under this index, because the
            // size check only removes non-empty groups.
            nonCriticalVsanGroupMap.remove(upsSetupIdx);
        }

        // remove the hosts that are critical in advanced groups, and groups left empty by that
        Map<Integer,Set<String>> activeCriticalVsanGroupMap = theState.getAllCriticalHostsInAdvancedGroups(upsSetupIdx);
        if (!activeCriticalVsanGroupMap.isEmpty()) {
            for (Map.Entry<Integer,Set<String>> entry : activeCriticalVsanGroupMap.entrySet()) {
                if (nonCriticalVsanGroupMap.containsKey(entry.getKey())) {
                    // Hosts are removed through the iterator, so the set can change while it is
                    // being walked without a ConcurrentModificationException.
                    for (Iterator<VsanHost> iterator = nonCriticalVsanGroupMap.get(entry.getKey()).iterator();
                            iterator.hasNext();) {
                        VsanHost host = iterator.next();
                        if (entry.getValue().contains(host.getName())) {
                            logger.debug("createMapOfNonCriticalVsanGroups() - removing critical host: {} from group: {}",
                                    host.getName(), entry.getKey());
                            iterator.remove();
                        }
                    }
                    // Removing from nonCriticalVsanGroupMap inside this loop is allowed because
                    // the loop walks activeCriticalVsanGroupMap, not this map.
                    if (nonCriticalVsanGroupMap.get(entry.getKey()).isEmpty()) {
                        logger.debug("createMapOfNonCriticalVsanGroups() - removing group: {} from nonCriticalVsanGroupMap",
                                entry.getKey());
                        nonCriticalVsanGroupMap.remove(entry.getKey());
                    }
                }
            }
        }

        logger.debug("createMapOfNonCriticalVsanGroups() - end, non critical vSAN groups: {}",
                nonCriticalVsanGroupMap.keySet());
    }

    /**
     * Each index is removed from the non-critical map and locked in the status store. A null or
     * empty set changes nothing, and an index that is already locked stays as it is through
     * createGroupLock.
     */
    public void setUnhealthySingleUpsGroups(Set<Integer> activeDisconnectedSingleUpsSetupIdxs) {
        if (activeDisconnectedSingleUpsSetupIdxs == null || activeDisconnectedSingleUpsSetupIdxs.isEmpty()) {
            return;
        }

        activeDisconnectedSingleUpsSetupIdxs.forEach(upsGroupId -> {
            logger.debug("setUnhealthySingleUpsGroups() - removing unhealthy groups: {} from nonCriticalVsanHostMap",
                    upsGroupId);
            nonCriticalVsanGroupMap.remove(upsGroupId);
            createGroupLock(upsGroupId);
        });
    }

    /**
     * Under the critical timer lock, this splits each non-critical group into hosts with no active
     * critical event, which are collected by name, and hosts that already have one, which are
     * removed from the group. Groups emptied this way are dropped. The collected names go to the
     * critical timer for the trigger event; when no such timer exists, nothing is added but the
     * groups are still pruned. A null event returns before anything changes.
     */
    public void addNonCriticalVsanHostsToCriticalTimer(Event triggerEvent) {
        logger.debug("addNonCriticalVsanHostsToCriticalTimer() - start");

        if (triggerEvent == null) {
            logger.debug("addNonCriticalVsanHostsToCriticalTimer() - triggerEvent is null");
            return;
        }

        // Shared with removeNonCriticalVsanHostsFromCriticalTimer, so changes to the timer's hosts
        // happen under one monitor. Java monitors are reentrant, so a caller that already holds it
        // does not block here.
        Object lock = theState.getCriticalShutdownTimersLock();
        logger.debug("addNonCriticalVsanHostsToCriticalTimer() seek Lock (it is reentrant){}", lock.hashCode());

        synchronized (lock) {
            try {
                logger.debug("addNonCriticalVsanHostsToCriticalTimer() - got Lock {}", lock.hashCode());

                // A set, so a host name found in more than one group reaches the timer only once.
                Set<String> nonCriticalHostNames = new HashSet<>();

                // Groups are collected here and removed after the loop, because removing from the
                // map while iterating its entrySet would throw ConcurrentModificationException.
                List<Integer> emptyGroupsToBeRemoved = new ArrayList<Integer>();

                for (Map.Entry<Integer, LinkedHashSet<VsanHost>> entry : nonCriticalVsanGroupMap.entrySet()) {
                    LinkedHashSet<VsanHost> vsanHosts = entry.getValue();
                    // Already-critical hosts are gathered and removed after forEach, since
                    // changing the set inside its own forEach would fail.
                    ArrayList<VsanHost> inCriticalVsanHost = new ArrayList<VsanHost>();
                    vsanHosts.forEach(vsanHost -> {
                        logger.debug("addNonCriticalVsanHostsToCriticalTimer() - Checking if critical Host {}",
                                vsanHost.getName());
                        if (!theState.checkIfCriticalEventActive(vsanHost.getName())) {
                            nonCriticalHostNames.add(vsanHost.getName());
                        } else {
                            logger.debug("addNonCriticalVsanHostsToCriticalTimer() - Host {} already critical",
                                    vsanHost.getName());
                            inCriticalVsanHost.add(vsanHost);
                        }
                    });

                    try {
                        vsanHosts.removeAll(inCriticalVsanHost);

                    } catch (Exception e) {
                        logger.error("addNonCriticalVsanHostsToCriticalTimer() - Error removing Hosts{}", e);
                    }
                    if (vsanHosts.isEmpty()) {
                        logger.debug("addNonCriticalVsanHostsToCriticalTimer() - empty group {} will be removed",
                                entry.getKey());
                        emptyGroupsToBeRemoved.add(entry.getKey());
                    }
                }

                //remove groups that is empty due to removal of inCriticalVsanHost from it 
                emptyGroupsToBeRemoved.forEach(groupKey -> nonCriticalVsanGroupMap.remove(groupKey));

                logger.debug("addNonCriticalVsanHostsToCriticalTimer() - non-critical hosts to lock: {}",
                        nonCriticalHostNames);

                if (nonCriticalHostNames.size() > 0) {
                    EventKey triggerEventKey = new EventKey(triggerEvent);
                    ShutdownTimer criticalTimer = theState.getCriticalShutdownTimer(triggerEventKey);

                    if (criticalTimer != null) {
                        criticalTimer.addNonCriticalHosts(nonCriticalHostNames);
                        logger.info(
                                "addNonCriticalVsanHostsToCriticalTimer() - adding non-critical vSAN hosts: {} to critical timer",
                                nonCriticalHostNames);
                    }
                }

            } finally {
                logger.debug("addNonCriticalVsanHostsToCriticalTimer() - free Lock {} nonCriticalVsanGroupMap:{}",
                        lock.hashCode(), nonCriticalVsanGroupMap);
            }
        }
        logger.debug("addNonCriticalVsanHostsToCriticalTimer() - end");
    }

    /**
     * Takes the same lock as addNonCriticalVsanHostsToCriticalTimer and removes the names from the
     * trigger event's critical timer. When the event has no timer, nothing changes.
     */
    private void removeNonCriticalVsanHostsFromCriticalTimer(Set<String> hostNames, Event triggerEvent) {
        logger.debug("removeNonCriticalVsanHostsFromCriticalTimer() - start");

        logger.debug("removeNonCriticalVsanHostsFromCriticalTimer() - seek Lock");
        Object lock = theState.getCriticalShutdownTimersLock();

        synchronized (lock) {
            logger.debug("removeNonCriticalVsanHostsFromCriticalTimer() - got Lock");

            EventKey triggerEventKey = new EventKey(triggerEvent);
            ShutdownTimer criticalTimer = theState.getCriticalShutdownTimer(triggerEventKey);

            if (criticalTimer != null) {
                criticalTimer.removeHosts(hostNames);
                logger.info(
                        "removeNonCriticalVsanHostsFromCriticalTimer() - removing non-critical vSAN hosts: {} from critical timer",
                        hostNames);
            }
        }
        logger.debug("removeNonCriticalVsanHostsFromCriticalTimer() - free Lock");
        logger.debug("removeNonCriticalVsanHostsFromCriticalTimer() - end");
    }

    /**
     * True only when the size of the set from getGroupLocks is strictly greater than fttLevel.
     */
    public boolean isFTTExceeded() {
        logger.debug("isFTTExceeded() - start");
        boolean result = false;

        Set<Integer> groupLocks = virtualisationStatusStore.getGroupLocks();
        if (groupLocks.size() > fttLevel) {
            logger.info("isFTTExceeded() - FTT exceeded, critical vSAN groups: {} > FTT Level: {}",
                    groupLocks.size(), fttLevel);
            result = true;
        } else {
            logger.debug("isFTTExceeded() - FTT not exceeded, critical vSAN groups: {} <= FTT Level: {}",
                    groupLocks.size(), fttLevel);
        }

        logger.debug("isFTTExceeded() - end, result: {}", result);
        return result;
    }

    /**
     * Takes the first host of the first non-empty group in HashMap iteration order, looks it up
     * and asks for its vSAN datastore name. It returns null when no group has a host, when the
     * host is not found, or when the lookup itself yields null.
     */
    public String getVsanDatastoreName() {
        logger.debug("getVsanDatastoreName() - start");

        if (nonCriticalVsanGroupMap == null || nonCriticalVsanGroupMap.isEmpty()) {
            return null;
        }

        String vSanHostname = null;

        for (Map.Entry<Integer, LinkedHashSet<VsanHost>> entry : nonCriticalVsanGroupMap.entrySet()) {
            if (entry.getValue().size() > 0) {
                vSanHostname = entry.getValue().iterator().next().getName();
                break;
            }
        }

        if (vSanHostname == null) {
            logger.debug("getVsanDatastoreName() - vSanHostname is null");
            return null;
        }

        logger.debug("getVsanDatastoreName() - using host: {}", vSanHostname);

        String result = null;
        HostSystem vSanHost = services.getHostSystemUtils().getHostSystem(vSanHostname);

        // TODO avoid searching for the Host each time we check for a vSAN Datastore accessibility
        if (vSanHost != null) {
            result = services.getHostSystemUtils().getVsanDatastoreName(vSanHost);
        }

        logger.debug("getVsanDatastoreName() - end, result: {}", result);
        return result;
    }

    /**
     * Checks isGroupLocked first, so an index that is already locked is not created again.
     */
    public void createGroupLock(int groupIndex) {
        if (!virtualisationStatusStore.isGroupLocked(groupIndex)) {
            virtualisationStatusStore.createGroupLock(groupIndex);
        }
    }

    /**
     * An index from getGroupLocks is skipped if isGroupLocked reports it unlocked, or if any of
     * its protected hosts is critical or unhealthy, with maintenance mode counted. Otherwise its
     * lock is removed.
     */
    public void checkGroupLockRemoval() {
        logger.debug("checkGroupLockRemoval() - start");

        for (int groupIdx : virtualisationStatusStore.getGroupLocks()) {
            if (!virtualisationStatusStore.isGroupLocked(groupIdx)) { continue; }
            if (!areProtectedGroupHostsOk(groupIdx, true)) {
                logger.debug("checkGroupLockRemoval() - all hosts for group: {} are not Ok", groupIdx);
                continue;
            }
            virtualisationStatusStore.removeGroupLock(groupIdx);
        }
        logger.debug("checkGroupLockRemoval() - end");
    }

    /**
     * Returns false for an unknown group index, or at the first host that has an active critical
     * event or fails isHostHealthy; checkForMaintenanceMode is handed to isHostHealthy. A known
     * group with no hosts returns true.
     */
    public boolean areProtectedGroupHostsOk(int groupIdx, boolean checkForMaintenanceMode) {
        logger.debug("areProtectedGroupHostsOk() - start, group: {}, isHostInMaintenanceModeUnhealthy: {}",
                groupIdx, checkForMaintenanceMode);

        if (!protectedVsanGroupMap.containsKey(groupIdx)) {
            logger.warn("areProtectedGroupHostsOk() - group: {} not found", groupIdx);
            return false;
        }

        boolean result = true;

        // Reads the protected map, which keeps every host of the group.
        for (VsanHost vsanHost : protectedVsanGroupMap.get(groupIdx)) {
            logger.debug("areProtectedGroupHostsOk() - checking host: {} for group: {}", vsanHost.getName(), groupIdx);
            if (theState.checkIfCriticalEventActive(vsanHost.getName())) {
                result = false;
                break;
            }

            HostSystem hs = services.getHostSystemUtils().getHostSystem(vsanHost.getName());
            if (!services.getHostSystemUtils().isHostHealthy(hs, vsanHost.getName(), checkForMaintenanceMode)) {
                result = false;
                break;
            }
        }

        logger.debug("areProtectedGroupHostsOk() - end, result: {}", result);
        return result;
    }

    /**
     * With no locks, returns true at once. Otherwise it checks every locked group; when startup
     * waits for all hosts and any group fails, it returns false without releasing a lock. If not,
     * locks on groups that pass are removed, and the result is whether the remaining count is
     * within the level. Example: level 1, locks {0,1,2}, only group 2 failing, no waiting: locks 0
     * and 1 go, one remains, 1 > 1 is false, so true.
     */
    public boolean isFTTResolved() {
        logger.debug("isFTTResolved() - start");

        Set<Integer> groupLocks = virtualisationStatusStore.getGroupLocks();

        if (groupLocks.isEmpty()) {
            logger.debug("isFTTResolved() - no group locks found, FTT is OK");
            return true;
        }

        boolean result = false;

        boolean startupWaitsForAllHostsOnlineEnabled = services.getVirtualConfigurationManager()
                .isStartupWaitsForAllHostsOnlineEnabled();

        boolean areAllGroupLockedHostsOk = true;
        Set<Integer> groupsWithAllHostsOk = new HashSet<>();

        // Always true, so maintenance mode counts as unhealthy in these checks.
        boolean isMaintenanceModeUnhealthy = true;

        for (int groupIdx : groupLocks) {
            if (!areProtectedGroupHostsOk(groupIdx, isMaintenanceModeUnhealthy)) {
                areAllGroupLockedHostsOk = false;
                continue;
            }
            groupsWithAllHostsOk.add(groupIdx);
        }

        if (startupWaitsForAllHostsOnlineEnabled && !areAllGroupLockedHostsOk) {
            logger.info("isFTTResolved() - not ready to start VMs, there are still critical events/host accessibility issues on groups");
            return false;
        }

        if (groupsWithAllHostsOk.size() > 0) {
            logger.info("isFTTResolved() - removing locks on groups: {}", groupsWithAllHostsOk);
            groupsWithAllHostsOk.forEach(groupId -> virtualisationStatusStore.removeGroupLock(groupId));
        }

        if (!isFTTExceeded()) {
            result = true;
        }

        logger.debug("isFTTResolved() - end, result: {}", result);
        return result;
    }

    /**
     * Removes the names from the trigger event's critical timer first, then unlocks each host for
     * shutdown in the status store. Null or empty input does nothing.
     */
    public void unlockNonCriticalHosts(Set<String> hostNames, Event triggerEvent) {
        logger.debug("unlockNonCriticalHosts() - start, hosts: {}", hostNames);

        if (hostNames == null || hostNames.isEmpty()) {
            return;
        }

        removeNonCriticalVsanHostsFromCriticalTimer(hostNames, triggerEvent);

        hostNames.forEach(hostName -> virtualisationStatusStore.unlockHostForShutdown(hostName));
    }

    /**
     * Locks every protected group that has at least one host. Groups that are already locked are
     * left as they are.
     */
    public void createGroupLocksForAllGroups() {
        logger.debug("createGroupLocksForAllGroups() - start");
        for (Map.Entry<Integer, LinkedHashSet<VsanHost>> entry : protectedVsanGroupMap.entrySet()) {
            // check if group has hosts before adding a lock
            if (entry.getValue().size() > 0) {
                createGroupLock(entry.getKey());
            }
        }
    }

}
