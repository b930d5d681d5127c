/*
 * Lets a detector be started for an IAdapterPowerSource, then stopped.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces;

public interface IUPSDetector
{
	public void start(IAdapterPowerSource baseClassUPSCommunicator_in);
	public void stop();
}
