/*
 * The read override strips colons from the raw response, and convertToPCBEFormat multiplies the
 * parsed number by 60.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;

import java.io.IOException;

/**
 * Translates the runtime remaining the serial UPS answers in minutes ("0045:") to seconds.
 */
public class RuntimeRemainingTranslator extends FloatTranslator
{
	public RuntimeRemainingTranslator(String theUpslinkCmd)
	{
		super(theUpslinkCmd);
	}

	@Override
	public String read(ISerialUPS theUPS, String theCommand) throws IOException, TimeoutException, DeviceClosedException
	{
		String response = super.read(theUPS, theCommand);
		// For example "0045:" becomes "0045"; a null response stays null.
		return response == null ? null : response.replace(":", "");
	}

	@Override
	protected Float convertToPCBEFormat(Float theUPSValue)
	{
		// For example 45 minutes gives 2700 seconds.
		return theUPSValue * 60;
	}
}
