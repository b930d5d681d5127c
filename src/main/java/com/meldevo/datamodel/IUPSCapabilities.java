package com.meldevo.datamodel;

/**
 * The interface that has the UPS capabilities configuration
 * which will enable/disable the respective UI element
 *
 */
public interface IUPSCapabilities {

    /**
     * The constant used to identify the ups capabilities system in the data model
     */
    public String UPS_CAPABILITIES_KEY = "upsCapabilities";

    /**
     * Reports whether the UPS supports green mode; the UI uses this to enable or disable the
     * related element.
     */
    public boolean isGreenModeSupported();

    /**
     * Reports whether the UPS supports site wiring fault detection; the UI uses this to enable or
     * disable the related element.
     */
    public boolean isSiteWiringFaultSupported();

    /**
     * @return true when UPS supports External Battery Packs
     */
    public boolean isExternalBatteryPacksSupported();

    /**
     * @return true when the bypass voltage settings are supported
     */
    public boolean isBypassVoltageSettingsSupported();

    /**
     * @return true when the UPS supports the failure bypass
     **/
    public boolean isFailureBypassSupported();

    /**
     * Check if UPS supports AVRTrim
     */
    public boolean isAVRTrimSupported();

    /**
     * Check if UPS supports AVRBoost
     */
    public boolean isAVRBoostSupported();

    /**
     * @return true when the device supports a permanent read-only menu
     */
    public boolean isMenuReadOnlyPermanentSupported();

    /**
     * @return true when the device supports UPS energy usage
     */
    public boolean isUpsEnergyUsageSupported();

    /**
     * Is signalling smart?
     *
     * @return True if smart false if simple
     */
    public boolean isSmartSignaling();

    /**
     * Is signalling simple ?
     *
     * @return True when Simple signaling
     */
    public boolean isSimpleSignalling();

    /**
     * 
     * @return true when device supports share ups
     */
    public boolean isShareUPSPresent();

    /**
     * @return true when the current device is a Lynx DSP device
     */
    public boolean isLynxDSP();

    /**
     * @return true when UPS value for Output Voltage is RO, otherwise false
     */
    public boolean isOutputVoltageSettingReadonly();

    /**
     * @return true when device supports battery event counter (BatEventCount)
     */
    public boolean isBatteryEventCounterSupported();

    /**
     * @return true when device supports battery total time (BatTotalTime)
     */
    public boolean isBatteryTotalTimeSupported();

    /**
     * @return true when device supports battery predicted lifetime status (BatPredLifetimeStatus)
     */
    public boolean isPredictedLifetimeStatusSupported();

    /**
     * @return true when device supports Alarm notification and alarm reminder interval
     */
    public boolean isAlarmNotificationSupported();

    /**
     * @return true when device supports cold boot
     */
    public boolean isColdBootSupported();

    /**
     * @return true when device supports sensitivity
     */
    public boolean isSensitivitySupported();

    /**
     * @return true when the device supports reading the battery extended runtime
     */
    public boolean isBatteryExtendedRuntimeSupported();

    /**
     * @return true when current device is a UPSLink UPS
     */
    public boolean isUPSLinkUPS();

    /**
     * @return true when current device is a Microlink UPS
     */
    public boolean isMicrolinkUPS();

    /**
     * @return true when current device is a Back-UPS
     */
    public boolean isBackUPS();

    /**
     * Medium offer (serial only)
     * @return true when current device is microlinkUPS, backUPS or upsLinkUPS
     */
     public boolean isMediumOffer();    

    /**
     * Method to set value isMediumOffer
     * @param newValue true when current device is microlinkUPS, backUPS or upsLinkUPS
     */
    public void setMediumOffer(boolean newValue);

    /**
     * UPSLink UPS Serial only devices
     * 
     * @return true when current device is a serial only UPS Link
     */
    public boolean isUPSLinkUPSSerialOnly();

    /**
     * 
     * @return true when UPS is cougar
     */
    public boolean isCougar();

    /**
     * @param aNewSetting sets the value for isCougarProperty
     */
    public void setCougar(boolean aNewSetting);
    
        
    /**
     * Checks support for the given usage string; see isUsageSupportedFQUN for the fully qualified
     * group form.
     */
    public boolean isUsageSupported(String suf);
    
    /**
	* @return true when the device supports battery FW Version
	*/
    public boolean isBatteryFWVersionSupported();

    /**
    * Determines if the device supports RTC
    *
    * @return true if device supports RTC
    *
    */
    public boolean isRTCSupported();
	
    /**
    *  Determines if the device supports getting the Date from Battery and top level.
    *
    * @return true if device supports getting Date from both Battery and top level UPS
    *
    */
    public boolean isBatterySystemDatesSupported();


    /**
     * Checks if Group/Group_X/group usage is supported
     *
     * @return true when Group usage is supported
     */
    public boolean isUsageSupportedFQUN(String groupUsage);
    
    /**
     * Checks if UPS Name is supported.
     *
     * @return true when UPS Name is supported
     */
    public boolean isUPSNameSupported();
    
}
