package com.meldevo.m11.components.webserver.model;

import java.util.Vector;

/**
 * The class holds a list of VM priorities.
 */
public class VMPriorityVector {

    /**
     * Holds a vector of VM priorities.
     */
    private Vector<VMPriority> priorities = null;

    /**
     * Constructor.
     *
     * @param addNoneSelector Indicates whether to include the "None" selector in the list.
     */
    public VMPriorityVector(boolean addNoneSelector) {
        // Each instance builds its own vector, so callers may modify it without affecting other
        // instances.
        priorities = new Vector<>();
        // With the selector the order runs from NONE up to HIGH, the reverse of VMPriorityArray.
        if (addNoneSelector) {
            priorities.add(VMPriority.NONE);
            priorities.add(VMPriority.GROUP_2);
            priorities.add(VMPriority.GROUP_1);
            priorities.add(VMPriority.LOW);
            priorities.add(VMPriority.MEDIUM);
            priorities.add(VMPriority.HIGH);
        } else {
            // Without the selector the vector holds a single null entry rather than being empty,
            // so consumers must handle a null element.
            priorities.add(null);
        }
    }

    /**
     * Gets a vector of VM priorities.
     *
     * @return a vector of VM priorities.
     */
    public Vector<VMPriority> getPriorities() {
        return priorities;
    }
}

/* EOF */
