package com.meldevo.pcns.hyperflex;

/**
 * Enumeration value to represent job state.
 */
public enum JobState {
    /**
     * Job is created
     */
    NEW,

    /**
     * Job is running
     */
    RUNNING,

    /**
     * Job is completed
     */
    COMPLETED,

    /**
     * Job is in progress
     */
    INPROGRESS,

    /**
     * Job is successful
     */
    SUCCEEDED
}
