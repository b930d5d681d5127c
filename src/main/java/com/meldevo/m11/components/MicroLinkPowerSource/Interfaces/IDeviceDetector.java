package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.interfaces.IDetectCallback;

/**
 * Detector that drives device appearance through the IDetectCallback callbacks it inherits.
 * start() must be called once with a non-null power source before any callback is made. After
 * stop() no further callbacks reach the power source. The creator and translator setters supply
 * the objects that start() uses to build devices.
 */
public interface IDeviceDetector extends IDetectCallback
{
    /**
     * Start device detection. Implies initialization of detection components
     * (calls to create methodsof the provided factory
     * putSupportedDevices(...)), devices initial appearance (zero or more
     * times) and disappearance if done through
     * getPowerSource().deviceNotResponding()
     *
     * @param powerSource IPowerSource callback interface of the power source
     *
     * @pre devicePowerSource has been null; powerSource is not null
     * @post Initially supported devices creation has been performed;
     * devicePowerSource has been set; notifications from underlying detector
     * are about to start
     *
     * @param dataSource Power source data source
     */
    public void start(IIndependentPowerSource powerSource,
            IPowerSourceDataSource dataSource);


    /**
     * Stop device detection
     *
     * @pre Component is in ACTIVE state
     * @post All activity is suspended; all processing due to completion of
     * previous activity has been finished; no callbacks are made
     */
    public void stop();


    /**
     * Set data object creator
     *
     * @param dataObjectCreator Input data object creator
     */
    public void setDataObjectCreator(IDataObjectCreator dataObjectCreator);


    /**
     * Set the device translator
     *
     * @param deviceTranslator Input device translator
     */
    public void setDeviceTranslator(IDeviceTranslator deviceTranslator);

}
