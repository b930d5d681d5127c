package com.meldevo.m11.components.webserver.model;

/**
 * The class holds a list of VM priorities.
 */
public class VMPriorityArray {

    /**
     * Holds an array of VM priorities.
     */
    private VMPriority[] priorities = {
            VMPriority.HIGH,
            VMPriority.MEDIUM,
            VMPriority.LOW,
            VMPriority.GROUP_1,
            VMPriority.GROUP_2
    };

    /**
     * Gets an array of VM priorities.
     *
     * @return an array of VM priorities.
     */
    public VMPriority[] getPriorities() {
        // The caller receives the field itself, so changes to the returned array alter what every
        // later call returns.
        return priorities;
    }
}
