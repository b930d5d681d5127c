package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions;

/*
 * There have been several situations where device is closed without IUPSCalerdandOrder 
 * has information about this.  This exception is to alert IUPSCalerdandOrder that 
 * communication to device is lost and it needs to disconnect.
 */
public class DeviceClosedException extends Exception
{
	public DeviceClosedException()
	{
		//need to define this constructor for serialization
	}
	public DeviceClosedException(String s)
		{
		super(s);
		}
}
