package com.meldevo.m11.components.shutdowner.vmware.vsan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.pcns.ServiceManager;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * The FTT tracker on the shipped settings, with one protected vSAN group (group 1, host esx1)
 * whose host has an active critical event.
 */
class VsanFaultToleranceThresholdTest
{
    @Test
    void hostPrunedFromNonCriticalGroupStillKeepsItsProtectedGroupLocked()
    {
        VsanUtils theUtils = new VsanUtils() {
            @Override
            public Map<Integer, LinkedHashSet<VsanHost>> getProtectedVsanGroupMap() {
                Map<Integer, LinkedHashSet<VsanHost>> aMap = new HashMap<>();
                aMap.put(1, new LinkedHashSet<>(Set.of(new VsanHost("esx1", false, 1))));
                return aMap;
            }
        };
        ServiceManager theServices = new ServiceManager() {
            @Override
            public VsanUtils getVsanUtils() {
                return theUtils;
            }
        };
        ShutdownState theState = new ShutdownState(null, theServices) {
            @Override
            public boolean checkIfCriticalEventActive(String hostname) {
                return "esx1".equals(hostname);
            }

            @Override
            public Map<Integer, Set<String>> getAllCriticalHostsInAdvancedGroups(int groupToIgnore) {
                return Map.of(1, Set.of("esx1"));
            }
        };
        VsanFaultToleranceThreshold ftt = new VsanFaultToleranceThreshold(theState, theServices);

        ftt.createMapOfNonCriticalVsanGroups(-1);

        assertTrue(ftt.getNonCriticalVsanGroupMap().isEmpty());
        // the critical host is still in its protected group, so the group is not ok to unlock
        assertFalse(ftt.areProtectedGroupHostsOk(1, true));
    }
}
