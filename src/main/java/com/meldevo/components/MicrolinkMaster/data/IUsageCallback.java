package com.meldevo.components.MicrolinkMaster.data;

/**
 * Told when the value of a usage it registered with changes.
 */
public interface IUsageCallback
{
	/**
	 * Called with the usage whose value changed.
	 */
	public void update(Usage aUsage);
}
