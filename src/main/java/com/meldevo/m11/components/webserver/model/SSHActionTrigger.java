package com.meldevo.m11.components.webserver.model;

/**
 * Enum used by {@link SSHSettings} to determine when to send SSH commands.
 * 
 *
 */
public enum SSHActionTrigger {
	ON_STARTUP("startup"),
	BEFORE_HOST_SHUTDOWN("before_host_shutdown"),
	BEFORE_VM_SHUTDOWN("before_vm_shutdown"),
	AFTER_HOST_SHUTDOWN("after_host_shutdown");
	
	private String iniSetting;
	
	/**
	 * Constructor
	 * @param iniSetting The related INI setting value.
	 */
	private SSHActionTrigger(String iniSetting) {
		this.iniSetting = iniSetting;
	}
	
	public String getIniSetting() {
		return iniSetting;
	}
	
	public static SSHActionTrigger fromIniSetting(String iniSetting) throws IllegalArgumentException {
		for (SSHActionTrigger trigger : SSHActionTrigger.values()) {
			// Matching ignores case, so "STARTUP" maps to ON_STARTUP. A null input never matches
			// and ends in the exception below.
			if (trigger.iniSetting.equalsIgnoreCase(iniSetting)) {
				return trigger;
			}
		}
			
		// Unknown text fails loudly rather than falling back to a default trigger.
		throw new IllegalArgumentException("Failed to convert input string to SSHActionTrigger.");
	}
}
