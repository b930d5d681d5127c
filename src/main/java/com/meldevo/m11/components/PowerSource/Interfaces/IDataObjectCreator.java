package com.meldevo.m11.components.PowerSource.Interfaces;

/**
 * This interface has to be implemented by every device that creates DataObjects
 * 
 */
public interface IDataObjectCreator {
    /**
     * This method tries to create all supported and allowed DataObjects for the
     * connected ups.
     * 
     * @param inVendorName
     *            The name of the UPS Model (Vendor).
     * @param inModelName
     *            The name of the UPS Model.
     * 
     * @return True if the UPS model is supported and all necessary DataObjects
     *         where created successfully.
     */
    public boolean createUPSDataObjects(final String inVendorName,
            final String inModelName);

    /**
     * This method tries to create all supported and allowed DataObjects for the
     * Accessory.
     * 
     * @param inAccName
     *            The name of the Accessory.
     */
    public void createAccDataObjects(final String inAccName);

    /**
     * This method tries to create all supported and allowed DataObjects for the
     * simple signaling device.
     */
    public void createSimpleSignalingDataObjects();

    /**
     * Installs only persistent objects e.g. config, firmware and battery
     * related
     */
    public void installPersistentDataObjects();

    /**
     * Switches the Device Translator to be used by the device data objects 
     * 
     * @param inDeviceTranslatorReference
     *            the Device Translator to switch to
     */
    public void deviceTranslatorSwitch(IDeviceTranslator inDeviceTranslatorReference);
    
    /**
     * Queries all available data objects
     * 
     *  @return A string enumerating all currently available data objects
     */
    public String queryAvailableString();

}
