/*
 * Single-step rule; FlexEventGenerator calls execute on each rule in list order.
 */
package com.meldevo.m11.components.StdPowerSource;

public interface IEventRule
{
    public void execute();
}
