package com.meldevo.m11.components.shutdowner.hosts;

// Holds whether startup preconditions are met; null while this is not yet known.

public class PreConditionsSynchronizer {
    /**
     * Three states: null means not yet decided, then true or false.
     */
    Boolean preConditionsMet = null;

    Boolean arePreConditionsMet() {
        return preConditionsMet;
    }

    void setPreConditionsMet(Boolean b) {
        preConditionsMet = b;
    }
}
