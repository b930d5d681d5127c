/*
 * Pairs one flex event descriptor with a vector of Boolean flags and returns both through getters;
 * neither argument is checked, so either may be null.
 */
package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.util.Vector;

public class EventRow {
    
    private IFlexEventDescriptor theDescriptor;
    private Vector<Boolean> theFlags;

    public EventRow(IFlexEventDescriptor desc, Vector<Boolean> flags) {
        theDescriptor = desc;
        theFlags = flags;
    }

    public IFlexEventDescriptor getDescriptor() {
        return(theDescriptor);
    }

    /**
     * Returns the stored vector itself, not a copy, so a caller who edits it changes this row's
     * flags.
     */
    public Vector<Boolean> getFlags() {
        return(theFlags);
    }

}
