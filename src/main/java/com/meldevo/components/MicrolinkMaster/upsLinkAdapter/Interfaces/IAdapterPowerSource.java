/*
 * Declares what a power-source adapter must offer: starting communication with an IDeviceListener
 * and stopping it, being told when a device may be back or has stopped answering, reading and
 * writing named device values, and shutting down through terminate. Failed reads and writes are
 * reported through the checked exceptions declared on each method.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces;

import com.meldevo.components.MicrolinkMaster.IDeviceListener;
import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;

import java.util.ArrayList;

/**
 * This is the base interface into which derived classes will use for communications in and out 
 * of the UPSComponent.
 */
public interface IAdapterPowerSource
{
	public void startCommunicating( IDeviceListener listener_in );
	public void stopCommunicating();
	public void deviceDetected(); // tell that device may be back
	public void deviceNotResponding();
	public String getSeries();
	public IMicroLinkDataType queryDevice( String command_in )
		throws DeviceClosedException, DeviceLockException, InvalidValueException,
			   InvalidObjectIdException, CommunicationException, UnsupportedUsageException;	
	public void writeToDevice( String fileName_in, char writeData_in[] )
		throws DeviceLockException, DeviceClosedException, InvalidValueException,
			   InvalidObjectIdException, CommunicationException;
	/**
	 * Unlike queryDevice, this returns its range as an Integer array and declares no checked
	 * exceptions, so a device failure here cannot reach the caller as a checked exception.
	 */
	public Integer [] queryRange( String command_in );
	public ArrayList< String > getTranslatorsOverridingSeriesFile(); 
	public void terminate();
	public void updateSupportedCommands();
	
}
