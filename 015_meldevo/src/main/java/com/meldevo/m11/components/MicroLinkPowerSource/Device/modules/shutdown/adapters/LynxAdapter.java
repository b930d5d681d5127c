/*
 * Drives the device through three countdown usages under its OutputSystem collection instead of a
 * command bitfield. The constructor resolves those usages once and loads countdown settings from
 * permanent storage. Each shutdown, turn-off and reboot reloads the settings, then writes the
 * turn-on, stay-off and turn-off countdowns in that order, with the turn-off countdown last.
 * Cancel writes only the turn-off countdown, turnOn does nothing, and extraBits and
 * coldBootAllowed are ignored throughout.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.adapters;

import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.debug.M11Debug;

public class LynxAdapter extends Adapter {

	private static final boolean kWritesDelaysWithCommand = true;
	/**
	 * Written when no off delay is requested, so the turn-off countdown is set to 1 rather than to
	 * the configured delay.
	 */
	private static final int kNoTurnOff = 1;
	private static final int kNoTurnOn = 0;
	private static final int kNoReturn = -1;
	/**
	 * Written to the turn-off countdown by cancelCommand and to the stay-off countdown by turnOff.
	 */
	private static final int kCancellationValue = -1;

	private String theTurnOffCountdownFQUN;
	private String theTurnOnCountdownFQUN;
	private String theStayOffCountdownFQUN;

	/**
	 * Defaults used until storage holds an Integer for TurnOff, TurnOn or StayOff; a later missing
	 * or non-Integer entry leaves the last loaded value in place.
	 */
	private int turnOffCountdownSetting = 30;
	private int turnOnCountdownSetting = 0;
	private int stayOffCountdownSetting = 8;
	/**
	 * One-shot stay-off value from the StayOffCountdown entry, consumed by reboot.
	 */
	private int stayOffCountdown = 0;

	public LynxAdapter(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage thePermanentStorage, ComponentID theComponentID) throws CommunicationException {
		super(theMicroLinkSlave, thePermanentStorage, theComponentID);
		// The FQUNs must be resolved before any command is written; a failure here makes
		// construction throw.
		enumerateUsages();
		updateCountdownsFromConfig();
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// OVERRIDES FROM ADAPTER
	//////////////////////////////////////////////////////////////////////////////////////////
	public void shutdown(boolean useOffDelay, boolean useOnDelay, int extraBits) throws MicroLinkWriteException, CommunicationException, TimeoutException {

		if (M11Debug.Development) {
			M11Debug.log("New Shutdown Command Issued!");
		}

		updateCountdownsFromConfig();

		int turnOffCountdown = kNoTurnOff;
		if (useOffDelay) {
			turnOffCountdown = turnOffCountdownSetting;
		}
		int turnOnCountdown = kNoTurnOn;
		if (useOnDelay) {
			turnOnCountdown = turnOnCountdownSetting;
		}
		// With the defaults, useOffDelay true and useOnDelay false, this writes 0, 8, then 30;
		// without the off delay the last write is 1.
		writeAndRetry(theTurnOnCountdownFQUN, turnOnCountdown);
		writeAndRetry(theStayOffCountdownFQUN, stayOffCountdownSetting);
		writeAndRetry(theTurnOffCountdownFQUN, turnOffCountdown);
	}


	public void turnOff(boolean useOffDelay, int extraBits) throws MicroLinkWriteException, CommunicationException, TimeoutException{
		if (M11Debug.Development) {
			M11Debug.log("New TurnOff Command Issued!");
		}

		updateCountdownsFromConfig();

		int turnOffCountdown = kNoTurnOff;
		if (useOffDelay) {
			turnOffCountdown = turnOffCountdownSetting;
		}
		writeAndRetry(theTurnOnCountdownFQUN, kNoTurnOn);
		// Unlike shutdown, turnOff writes -1 to the stay-off countdown instead of the configured
		// value.
		writeAndRetry(theStayOffCountdownFQUN, kCancellationValue);
		writeAndRetry(theTurnOffCountdownFQUN, turnOffCountdown);
	}


	public void turnOn(boolean useOnDelay, boolean coldBootAllowed, int extraBits) throws MicroLinkWriteException, CommunicationException, TimeoutException {}

	public void reboot(boolean useOffDelay, boolean useOnDelay, boolean coldBootAllowed, int extraBits)
		throws MicroLinkWriteException, CommunicationException, TimeoutException {

		if (M11Debug.Development) {
			M11Debug.log("Reboot Command Issued!");
		}

		updateCountdownsFromConfig();

		int turnOffCountdown = kNoTurnOff;
		if (useOffDelay) {
			turnOffCountdown = turnOffCountdownSetting;
		}
		int turnOnCountdown = kNoTurnOn;
		if (useOnDelay) {
			turnOnCountdown = turnOnCountdownSetting;
		}
		// The local copy shadows the field, so a one-shot override never changes the configured
		// setting.
		int stayOffCountdownSetting = this.stayOffCountdownSetting;
		// a stored stay-off countdown overrides the setting once, then is cleared
		if (stayOffCountdown > 0) {
			stayOffCountdownSetting = stayOffCountdown;
			// Only storage is cleared; the field keeps its value until the next
			// updateCountdownsFromConfig reads back the stored 0. For example, with
			// StayOffCountdown 20 and StayOff 8, this reboot writes 20 and the next one writes 8.
			writeData("StayOffCountdown", 0);
		}

		writeAndRetry(theTurnOnCountdownFQUN, turnOnCountdown);
		writeAndRetry(theStayOffCountdownFQUN, stayOffCountdownSetting);
		writeAndRetry(theTurnOffCountdownFQUN, turnOffCountdown);
	}


	public void cancelCommand(int extraBits) throws MicroLinkWriteException, CommunicationException, TimeoutException{
		writeAndRetry(theTurnOffCountdownFQUN, kCancellationValue);
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// ENUMERATING USAGES AND CACHING FQUN VALUES
	//////////////////////////////////////////////////////////////////////////////////////////
	private void enumerateUsages() throws CommunicationException {
		try {
			// Only the first returned FQUN is used, and the three countdown FQUNs are that value
			// with fixed suffixes appended. An empty array or any query error becomes a
			// CommunicationException.
			String[] OutputSystemArray = theMicroLinkSlave.getFQUN("//collection[@name='OutputSystem']/fqun");
			String OutputSystemString = OutputSystemArray[0];
			theTurnOffCountdownFQUN = OutputSystemString + "." +"2D";
			theStayOffCountdownFQUN = OutputSystemString + "." + "2E";
			theTurnOnCountdownFQUN = OutputSystemString + "." + "2F";
		} catch (Exception e) {
			throw new CommunicationException("There was an error while querying the device for FQUNs.", e);
		}
	}

	private void updateCountdownsFromConfig() {
		Object turnOnValue = this.readData("TurnOn");
		// Each entry replaces its field only when it reads back as an Integer; otherwise the field
		// keeps its current value.
		if (turnOnValue != null && turnOnValue instanceof Integer) {
			turnOnCountdownSetting = ((Integer)turnOnValue).intValue();
		}

		Object turnOffValue = this.readData("TurnOff");
		if (turnOffValue != null && turnOffValue instanceof Integer) {
			turnOffCountdownSetting = ((Integer)turnOffValue).intValue();
		}

		Object stayOffValue = this.readData("StayOff");
		if (stayOffValue != null && stayOffValue instanceof Integer) {
			stayOffCountdownSetting = ((Integer)stayOffValue).intValue();
	        }

        	Object stayOffCountdownValue = this.readData("StayOffCountdown");
        	if (stayOffCountdownValue != null && stayOffCountdownValue instanceof Integer) {
               		stayOffCountdown = ((Integer)stayOffCountdownValue).intValue();
        	}
	}

	public boolean writesDelaysWithCommand() {
		// Returns true: this adapter writes its delays as countdown values rather than as flag
		// bits.
		return kWritesDelaysWithCommand;
	}
}
