/*
 * An empty Thread subclass; started as is, its inherited run does nothing.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

public class OSShutdownThread extends Thread
{
}
