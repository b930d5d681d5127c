/*
 * Holds a vSAN host's name, witness flag and group index; the constructor alone sets them, and
 * Lombok getters read them.
 */
package com.meldevo.m11.components.shutdowner.vmware.vsan;

import lombok.Getter;

public class VsanHost {
    @Getter
    private String name;

    @Getter
    private boolean isWitness;

    @Getter
    private int groupIdx;

    public VsanHost(String name, boolean witness, int groupId) {
        this.name = name;
        this.groupIdx = groupId;
        this.isWitness = witness;
    }

}
