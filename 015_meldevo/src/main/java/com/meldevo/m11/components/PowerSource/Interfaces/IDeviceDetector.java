/*
 * Declares an empty interface that adds no members to IBaseRunner.
 */
package com.meldevo.m11.components.PowerSource.Interfaces;

public interface IDeviceDetector extends IBaseRunner{

}
