/*
 * Mutable tally for one priority group's migration: a status that starts as OK and cannot be set
 * to null, plus counts of powered-on, migrated and failed VMs, each raised by one through its
 * increment method.
 */
package com.meldevo.m11.components.shutdowner.vmware.vmmigration;

import com.meldevo.m11.components.shutdowner.vmware.VMResult;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Getter
public class VMMigrationResult {
    @Setter
    @NonNull
    private VMResult result = VMResult.OK;
    private int vmsPoweredOn;
    private int vmsMigrated;
    private int vmsFailed;

    public VMMigrationResult(){
        vmsFailed = 0;
        vmsMigrated = 0;
        vmsPoweredOn = 0;
    }

    public void incrementVmsFailed(){
        ++vmsFailed;
    }

    public void incrementVmsMigrated(){
        ++vmsMigrated;
    }

    public void incrementVmsPoweredOn(){
        ++vmsPoweredOn;
    }
}
