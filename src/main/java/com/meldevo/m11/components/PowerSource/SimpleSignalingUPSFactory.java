package com.meldevo.m11.components.PowerSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton Factory instance for ISimpleSignalingUPS. Provides an override allowing tests to replace
 * which implementation is used.
 */
public enum SimpleSignalingUPSFactory {

	INSTANCE;

	private final Logger theLogger = LogManager.getLogger(SimpleSignalingUPSFactory.class);
	
	ISimpleSignalingUPS theSimpleSignalingUPS;
	
	/**
	 * Returns the implementation set with setSimpleSignalingUPS(ISimpleSignalingUPS aSimpleSignalingUPS),
	 * or a new default SimpleSignalingDeviceTranslator if none was set.
	 */
	public ISimpleSignalingUPS getSimpleSignalingUPS() {
		theLogger.traceEntry();
		// With no override set, each call builds a fresh translator, so callers do not share open
		// state or the lock.
		if (theSimpleSignalingUPS == null) {
			return theLogger.traceExit(new SimpleSignalingDeviceTranslator());
		} else {
			return theLogger.traceExit(theSimpleSignalingUPS);
		}
	}
	
	/**
	 * Set the SimpleSignalingUPS to a concrete SimpleSignalingUPS implementation. Putting null
	 * into this function sets it back to the default implementation.
	 */
	public void setSimpleSignalingUPS(ISimpleSignalingUPS theSimpleSignalingUPS) {
		theLogger.traceEntry("Parameters: {}", theSimpleSignalingUPS);
		theLogger.debug("Overwriting Simple Signaling UPS with a new implementation.");
		// Passing null restores the default, because getSimpleSignalingUPS treats null as unset.
		this.theSimpleSignalingUPS = theSimpleSignalingUPS;
		theLogger.traceExit();
	}
}
