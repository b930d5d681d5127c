/*
 * Defines two result values, OK and TIMEOUT, carrying no further data.
 */
package com.meldevo.m11.components.shutdowner.vmware;

public enum VMResult {
	OK,
	TIMEOUT;
}
