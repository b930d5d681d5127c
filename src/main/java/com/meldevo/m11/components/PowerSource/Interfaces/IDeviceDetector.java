/*
 * A start/stop runner that also builds signal-type data objects through a given device translator.
 */
package com.meldevo.m11.components.PowerSource.Interfaces;

/**
 * Device detector interface.
 */
public interface IDeviceDetector extends IBaseRunner {

    public void createSignalTypeDataObjects(IDeviceTranslator inDeviceTranslatorRef);

}
