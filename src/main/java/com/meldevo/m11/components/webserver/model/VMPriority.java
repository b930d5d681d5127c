/*
 * Priority levels that VMPrioritizationDurations.getDuration maps to durations; NONE selects the
 * unprioritized duration.
 */
package com.meldevo.m11.components.webserver.model;

public enum VMPriority {
	HIGH,
	MEDIUM,
	LOW,
	GROUP_1,
	GROUP_2,
	NONE
}
