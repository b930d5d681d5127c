/*
 * Declares an empty class with no members or behaviour.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

public class RequiredShutdownDelay
{
}
