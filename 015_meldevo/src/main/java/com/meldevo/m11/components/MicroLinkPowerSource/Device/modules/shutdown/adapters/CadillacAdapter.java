/*
 * Sends outlet commands to a device that takes them as one bitfield value written to its
 * OutletCommand_BF usage. Each public command passes a single command bit and its option flags to
 * setOutletCommand_BF. That method resolves the usage and its descriptor on the device, checks the
 * command bit and ORs in the delay and cold-boot bits the command permits. It then adds the
 * caller's extra bits and a port bit from the stored ProtocolId, and writes the result with one
 * retry. A static flag shared by every instance can make the next non-OutputOn command be dropped
 * once.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters;

import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.debug.M11Debug;

public class CadillacAdapter extends Adapter {

	/**
	 * Command bits: exactly one of the first five is passed per call, and the option bits 0x0020
	 * to 0x0080 and the port bits 0x1000 or 0x4000 are added on top.
	 */
	private static final int kOutletCommandCancel = 0x0001;
	private static final int kOutletCommandOutputOn = 0x0002;
	private static final int kOutletCommandOutputOff = 0x0004;
	private static final int kOutletCommandOutputShutdown = 0x0008;
	private static final int kOutletCommandOutputReboot = 0x0010;
	private static final int kOutletCommandColdBootAllowed = 0x0020;
	private static final int kOutletCommandUseOnDelay = 0x0040;
	private static final int kOutletCommandUseOffDelay = 0x0080;
	private static final int kOutletCommandSourceUSBPort = 0x1000;
	private static final int kOutletCommandSourceRJ45Port = 0x4000;
	private static final boolean kWritesDelaysWithCommand = false;
	/**
	 * Static, so one setter call affects all instances; the first command it suppresses clears it.
	 */
	private static boolean ignoreShutdownCommand = false;

	public CadillacAdapter(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage thePermanentStorage, ComponentID theComponentID) {
		super(theMicroLinkSlave, thePermanentStorage, theComponentID);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDES FROM ADAPTER
	//////////////////////////////////////////////////////////////////////////////////////////
	public void cancelCommand(int extraBits) throws MicroLinkWriteException, CommunicationException, TimeoutException{
		if (M11Debug.Development) {
			M11Debug.log("New Cancel command issued!");
		}

		// Cancel passes all option flags false, so only extraBits and the port bit are added to
		// 0x0001.
		setOutletCommand_BF(kOutletCommandCancel, false, false, false, extraBits);
	}


	public void reboot(boolean useOffDelay, boolean useOnDelay, boolean coldBootAllowed, int extraBits)
			throws MicroLinkWriteException, CommunicationException, TimeoutException {
		if (M11Debug.Development) {
			M11Debug.log("New Reboot command issued!");
		}

		setOutletCommand_BF(kOutletCommandOutputReboot, useOffDelay, useOnDelay, coldBootAllowed, extraBits);
	}

	public void shutdown(boolean useOffDelay, boolean useOnDelay, int extraBits) throws MicroLinkWriteException, CommunicationException, TimeoutException{
		if (M11Debug.Development) {
			M11Debug.log("New Shutdown command issued!");
		}

		setOutletCommand_BF(kOutletCommandOutputShutdown, useOffDelay, useOnDelay, false, extraBits);
	}


	public void turnOff(boolean useOffDelay, int extraBits) throws MicroLinkWriteException, CommunicationException, TimeoutException{
		if (M11Debug.Development) {
			M11Debug.log("New Turn off command issued!");
		}

		setOutletCommand_BF(kOutletCommandOutputOff, useOffDelay, false, false, extraBits);
	}

	public void turnOn(boolean useOnDelay, boolean coldBootAllowed, int extraBits) throws MicroLinkWriteException, CommunicationException, TimeoutException{
		if (M11Debug.Development) {
			M11Debug.log("New Turn On command issued!");
		}

		setOutletCommand_BF(kOutletCommandOutputOn, false, useOnDelay, coldBootAllowed, extraBits);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// GENERAL PUPOSE OUTLET COMMAND METHOD
	//////////////////////////////////////////////////////////////////////////////////////////
	private void setOutletCommand_BF (int command, boolean useOffDelay, boolean useOnDelay, boolean coldBootAllowed, int extraBits) throws CommunicationException, MicroLinkWriteException, TimeoutException {

		// At this point command holds only its single command bit, so the flag drops Cancel, Off,
		// Shutdown and Reboot alike, and lets OutputOn through with the flag still set. It resets
		// itself, so just one command is skipped.
		if(ignoreShutdownCommand && !hasBit(command,kOutletCommandOutputOn)) {
			if (M11Debug.Development) {
				M11Debug.log("Told to ignore this shutdown command...");
			}

			ignoreShutdownCommand = false;
			return;
		}

		String OutletCommandFQUNString = new String();
		String OutletCommandFQUN[];

		try {
                        // The FQUN is looked up on every command, not cached; any failure,
                        // including an empty result array, becomes a CommunicationException.
                        OutletCommandFQUN = theMicroLinkSlave.getFQUN("//collection[@name='UPSSystem']/usage[@name='OutletCommand_BF']/fqun");
                        OutletCommandFQUNString = OutletCommandFQUN[0];
                } catch (Exception e) {
                        throw new CommunicationException("There was an error querying the device for FQUNs: " , e);
                }

		MicroLinkBitFieldDescriptor theOutletCommandDescriptor;
                int unusedBitsMask = 0;
                try {
                        // A descriptor that is not a MicroLinkBitFieldDescriptor fails the cast
                        // and is reported the same way.
                        theOutletCommandDescriptor = (MicroLinkBitFieldDescriptor)theMicroLinkSlave.getUsageDescriptor(OutletCommandFQUNString);
                        unusedBitsMask = (int)theOutletCommandDescriptor.getMask();
                } catch (Exception e) {
                        throw new CommunicationException("Could not retrieve the OutletCommand_BF descriptor: ", e);
                }

		// check if the shutdown command bits will be sent
		if (command != kOutletCommandOutputOff && command != kOutletCommandOutputShutdown && command != kOutletCommandOutputReboot && command != kOutletCommandOutputOn && command != kOutletCommandCancel) {
			throw new CommunicationException("A command bit has not been set!");
		}

		// check if the Off-delay bit will be sent
		if (useOffDelay) {
			// Off delay is refused only for OutputOn; the refusal is logged even outside
			// development builds and the command is still sent without the bit.
			if (hasBit(command, kOutletCommandOutputOn)) {
				M11Debug.log("Rejected UseOffDelay as command is OutputOn");
			} else {
				command |= kOutletCommandUseOffDelay;
			}
		}
		// check if the On-delay bit will be sent
		if (useOnDelay) {
			// On delay is refused only for OutputOff, again logging and continuing without the
			// bit.
			if (hasBit(command, kOutletCommandOutputOff)) {
				M11Debug.log("Rejected UseOnDelay as command is OutputOff");
			} else {
				command |= kOutletCommandUseOnDelay;
			}
		}
		// check if the ColdBoot-allowed bit will be sent
		if (coldBootAllowed) {
			// Cold boot is refused for OutputOff and OutputShutdown; Reboot, On and Cancel may
			// carry it.
			if (hasBit(command, kOutletCommandOutputOff) || hasBit(command, kOutletCommandOutputShutdown)) {
				M11Debug.log("Rejected ColdBootAllowed as command is OutputOff or OutputShutdown");
			} else {
				command |= kOutletCommandColdBootAllowed;
			}
		}

		// create the final OutletCommand value

		int outletCommand = command + extraBits + getSourceBit();

		// The value was built by addition. For example, shutdown with off delay, ProtocolId 4 and
		// extraBits 0 gives 0x0008 + 0x0080 + 0x1000 = 0x1088 (4232), which is then written
		// through writeAndRetry.
		if (M11Debug.Development) {
			M11Debug.log("Writing to outlet command: " + outletCommand);
		}


		// send the OutletCommand to the device

		writeAndRetry(OutletCommandFQUNString, outletCommand);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// HELPER METHODS
	//////////////////////////////////////////////////////////////////////////////////////////
	private int getSourceBit() {
		int sourceBit = 0;
		try {
			// A missing entry (null) or a non-Integer value throws inside the try, so the method
			// falls back to 0 and the command goes out with no port bit.
			int intValue = ((Integer)readData("ProtocolId")).intValue();

			// protocol id 1 is the RJ45 port, 4 is the USB port
			if (intValue == 1) {
				sourceBit = kOutletCommandSourceRJ45Port;
			} else if (intValue == 4) {
				sourceBit = kOutletCommandSourceUSBPort;
			}
		} catch (Exception e) {
			if (M11Debug.Development) {
				M11Debug.log("Error while trying to determine the source bit: " + e.getMessage());
			}
		}
		return sourceBit;
	}

	/**
	 * True only when every bit of the mask is set in value; with the single-bit masks used here it
	 * is a plain bit test.
	 */
	private boolean hasBit(int value, int bit) {
		return (value & bit) == bit;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// OTHER STUFF
	//////////////////////////////////////////////////////////////////////////////////////////
	public boolean writesDelaysWithCommand() {
		// Returns false: this adapter requests delays only through the UseOnDelay and UseOffDelay
		// flag bits and writes no countdown values.
		return kWritesDelaysWithCommand;
	}

	/**
	 * Arms or disarms the class-wide skip of the next non-OutputOn command.
	 */
	public static void ignoreShutdownCommand(boolean ignoreShutdownCommand) {
		CadillacAdapter.ignoreShutdownCommand = ignoreShutdownCommand;
	}
}
