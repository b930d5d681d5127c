package com.meldevo.pcns.configservice;

import org.apache.commons.configuration.reloading.ReloadingStrategy;

/**
 * Extension to ReloadingStrategy that can be told when a save is in progress.
 *
 */
public interface SaveSafeReloadingStrategy extends ReloadingStrategy
{

    /**
     * The save semaphore to avoid the race condition of a save operation and loading from file at the
     * same time (that could result a write failure).
     *
     * @param save whether a save operation is in progress
     */
    public abstract void setSaveInProgress(boolean save);

    /**
     * Reports whether at least one save has started and not yet ended.
     */
    public abstract boolean isSaveInProgress();
}
