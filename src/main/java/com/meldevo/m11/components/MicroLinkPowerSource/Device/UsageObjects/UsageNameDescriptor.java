/*
 * Descriptor that produces no usage data: createUsageData returns null for any blob, so anything
 * decoding through it receives null.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;

public class UsageNameDescriptor extends AbstractMicroLinkUsageDescriptor
{
	private static final long serialVersionUID = 4326177236942899372L;

	@Override
	public IUsageData createUsageData(char[] aBlobData)
	{
		return null;
	}
}
