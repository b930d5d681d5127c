/*
 * Detects which device is on the MicroLink link by turning the first update it handles into a
 * device identity. detectDevice() waits on theDetectResult, which is completed by processUpdate()
 * on the first update or by term() if processing stops first. detectDevice() does not start
 * processing itself; startProcessing() is what brings updates in. The first handled update clears
 * theActiveFlag, so the inherited run loop exits and calls stopProcessing(), which then calls
 * term().
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink;

import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.components.MicroLinkPowerSource.TimedSetResult;
import com.meldevo.m11.debug.M11Debug;

public class MicroLinkSlaveDetectClient extends MicroLinkSlaveClient
{
	/**
	 * Allotment in milliseconds passed to theDetectResult.wasSuccessful(), that is 60 seconds.
	 */
	private static final long kTimeAllottedToDetectDevice = 60000;
	/**
	 * Runner that approves every execution counter, so microlinkUpdate() queues updates whenever
	 * theActiveFlag is set; the constructor pairs it with counter 0.
	 */
	private static final IMicroLinkSlaveClientRunner kDetectRunner = new IMicroLinkSlaveClientRunner()
	{
		public boolean shouldIRun(long theExecutionCounter){return true;}
	};

	protected MicroLinkDeviceIdentity theDeviceIdentity;
	protected TimedSetResult theDetectResult = new TimedSetResult();

	public MicroLinkSlaveDetectClient(Object theCommStateTaskMutex, IPermanentStorage theStorage, ComponentID theComponentID, ICommParameters theParameters, IProtocolResourceLoader theResourceLoader)
	{
		super(0, theCommStateTaskMutex, kDetectRunner, theStorage, theComponentID, theParameters, theResourceLoader);
	}

	/**
	 * Returns theDeviceIdentity once the wait on theDetectResult returns, and an exception from
	 * that wait is only logged. The result is null when the first update reported a comm state
	 * other than 3, or when no update was handled.
	 */
	public IDeviceIdentity detectDevice()
   {
		if (M11Debug.Development) M11Debug.log("Attempting to detect device for " + kTimeAllottedToDetectDevice + " ms");

      try
      {
      	theDetectResult.wasSuccessful(kTimeAllottedToDetectDevice);
      }
      catch (Exception e)
      {
      	if (M11Debug.Development) M11Debug.log(e.toString());
      }

      if (M11Debug.Development) M11Debug.log("Finished device detection, theDeviceIdentity = " + theDeviceIdentity);

      return theDeviceIdentity;
   }


   /**
    * Only the first update handled while theDetectResult is not done decides the outcome; every
    * call, including later ones, clears theActiveFlag.
    */
   protected void processUpdate(IMicrolinkUpdate up)
   {
   	//If we are active and the detect result is not yet set.
   	if (theActiveFlag && !theDetectResult.isDone())
		{
			//Comm state 3: communication established
			if (up.getCommState() == 3)
			{
				String aSerialNumber = up.getSerialNumber();
				String aModelName   = up.getModelName();
	
				if (M11Debug.Development) M11Debug.log(
					String.format("Device detected, SN: %s, Model: %s", aSerialNumber, aModelName));
	
				theDeviceIdentity = new MicroLinkDeviceIdentity(theCommParameters, aSerialNumber, aModelName);
			}
			else
			{
				if (M11Debug.Development) M11Debug.log(String.format("Device detection failed, retrying"));
					theDeviceIdentity = null;
			}
	
			//Now we always set the detect result, either success or failure.
			theDetectResult.setSuccessful(true);
		}
   	
   	//Ignore all further updates; this also ends the update thread.
   	theActiveFlag = false;
   }

   protected void init()
   {
   }

   protected void term()
   {
   	// Marks theDetectResult as unsuccessful when processing stops before any update was handled,
   	// so the result is done rather than left open and theDeviceIdentity stays null.
   	if (!theDetectResult.isDone())
   	{
   		theDetectResult.setSuccessful(false);
   	}
   }

   protected String getThreadName()
   {
		return "MicroLinkSlaveDetectClient";
   }

}
