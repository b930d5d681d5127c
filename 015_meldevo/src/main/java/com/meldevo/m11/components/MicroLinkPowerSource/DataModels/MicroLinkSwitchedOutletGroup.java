/*
 * Exposes one switched outlet group of a device reached through a MicroLink slave. Each getter and
 * setter maps onto a usage that is read with getData or written with setData under a usage ID. The
 * constructor derives the group's enum constant from its 1-based index, then loads min and max
 * limits from the device's usage descriptors into fields, which keep their defaults when a
 * descriptor is absent. Load-shed options are bits of the 3:21 bit-field usage: the descriptor
 * mask says which bits the device supports, the current value says which are on, and single-bit
 * changes go through a read-modify-write. Usage paths combine the collection FQUN found by
 * discoverFQUNs with the group's index.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import java.util.ArrayList;

import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.debug.M11Debug;

public class MicroLinkSwitchedOutletGroup extends AbstractOutletGroup implements ISwitchedOutletGroup,
		IMicroLinkOutletSupport {
	/**
	 * A static string template filled in with the collection FQUN and device
	 * index when formatting the path to a device property
	 */
	private static final String kSOGFQUNTemplate = "%s[%d].%s";

	/**
	 * A static string fixed prefix to prepend to the index and try to create an
	 * outlet group identifier
	 */
	private static final String kSOGPrefix = "SOG";

	/**
	 * These limits default to 0..65535 until updateMinMaxValues replaces them with the range from
	 * the matching descriptor; a descriptor that is missing, or not reached because of a
	 * communication error, leaves the defaults in place.
	 */
	private int theMinLoadShedTimeOnBattery = 0;
	private int theMaxLoadShedTimeOnBattery = 65535;
	private int theMinLoadShedRunTimeRemaining = 0;
	private int theMaxLoadShedRunTimeRemaining = 65535;
	/**
	 * The percent thresholds default to 0..100 on the same terms as the limits above.
	 */
	private int theMinLoadShedThreshold_Pct = 0;
	private int theMaxLoadShedThreshold_Pct = 100;
	private int theMinLoadRestartThreshold_Pct = 0;
	private int theMaxLoadRestartThreshold_Pct = 100;

	public MicroLinkSwitchedOutletGroup(IMicroLinkSlave microLinkSlave,
			IPermanentStorage cachedProperties, ComponentID componentId,
			int index) {
		super(microLinkSlave, cachedProperties, componentId, index);
		// Since the enums are numbered beginning with 1, increase index by one
		// for conversion to the correct enum
		try {
			// For theIndex 0, getOutletGroupIndex gives 1 and the constant looked up is SOG1; an
			// index with no matching constant makes valueOf throw, which is logged and leaves
			// theOutletGroup unset by this constructor.
			theOutletGroup = ISwitchedOutletGroup.OutletGroup.valueOf(MicroLinkSwitchedOutletGroup.kSOGPrefix
					+ this.getOutletGroupIndex());
		} catch (Exception e) {
			M11Debug.log(M11Debug.kSeverityCritical,
					"Could not initialise 'theOutletGroup' with: "
							+ MicroLinkSwitchedOutletGroup.kSOGPrefix
							+ this.getOutletGroupIndex());
		}
		// In this class the limits are loaded only here, except the turn-off range, which
		// setPCBEOutlet reloads through updateTurnOffDelay.
		updateMinMaxValues();
	}

	/**
	 * Gets the index or position of the outlet group within the device. This is
	 * the 1-indexed position of a SwitchedOutletGroup in the
	 * SwitchedOutletGroup collection.
	 * 
	 * @return the outlet group index
	 */
	@Override
	public synchronized int getOutletGroupIndex() {
		// theIndex is 0-based, so the group at theIndex 2 reports index 3, and that is the value
		// matched against the PCBEOutlets list and appended to labels.
		return theIndex + 1;
	}

	@Override
	public synchronized int getTurnOffCountdownSetting() {
		// Reads usage B8 from the device on each call; getTurnOffDelay returns the same usage
		// unconverted, and its limits come from updateTurnOffDelay.
		return this.getData("B8")
				.toInteger();
	}

	@Override
	public synchronized void setTurnOffCountdownSetting(int countdown) {
		this.setData("B8", countdown);
	}

	public synchronized int getStayOffCountdownSetting() {
		// Usage B7, also returned whole by getStayOffDelay; its limits are loaded from the B7
		// descriptor in updateMinMaxValues.
		return this.getData("B7")
				.toInteger();
	}

	@Override
	public synchronized void setStayOffCountdownSetting(int countdown) {
		this.setData("B7",
				countdown);
	}

	@Override
	public synchronized boolean isMainOutlet() {
		// Main Outlet is never true for switched outlet groups
		return false;
	}

	@Override
	public synchronized boolean ispcbeOutlet() {
		int outletGroupIndex = 0;
		ArrayList<Integer> pcbeOutletGroups = this
				.getConfigFileArrayList("PCBEOutlets");
		// Membership depends only on whether the 1-based group index is in the PCBEOutlets list
		// from the config file; for example, a list of 1 and 3 marks groups 1 and 3 as PCBE.
		if (pcbeOutletGroups.contains(this.getOutletGroupIndex()))
			return true;
		else
			return false;
	}

	@Override
	public synchronized void setPCBEOutlet(boolean pcbeOutlet) {
		this.setOutletInConfigFile(pcbeOutlet, "PCBEOutlets");
		// Membership decides the minimum turn-off countdown, so the turn-off limits are reloaded
		// after the config is written; reloading first would compute the minimum from the old
		// membership.
		updateTurnOffDelay();
	}

	@Override
	public synchronized int getTurnOnCountdownSetting() {
		return this.getData("B9")
				.toInteger();
	}

	@Override
	public synchronized void setTurnOnCountdownSetting(int countdown) {
		this.setData("B9", countdown);
	}

	@Override
	public synchronized void setStayOffCountdown(int countdown) {
		// Writes usage 2E, not the B7 stay-off setting; 2E's limits are loaded into
		// theMinStayOffCountdown and theMaxStayOffCountdown.
		this.setData("2E", countdown);
	}

	@Override
	public synchronized int getOutletStatus() {
		// The value read is also cached in theOutletStatus before it is returned.
		theOutletStatus = this
				.getData("B6")
				.toInteger();
		return theOutletStatus;
	}

	@Override
	public String getOutletLabel() {
		String label = super.getOutletLabel("SwitchedOutletGroupLabel");
		// The group number is appended to the shared label, so a label of Group becomes Group 2
		// for the second group.
		return label + " " + getOutletGroupIndex();
	}

	@Override
	public synchronized String getOutletName() {
		String name = this.getData("82")
				.toString();
		// trim removes leading and trailing whitespace from the device string; the allowed length
		// comes from theMaxNameLength, which is set from the name descriptor's size.
		return name.trim();
	}

	public synchronized void setOutletName(String name) {
		this.setData("82", name);
	}

	@Override
	public synchronized void setLoadShedConfigSetting_BF(int value) {
		// Writes the whole 3:21 bit field at once and replaces every bit, whereas the single-flag
		// setters below change one bit and keep the others.
		this.setData("3:21", value);
	}

	@Override
	public synchronized boolean isUseOffDelay_supported() {
		// Supported checks test the descriptor's mask, not the current value, so an option can be
		// supported yet switched off; isBitSet reads the value instead.
		return this.isBitInMask(
				"3:21", 1);
	}

	@Override
	public synchronized boolean isLoadShed_UseOffDelay_enabled() {
		return this.isBitSet("3:21", 1);
	}

	@Override
	public synchronized void setLoadShed_UseOffDelay_enabled(boolean enabled) {
		changeBitfieldUsageBit("3:21",
				1, enabled);
	}

	@Override
	public synchronized boolean isManRestartRequired_supported() {
		return this.isBitInMask(
				"3:21", 2);
	}

	@Override
	public synchronized boolean isLoadShed_ManRestartRequired_enabled() {
		return this.isBitSet("3:21", 2);
	}

	@Override
	public synchronized void setLoadShed_ManRestartRequired_enabled(
			boolean enabled) {
		changeBitfieldUsageBit("3:21",
				2, enabled);
	}

	@Override
	public synchronized boolean isTimeOnBattery_supported() {
		// Both conditions are evaluated: bit 8 must be in the mask and usage 3:1F, which holds the
		// time-on-battery setting, must return data.
		return this.isBitInMask(
				"3:21", 8)
				& this.getData("3:1F") != null;
	}

	@Override
	public synchronized boolean isTimeOnBattery_enabled() {
		return this.isBitSet("3:21", 8);
	}

	@Override
	public synchronized void setTimeOnBattery_enabled(boolean enabled) {
		changeBitfieldUsageBit("3:21",
				8, enabled);
	}

	@Override
	public synchronized void setLoadShedTimeOnBatterySetting(int value) {
		this.setData("3:1F", value);
	}

	@Override
	public synchronized int getLoadShedTimeOnBatterySetting() {
		return this.getData("3:1F").toInteger();
	}

	@Override
	public synchronized int getMinLoadShedTimeOnBattery() {
		return theMinLoadShedTimeOnBattery;
	}

	@Override
	public synchronized int getMaxLoadShedTimeOnBattery() {
		return theMaxLoadShedTimeOnBattery;
	}

	@Override
	public synchronized boolean isRunTimeRemaining_supported() {
		// The same pairing as time on battery, with bit 16 and usage 3:20.
		return this.isBitInMask(
				"3:21", 16)
				& this.getData("3:20") != null;
	}

	@Override
	public synchronized boolean isRunTimeRemaining_enabled() {
		return this.isBitSet("3:21",
				16);
	}

	@Override
	public synchronized void setRunTimeRemaining_enabled(boolean enabled) {
		changeBitfieldUsageBit("3:21",
				16, enabled);
	}

	@Override
	public synchronized void setLoadShedRunTimeRemainingSetting(int value) {
		this.setData("3:20", value);

	}

	@Override
	public synchronized int getLoadShedRunTimeRemainingSetting() {
		return this.getData("3:20")
				.toInteger();
	}

	@Override
	public synchronized int getMinLoadShedRunTimeRemaining() {
		return theMinLoadShedRunTimeRemaining;
	}

	@Override
	public synchronized int getMaxLoadShedRunTimeRemaining() {
		return theMaxLoadShedRunTimeRemaining;
	}

	@Override
	public synchronized boolean isLoadThreshold_supported() {
		// Bit 32 gates the load threshold; the shed and restart threshold checks below reuse this
		// bit and differ only in whether 3:10 or 3:11 returns data.
		return this.isBitInMask(
				"3:21", 32);
	}

	@Override
	public synchronized boolean isLoadThreshold_enabled() {
		return this.isBitSet("3:21",
				32);
	}

	@Override
	public synchronized void setLoadThreshold_enabled(boolean enabled) {
		changeBitfieldUsageBit("3:21",
				32, enabled);

	}

	@Override
	public synchronized boolean isLoadShedThreshold_Pct_supported() {
		return this.isBitInMask(
				"3:21", 32)
				& this.getData("3:10") != null;
	}

	@Override
	public synchronized void setLoadShedThreshold_Pct(int value) {
		this.setData("3:10", value);
	}

	@Override
	public synchronized int getLoadShedThreshold_Pct() {
		return this.getData("3:10")
				.toInteger();
	}

	@Override
	public synchronized int getMinLoadShedThreshold_Pct() {
		return theMinLoadShedThreshold_Pct;
	}

	@Override
	public synchronized int getMaxLoadShedThreshold_Pct() {
		return theMaxLoadShedThreshold_Pct;
	}

	@Override
	public synchronized boolean isLoadRestartThreshold_supported() {
		return this.isBitInMask(
				"3:21", 32)
				& this.getData("3:11") != null;
	}

	@Override
	public synchronized void setLoadRestartThreshold(int value) {
		this.setData("3:11",
				value);
	}

	@Override
	public synchronized int getLoadRestartThreshold() {
		return this.getData(
				"3:11")
				.toInteger();
	}

	@Override
	public synchronized int getMinLoadRestartThreshold_Pct() {
		return theMinLoadRestartThreshold_Pct;
	}

	@Override
	public synchronized int getMaxLoadRestartThreshold_Pct() {
		return theMaxLoadRestartThreshold_Pct;
	}

	@Override
	public synchronized IUsageData getTurnOnDelay() {
		// Returns the raw usage data instead of an int, from the same usage B9 that
		// getTurnOnCountdownSetting converts.
		return this.getData("B9");
	}

	@Override
	public synchronized IUsageData getTurnOffDelay() {
		return this.getData("B8");
	}

	@Override
	public synchronized IUsageData getStayOffDelay() {
		return this.getData("B7");
	}

	@Override
	protected void discoverFQUNs() {
		try {
			// There will only be one and it will be in the first position
			this.theCollectionFQUN = this.theMicroLinkSlave
					.getFQUN("//collection[@name='SwitchedOutletGroup'][" + (this.theIndex + 1) + "]/fqun")[0];
		} catch (Exception e) {
			// On failure theCollectionFQUN keeps whatever value it had, and getFullFQUN builds
			// every path from that value.
			M11Debug.log("There was an error while querying the device for FQUNs: "
					+ e);
		}
		return;
	}

	@Override
	protected String getFullFQUN(String usageId) {
		// For a collection FQUN C, theIndex 2 and usage B7, the result is C[2].B7; here theIndex
		// is used as it stands, 0-based.
		return String
				.format(MicroLinkSwitchedOutletGroup.kSOGFQUNTemplate,
						theCollectionFQUN, this.theIndex, usageId);
	}

	protected void updateMinMaxValues() {
		// A single try wraps every lookup, so a CommunicationException at one descriptor skips all
		// later ones, and their fields keep their earlier values.
		try {
			String fqun = "";

			// The turn-off range is loaded first by its own method because setPCBEOutlet must
			// reload it alone.
			updateTurnOffDelay();

			// Stay Off Countdown
			fqun = this
					.getFullFQUN("B7");
			// Binary-point descriptors give min and max, narrowed to int; the enumeration
			// descriptors further down give the start and end index of their enum range instead.
			IBinaryPointIntegerDescriptor staycount = (IBinaryPointIntegerDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (staycount != null) {
				this.theMinStayOffCountdownSetting = (int) staycount.getMin();
				this.theMaxStayOffCountdownSetting = (int) staycount.getMax();
			}

			// Turn On Countdown
			fqun = this
					.getFullFQUN("B9");
			IEnumerationDescriptor turnoncount = (IEnumerationDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (turnoncount != null) {
				this.theMinTurnOnCountdownSetting = turnoncount.getEnumRange()
						.getStartIndex();
				this.theMaxTurnOnCountdownSetting = turnoncount.getEnumRange()
						.getEndIndex();
			}

			// Minimum Return Runtime
			fqun = this
					.getFullFQUN("30");
			IBinaryPointIntegerDescriptor runtime = (IBinaryPointIntegerDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (runtime != null) {
				this.theMinMinimumReturnRuntimeSetting = (int) runtime.getMin();
				this.theMaxMinimumReturnRuntimeSetting = (int) runtime.getMax();
			}

			fqun = this
					.getFullFQUN("2D");
			IEnumerationDescriptor turnoffcount = (IEnumerationDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			// Only the upper bound is taken for usage 2D.
			if (turnoffcount != null) {
				this.theMaxTurnOffCountdown = turnoffcount.getEnumRange()
						.getEndIndex();
			}

			fqun = this
					.getFullFQUN("2E");
			IEnumerationDescriptor stayoffcount = (IEnumerationDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (stayoffcount != null) {
				this.theMinStayOffCountdown = stayoffcount.getEnumRange()
						.getStartIndex();
				this.theMaxStayOffCountdown = stayoffcount.getEnumRange()
						.getEndIndex();
			}

			fqun = this
					.getFullFQUN("AD");

			IEnumerationDescriptor turnoncountdw = (IEnumerationDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (turnoncountdw != null) {
				this.theMinTurnOnCountdown = turnoncountdw.getEnumRange()
						.getStartIndex();
				this.theMaxTurnOnCountdown = turnoncountdw.getEnumRange()
						.getEndIndex();
			}

			// Time On Battery
			fqun = this.getFullFQUN("3:1F");

			IBinaryPointIntegerDescriptor timeonbattery = (IBinaryPointIntegerDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (timeonbattery != null) {
				this.theMinLoadShedTimeOnBattery = (int) timeonbattery.getMin();
				this.theMaxLoadShedTimeOnBattery = (int) timeonbattery.getMax();
			}

			// Run Time Remaining
			fqun = this.getFullFQUN("3:20");
			IBinaryPointIntegerDescriptor runtimeremaining = (IBinaryPointIntegerDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (runtimeremaining != null) {
				this.theMinLoadShedRunTimeRemaining = (int) runtimeremaining
						.getMin();
				this.theMaxLoadShedRunTimeRemaining = (int) runtimeremaining
						.getMax();
			}

			// Load Shed Threshold
			fqun = this.getFullFQUN("3:10");
			IBinaryPointIntegerDescriptor loadshed = (IBinaryPointIntegerDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (loadshed != null) {
				this.theMinLoadShedThreshold_Pct = (int) loadshed.getMin();
				this.theMaxLoadShedThreshold_Pct = (int) loadshed.getMax();
			}

			// Load Restart Threshold
			fqun = this
					.getFullFQUN("3:11");
			IBinaryPointIntegerDescriptor loadshedconfig = (IBinaryPointIntegerDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (loadshedconfig != null) {
				this.theMinLoadRestartThreshold_Pct = (int) loadshedconfig
						.getMin();
				this.theMaxLoadRestartThreshold_Pct = (int) loadshedconfig
						.getMax();
			}

			// Outlet Name
			fqun = this
					.getFullFQUN("82");

			IStringDescriptor outletnames = (IStringDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (outletnames != null) {
				// The string descriptor's size becomes the maximum outlet name length.
				this.theMaxNameLength = outletnames.getSize();
			}
		} catch (CommunicationException ce) {
			M11Debug.log("Problem retrieving descriptor for min and max values: "
					+ ce);
		}
	}

	private void updateTurnOffDelay() {
		try {
			// Turn Off
			String fqun = this
					.getFullFQUN("B8");
			IEnumerationDescriptor powerOffCountdown = (IEnumerationDescriptor) theMicroLinkSlave
					.getUsageDescriptor(fqun);
			if (powerOffCountdown != null) {
				// The config file is read on each call, so the minimum follows current PCBE
				// membership.
				if (this.ispcbeOutlet())
					// PCBE Min turn off countdown should always be 30
					this.theMinTurnOffCountdownSetting = 30;
				else
					this.theMinTurnOffCountdownSetting = powerOffCountdown
							.getEnumRange().getStartIndex();

				// The maximum always comes from the descriptor, whether or not the group is PCBE.
				this.theMaxTurnOffCountdownSetting = powerOffCountdown
						.getEnumRange().getEndIndex();
			}
		} catch (CommunicationException ce) {
			M11Debug.log("Problem retrieving descriptor for min and max values: "
					+ ce);
		}
	}

	/**
	 * positionOfBit is a mask value, not a bit number; with a usage value of 37, a mask of 32
	 * gives 37 & 32 = 32, so true, and a mask of 8 gives 0, so false.
	 */
	private boolean isBitSet(String usagePageAndId, int positionOfBit) {
		boolean bitIsSet = false;

		// Check if the usage is supported
		IUsageData usageData = this.getData(usagePageAndId);
		// Usage data that is absent counts as a cleared bit, and the case is logged.
		if (usageData == null) {
			M11Debug.log(String
					.format("isBitSet(%s,%d) - Usage %s not supported, returning false",
							usagePageAndId, positionOfBit, usagePageAndId));
			return bitIsSet;
		}
		bitIsSet = (usageData.toInteger() & positionOfBit) == positionOfBit;
		return bitIsSet;
	}

	private boolean isBitInMask(String usagePageAndId, int positionOfBit) {
		boolean isInMask = false;
		IBitFieldDescriptor mask = null;
		String fullFQUN = this.getFullFQUN(usagePageAndId);
		try {
			IUsageDescriptor usageDescriptor = this.theMicroLinkSlave
					.getUsageDescriptor(fullFQUN);
			// A descriptor of any other type yields false, and the message is logged only in
			// Development builds.
			if (usageDescriptor instanceof IBitFieldDescriptor)
				isInMask = ((((IBitFieldDescriptor) usageDescriptor).getMask() & positionOfBit) == positionOfBit);
			else if (M11Debug.Development)
				M11Debug.log(String.format(
						"isBitInMask(%s,%d) - Usage not supported, returning false",
						usagePageAndId, positionOfBit));
		} catch (CommunicationException ce) {
			// A communication failure also yields false, so callers cannot tell an unsupported
			// usage from an unreachable device.
			M11Debug.log(String.format(
					"isBitInMask(%s,%d) - Usage not supported, returning false",
					usagePageAndId, positionOfBit));
		}

		return isInMask;
	}

	// In order to write a value, so that only the correct bits are zeroed or
	// set, the current value is read,
	// changed and then written back
	private void changeBitfieldUsageBit(String usagePageAndId,
			int positionOfBit, boolean requiredBitValue) {
		// With no current value there is nothing to merge into, so nothing is written.
		IUsageData usageData = this.getData(usagePageAndId);
		if (usageData == null) {
			if (M11Debug.Development)
				M11Debug.log(String
						.format("changeBitfieldUsageBit(%s) - Outlet: %s, getData(%s) returned null",
								usagePageAndId, this.theOutletGroup,
								usagePageAndId));
			return;
		}
		int oldValue = usageData.toInteger();
		// With an old value of 5, setting 8 gives 13 and clearing 1 gives 4; setting 1 leaves 5
		// unchanged, so no write follows.
		int newValue = (requiredBitValue) ? (oldValue | positionOfBit)
				: (oldValue & ~positionOfBit);
		if (oldValue != newValue) {
			if (M11Debug.Development)
				M11Debug.log(String
						.format("changeBitfieldUsageBit(%s, %d, %b) - Outlet: %s, writing %d (old value was %d)",
								usagePageAndId, positionOfBit,
								requiredBitValue, this.theOutletGroup,
								newValue, oldValue));
			// The device is written only when the merged value differs from the one read.
			this.setData(usagePageAndId, newValue);
		} else if (M11Debug.Development)
			M11Debug.log(String
					.format("changeBitfieldUsageBit(%s, %d, %b) - Outlet: %s, value(%d) has not changed",
							usagePageAndId, positionOfBit, requiredBitValue,
							this.theOutletGroup, oldValue));
	}

}
