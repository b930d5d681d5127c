/*
 * Holds what detection learned about one MicroLink UPS: the comm parameters, the serial number, a
 * cleaned-up model name, and a list of supported object ids that can be set after construction.
 * Whether a UPS is present depends only on whether a serial number was given, and the same test
 * decides whether an identity timestamp is recorded. An extended-module unit is never reported
 * present, and its UID stays 0.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity;

import java.util.List;

public class MicroLinkDeviceIdentity implements IDeviceIdentity
{
	private ICommParameters theCommParameters = null;
	private String theUPSSerialNumber = null;
	private String theUPSModelName = null;
	/**
	 * Zero when no UPS is present; otherwise the construction time in milliseconds.
	 */
	private long theUPSIdentityUID = 0;
	private long theEMUPSIdentityUID = 0;
	/**
	 * Stays null until setSupportedOids is called; until then isValueSupported answers false for
	 * every id.
	 */
	private List theSupportedOids = null;

	public MicroLinkDeviceIdentity (ICommParameters theCommParameters, String theUPSSerialNumber, String theUPSModelName)
	{
		this.theCommParameters = theCommParameters;
		this.theUPSSerialNumber = theUPSSerialNumber;
		// The raw model name must not be null, because formatModelName calls replace on it.
		this.theUPSModelName = formatModelName (theUPSModelName);
		if (isUPSPresent ())
		{
			theUPSIdentityUID = System.currentTimeMillis ();
		}
	}
	
	private String formatModelName (String theRawModelName)
	{
		return theRawModelName.replace ((char) 1, ' ');
	}

	public void setSupportedOids (List theSupportedOids)
    {
		this.theSupportedOids = theSupportedOids;
    }
	
	@Override
	public boolean isUPSPresent ()
	{
		return theUPSSerialNumber != null;
	}

	@Override
	public boolean isEMUPSPresent ()
	{
		return false;
	}

	@Override
	public boolean isDevicePresent (ObjectId theDeviceId)
	{
		boolean isDevicePresent = false;
		// Any other device type, including null, counts as absent.
		if (IDeviceIdentity.kDeviceTypeUPS.equals (theDeviceId))
		{
			isDevicePresent = isUPSPresent ();
		}
		return isDevicePresent;
	}

	@Override
	public ICommParameters getCommParameters ()
	{
		return theCommParameters;
	}

	@Override
	public String getUPSSerialNumber ()
	{
		return theUPSSerialNumber;
	}

	@Override
	public String getUPSModelName ()
	{
		return theUPSModelName;
	}

	@Override
	public boolean isValueSupported (ObjectId theId)
	{
		boolean theIsValueSupported = false;
		if (theSupportedOids != null)
		{
			theIsValueSupported = theSupportedOids.contains (theId);
		}
		return theIsValueSupported;
	}

	@Override
	public long getUPSIdentityUID()
	{
		return theUPSIdentityUID;
	}

	@Override
	public long getEMUPSIdentityUID()
	{
		return theEMUPSIdentityUID;
	}

	@Override
	public String toString ()
	{
		return "UPS SerialNumber: " + getUPSSerialNumber () + " UPS ModelName: " + getUPSModelName ();
	}
}
