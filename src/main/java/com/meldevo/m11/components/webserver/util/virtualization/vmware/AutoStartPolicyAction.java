/*
 * Each auto-start policy choice paired with its string form, read through the Lombok-generated
 * getAction.
 */
package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import lombok.Getter;
import lombok.NonNull;

@Getter
public enum AutoStartPolicyAction {
	NONE("none"),
	POWER_ON("powerOn"),
	SYSTEM_DEFAULT("systemDefault"),
	POWER_OFF("powerOff"),
	SUSPEND("suspend");
	
	private String action;

	private AutoStartPolicyAction(@NonNull String value) {
		this.action = value;
	}
}
