package com.meldevo.m11.components.PowerSource.Interfaces;

/**
 * Creates data objects for a power source component; only UPS creation reports success, the other
 * creators return nothing.
 */
public interface IDataObjectCreator {
	// create UPS Data objects
	boolean createUPSDataObjects(String componetName, String deviceType);

	// create Acc Data objects
	void createAccDataObjects(String componentName);

	// create simple signaling data objects
	void createSimpleSignalingDataObjects();

	// install persistent data objects
	void installPersistentDataObjects();

}
