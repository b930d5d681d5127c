/*
 * Declares the per-group view of a switched outlet group: countdown settings and live countdowns
 * with min/max limits and allowed-value lists, load-shedding options with supported and enabled
 * accessors and, for some, a value with min/max bounds, plus naming, target and status data. Three
 * nested enums support it. OutletGroupCommand names commands with a display string and predicates
 * that classify them. OutletStatusBF_bit gives named masks for the int status word and decodes
 * such a word into a list. OutletGroup numbers groups from -1 for UNKNOWN and 0 for MOG upward,
 * with a reverse lookup that falls back to UNKNOWN.
 */
package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.Locale;

//
// Interface for getting information about an individual switched outlet group.
//
public interface ISwitchedOutletGroup {

	/**
	 * Each is a distinct power of two, so any mix can be OR-ed into one int and tested with &;
	 * e.g. kUseOffDelay | kTimeOnbattery = 9, and 9 & kRuntimeRemaining = 0.
	 */
	final static int kUseOffDelay = 1;
	final static int kManualRestartRequired = 2;
	final static int kTimeOnbattery = 8;
	final static int kRuntimeRemaining = 16;
	final static int kLoadThreshold = 32;

	/**
	 * These keys are plain strings, separate from the display strings of OutletStatusBF_bit, so
	 * "Rebooting" here does not match "ProcessReboot" there.
	 */
	final static String REBOOTING_KEY = "Rebooting";
	final static String SHUTTING_DOWN_KEY = "ShuttingDown";
	final static String SLEEPING_KEY = "Sleeping";
	final static String LOAD_SHEDDING_KEY = "LoadShedding";
	final static String TURNING_OFF_KEY = "TurningOff";
	final static String TURN_OFF_LOAD_SHEDDING_KEY = "TurnOffLoadShedding";
	final static String TURNING_ON_KEY = "TurningOn";

	public abstract int getOutletGroupIndex();

	public abstract OutletGroup getOutletGroup();

	public abstract int getTurnOffCountdownSetting();

	public abstract void setTurnOffCountdownSetting(int turnOffCountdownSeconds);

	public abstract int getStayOffCountdownSetting();

	public abstract void setStayOffCountdownSetting(int stayOffCountdownSeconds);

	public abstract int getTurnOnCountdownSetting();

	public abstract void setTurnOnCountdownSetting(int turnOnCountdownSeconds);

	public abstract int getMinimumReturnRuntimeSetting();

	public abstract void setMinimumReturnRuntimeSetting(int minimumReturnRuntimeMinutes);

	/**
	 * Unlike the *Setting accessors above, these have no Setting suffix, and each family has its
	 * own min/max getters further down, e.g. getMinTurnOffCountdown beside
	 * getMinTurnOffCountdownSetting.
	 */
	public abstract int getTurnOffCountdown();

	public abstract void setTurnOffCountdown(int turnOffCountdown);

	public abstract int getStayOffCountdown();

	public abstract int getTurnOnCountdown();

	public abstract void setTurnOnCountdown(int turnOnCountdown);

	public abstract void setStayOffCountdown(int stayOffCountdown);

	public abstract boolean isUseOffDelay_supported();

	public abstract boolean isLoadShed_UseOffDelay_enabled();

	public abstract void setLoadShed_UseOffDelay_enabled(boolean enableShutdownDelayForLoadShedding);

	public abstract boolean isManRestartRequired_supported();

	public abstract boolean isLoadShed_ManRestartRequired_enabled();

	public abstract void setLoadShed_ManRestartRequired_enabled(boolean enableManualRestartLoadShed);

	public abstract boolean isTimeOnBattery_supported();

	public abstract boolean isTimeOnBattery_enabled();

	public abstract void setTimeOnBattery_enabled(boolean enableLoadShedTimeOnBattery);

	public abstract void setLoadShedTimeOnBatterySetting(int loadShedTimeOnBatterySeconds);

	public abstract int getLoadShedTimeOnBatterySetting();

	public abstract int getMinLoadShedTimeOnBattery();

	public abstract int getMaxLoadShedTimeOnBattery();

	public abstract boolean isRunTimeRemaining_supported();

	public abstract boolean isRunTimeRemaining_enabled();

	public abstract void setRunTimeRemaining_enabled(boolean enableLoadShedRunTimeRemaining);

	public abstract void setLoadShedRunTimeRemainingSetting(int loadShedRunTimeRemainingMinutes);

	public abstract int getLoadShedRunTimeRemainingSetting();

	public abstract int getMinLoadShedRunTimeRemaining();

	public abstract int getMaxLoadShedRunTimeRemaining();

	public abstract boolean isLoadThreshold_supported();

	public abstract boolean isLoadThreshold_enabled();

	public abstract void setLoadThreshold_enabled(boolean enableLoadShedTriggerOnThresholdLoadPctExceeded);

	public abstract boolean isLoadShedThreshold_Pct_supported();

	public abstract void setLoadShedThreshold_Pct(int loadtriggerthresholdpct);

	public abstract int getLoadShedThreshold_Pct();

	public abstract int getMinLoadShedThreshold_Pct();

	public abstract int getMaxLoadShedThreshold_Pct();

	public abstract boolean isLoadShedding_supported();

	public abstract boolean isLoadRestartThreshold_supported();

	public abstract void setLoadRestartThreshold(int percent);

	public abstract int getLoadRestartThreshold();

	public abstract int getMinLoadRestartThreshold_Pct();

	public abstract int getMaxLoadRestartThreshold_Pct();

	public abstract void setLoadShedConfigSetting_BF(int settingsBF);

	public abstract boolean isMainOutlet();

	public abstract boolean isTargetOutlet();

	public abstract void setTargetOutlet(boolean isTarget);

	public abstract int getOutletStatus();

	public abstract ArrayList<OutletStatusBF_bit> getOutletStatusAsEnumArrayList();

	public abstract String[] getDescribedOutletStatus();

	/** The turn-off countdowns (seconds) the outlet group accepts, or null if not known. */
	public abstract java.util.List<Integer> getAllowedTurnOffCountdownSettings();

	public abstract void setAllowedTurnOffCountdownSettings(java.util.List<Integer> values);

	public abstract void setAllowedMinimumReturnSettings(java.util.List<Integer> values);

	public abstract void setAllowedTurnOnCountdownSettings(java.util.List<Integer> values);

	public abstract java.util.List<Integer> getAllowedTurnOnCountdownSettings();

	public abstract java.util.List<Integer> getAllowedMinimumReturnSettings();

	public abstract boolean isMinimumReturnRuntimeSupported();

	public abstract void setMinTurnOffCountdownSetting(int seconds);

	public abstract void setMaxTurnOffCountdownSetting(int seconds);

	public abstract String getOutletLabel();

	public abstract String getOutletName();

	public abstract void setOutletName(String newName);

	public abstract boolean isOutletNameSupported();

	public abstract boolean ispcbeOutlet();

	public abstract void setPCBEOutlet(boolean pcbe);

	public abstract boolean isManualTurnOn();

	public abstract void setManualTurnOn(boolean manualTurnOn);

	public abstract void setLocale(Locale locale);

	public abstract int getMinTurnOffCountdownSetting();

	public abstract int getMaxTurnOffCountdownSetting();

	public abstract int getMinStayOffCountdownSetting();

	public abstract int getMaxStayOffCountdownSetting();

	public abstract int getMinTurnOnCountdownSetting();

	public abstract int getMaxTurnOnCountdownSetting();

	public abstract int getMinMinimumReturnRuntimeSetting();

	public abstract int getMaxMinimumReturnRuntimeSetting();

	public abstract int getMinTurnOffCountdown();

	public abstract int getMaxTurnOffCountdown();

	public abstract int getMinStayOffCountdown();

	public abstract int getMaxStayOffCountdown();

	public abstract int getMinTurnOnCountdown();

	public abstract int getMaxTurnOnCountdown();

	public abstract int getMaxNameLength();

	public abstract void setMaxNameLength(int maxNameCharLength);

	
	public abstract void setOutletGroupShutdownIssuedByPCBE(boolean shutdownIssuedByPCBE);
	
	public abstract boolean isOutletGroupShutdownIssuedByPCBE();

	public abstract boolean isTurnOffCountdownSettingDiscrete();
	
    /**
     * Each constant carries a display string; toString returns that string while getName returns
     * the constant identifier, so OFF_DELAY.toString() is "xxoff_use_delay" but
     * OFF_DELAY.getName() is "OFF_DELAY".
     */
    public enum OutletGroupCommand {
        NO_ACTION("xxno action"),
        ON_DELAY("xxon_use_delay"),
        ON_IMMEDIATELY("xxon_no_delay"),
        OFF_DELAY("xxoff_use_delay"),
        OFF_IMMEDIATELY("xxoff_no_delay"),
        SHUTDOWN_DELAY("xxshutdown_use_delay"),
        SHUTDOWN_IMMEDIATELY("xxshutdown_no_delay"),
        REBOOT_DELAY("xxreboot_use_delay"),
        REBOOT_IMMEDIATELY("xxreboot_no_delay"),        
        CANCEL_COMMAND("xxcancel");

        /**
         * The name field's initializer runs before this body, so a null argument would leave
         * toString returning an empty string; every constant here passes a non-null one.
         */
        private OutletGroupCommand(String s)
        {
            if(s != null) {
                name = s;
            }
        }

        public String toString()
        {
            return name;
        }

        /**
         * Uses Enum.name() rather than the name field, so the result is what valueOf accepts and
         * does not change if a display string changes.
         */
        public String getName()
        {
            return name();
        }
        
	    /**
	     * Each predicate below compares with equals, which for enum constants is the same as
	     * identity.
	     */
	    public boolean isNoAction() {
		return this.equals(NO_ACTION);
	    }

	    public boolean isOnDelay() {
		return this.equals(ON_DELAY);
	    }
	    
	    public boolean isOnImmediately() {
		return this.equals(ON_IMMEDIATELY);
	    }

	    public boolean isOffDelay() {
		return this.equals(OFF_DELAY);
	    }    
	    
	    public boolean isOffImmediately() {
		return this.equals(OFF_IMMEDIATELY);
	    }

	    public boolean isShutdownDelay() {
		return this.equals(SHUTDOWN_DELAY);
	    }    
	    
	    public boolean isShutdownImmediately() {
		return this.equals(SHUTDOWN_IMMEDIATELY);
	    }
	    
	    public boolean isRebootDelay() {
		return this.equals(REBOOT_DELAY);
	    }
	    
	    public boolean isRebootImmediately() {
		return this.equals(REBOOT_IMMEDIATELY);
	    }
	    
	    public boolean isCancelCommand() {
		return this.equals(CANCEL_COMMAND);
	    }        

	    /**
	     * True for six constants, both variants of off, shutdown and reboot; NO_ACTION,
	     * CANCEL_COMMAND and both ON_* constants give false.
	     */
	    public boolean isOffShutdownRebootCommand() {
		return isOffDelay() || isOffImmediately() || isShutdownDelay() || isShutdownImmediately() || isRebootDelay() || isRebootImmediately();
	    }

	    /**
	     * True only for the four *_IMMEDIATELY constants; NO_ACTION and CANCEL_COMMAND give false.
	     */
	    public boolean isImmediate() {
		return isOnImmediately() || isOffImmediately() || isShutdownImmediately() || isRebootImmediately();
	    }
        
        private String name = "";
    }

	/**
	 * Each constant names one mask of the int status word; STATE_NOT_SET carries 0 and stands for
	 * a word with no bits set rather than for a bit of its own.
	 */
	public enum OutletStatusBF_bit {
		STATE_NOT_SET("StateNotSet", 0x0), 		// Bit #0
		STATE_ON("StateOn", 0x1), 				// Bit #1
		STATE_OFF("StateOff", 0x2),				// Bit #2

		PROCESS_REBOOT("ProcessReboot", 0x4),	// Bit #3
		PROCESS_SHUTDOWN("ProcessShutdown", 0x8),// Bit #4
		PROCESS_SLEEP("ProcessSleep", 0x10),	// Bit #5

		PENDING_LOADSHED("PendingLoadShed", 0x80), 		// 0000 0000-0000 0000-0000 0000-1000 0000 // Bit #8
		PENDING_ON_DELAY("PendingOnDelay", 0x100),		// 0000 0000-0000 0000-0000 0001-0000 0000
		PENDING_OFF_DELAY("PendingOffDelay", 0x200),	// 0000 0000-0000 0000-0000 0010-0000 0000
		PENDING_ON_AC_PRESENCE("PendingOnACPresence", 0x400), 	// 0000 0000-0000 0000-0000 0100-0000 0000 // Bit #11
		PENDING_ON_MIN_RUNTIME("PendingOnMinRuntime", 0x800), 	// 0000 0000-0000 0000-0000 1000-0000 0000 // Bit #12

		MEMBER_GROUP_PROCESS1("MemberGroupProcess1", 0x1000); 	// 0000 0000-0000 0000-0001 0000-0000 0000 // Bit #13

		public int getuLBitFieldValue() {
			return uL_BF_value;
		}

		/**
		 * Same pattern as OutletGroupCommand: with a null s both fields would keep their
		 * initializers, "" and 0.
		 */
		private OutletStatusBF_bit(String s, int i) {
			if (s != null) {
				name = s;
				uL_BF_value = i;
			}
		}

		public String toString() {
			return name;
		}

		/**
		 * Returns the display string, the same as toString, unlike OutletGroupCommand.getName,
		 * which returns the identifier.
		 */
		public String getName() {
			return name;
		}

		/**
		 * True when every bit of the mask is set in the status; the int mask widens to long, so
		 * status bits above 31 never matter. For STATE_NOT_SET, mask 0, the test is true for any
		 * status, e.g. 0x2 & 0 == 0.
		 */
		public static boolean isStatusbitSet(long uLOutletStatusBF, OutletStatusBF_bit outletStatusBF_bit) {
			return (uLOutletStatusBF & (outletStatusBF_bit.getuLBitFieldValue())) == (outletStatusBF_bit
					.getuLBitFieldValue());
		}

		// This method takes the outlet status bit field value from a switched
		// outlet group and
		// maps it to an ArrayList<EnumConst>
		public static ArrayList<OutletStatusBF_bit> getEnumConstArray(int uLOutletStatusBF) {
			ArrayList<OutletStatusBF_bit> listOfSetBits = new ArrayList<OutletStatusBF_bit>();
			// A negative int has bit 31 set; such a word yields an empty list even if lower bits
			// are also set, e.g. 0x80000001.
			if (uLOutletStatusBF < 0) {
				return listOfSetBits;
			}

			// Zero is the only input that yields STATE_NOT_SET, because the loop below skips that
			// constant; its mask 0 would otherwise match every word.
			if (uLOutletStatusBF == 0) {
				listOfSetBits.add(STATE_NOT_SET);
				return listOfSetBits;
			}

			// Walks constants in declaration order, which is ascending mask, so the list comes out
			// in that order; bits with no constant, such as 0x20, are dropped. E.g. 0x301 gives
			// [STATE_ON, PENDING_ON_DELAY, PENDING_OFF_DELAY].
			for (OutletStatusBF_bit outletStatusBit : OutletStatusBF_bit.values()) {
				if (outletStatusBit != STATE_NOT_SET) {
					if ((outletStatusBit.getuLBitFieldValue() & uLOutletStatusBF) == (outletStatusBit
							.getuLBitFieldValue())) {
						listOfSetBits.add(outletStatusBit);
					}
				}
			}

			return listOfSetBits;
		}

		private int uL_BF_value = 0;
		private String name = "";
	}

	public enum OutletGroup {

		// The enum value can be retrieved using the ordinal() method.
		// getValue() returns ordinal() - 1, so UNKNOWN maps to -1 and MOG to 0
        UNKNOWN,
		/**
		 * Declaration order is the numbering, so inserting or reordering constants shifts every
		 * getValue result and what getEnumConst maps back.
		 */
		MOG,
		SOG1,
		SOG2,
		SOG3,
		SOG4,
		SOG5,
		SOG6,
		SOG7,
		SOG8,
		SOG9;

	    public int getValue()
	    {
		return ordinal() - 1;
	    }
	    
	    /**
	     * Linear search over values(); a number with no match, e.g. 10 or -5, gives UNKNOWN, and
	     * -1 reaches UNKNOWN by its own match. E.g. 3 gives SOG3, whose ordinal is 4.
	     */
	    public static OutletGroup getEnumConst(int value)
        {
            for(OutletGroup outletGroup : values())
                if(outletGroup.getValue() == value)
                    return outletGroup;
            return ISwitchedOutletGroup.OutletGroup.UNKNOWN;
        }
	}

}
