package com.valbeza.util;

/**
 * A task that can be told to stop.
 */
public interface Cancelable
{
    /**
     * Takes a flag, so a stop request can also be withdrawn.
     */
    public void setCancel(boolean cancel);

    public boolean isCanceled();
}
