/*
 * Action paired with its trigger ObjectId; ExternalEventHandler matches events on it.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.ObjectId;

public interface IEventHandler
{
    public void execute();

    public ObjectId getTriggerObjectId();
}
