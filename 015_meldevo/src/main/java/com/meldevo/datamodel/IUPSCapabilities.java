package com.meldevo.datamodel;

/**
 * Feature flags of the connected UPS; callers check these before using the matching battery or
 * setting calls.
 */
public interface IUPSCapabilities{
    
       /**
        * @return true if the UPS supports Green Mode, otherwise false
        */
       boolean isGreenModeSupported();
       
       /**
        * @return true if the UPS supports Site Wiring Fault, otherwise false
        */
       boolean isSiteWiringFaultSupported();
       
       /**
        * @return true if the UPS supports editable Internal Battery Pack, otherwise false
        */
       boolean isEditableInternalBatteryPacksSupported();
       
       /**
        * @return true if the UPS supports non editable Internal Battery Pack, otherwise false
        */
       boolean isInternalBatteryPacksSupported();
       
       /**
        * @return true if the UPS supports Editable External Battery Packs, otherwise false
        */
       boolean isEditableExternalBatteryPacksSupported();
       
       /**
        * @return true if the UPS supports non editable External Battery Packs, otherwise false
        */
       boolean isExternalBatteryPacksSupported();
       
       /**
        * @return true if the UPS supports Bypass Voltage settings, otherwise false
        */
       boolean isBypassVoltageSettingsSupported();
       
       /**
        * @return true Failure Bypass settings are supported, otherwise return false
        */
       boolean isFailureBypassSupported();
       
       /**
        * @return true if the UPS supports Menu Read Only (Permanently), otherwise false
        */
       boolean isMenuReadOnlyPermanentSupported();
       
       /**
        * @return true if the UPS supports ups energy usage. Otherwise false
        */
       boolean isUpsEnergyUsageSupported();
       
       /**
        * @return true if the UPS supports Smart Signaling Mode otherwise false
        */
       boolean isSmartSignaling();
       
       /**
        * @return true if the UPS supports ShareUPS, otherwise false
        */
       boolean isShareUPSPresent();
       
       /**
        * @return true if the UPS is a LynxDSP, otherwise false
        */
       boolean isLynxDSP();
       
       /**
        * @return true if the UPS supports Output Voltage Setting Readonly, otherwise false
        */
       boolean isOutputVoltageSettingReadonly();
       
       /**
        * @return true if the UPS supports Multiple Battery Prediction otherwise false
        */
       boolean isMultipleBatteryPredictionSupported();
       
       /**
        * @return true if the UPS supports Battery event counter, otherwise false
        */
       boolean isBatteryEventCounterSupported();
       
       /**
        * @return true if the UPS supports Battery total time, otherwise false
        */
       boolean isBatteryTotalTimeSupported();
       
       /**
        * @return true if the UPS supports Battery predicted life time status, otherwise false
        */
       boolean isBatteryPredictedLifeTimeStatusSupported();
       
       /**
        * @return true if the UPS supports Predicted Life status, otherwise false
        */
       boolean isPredictedLifetimeStatusSupported();
       
       /**
        * @return true if the UPS supports Alarm Acknowledgement, otherwise false
        */
       boolean isAlarmAcknowledgementSupported();
       
       /**
        * @return true if the external Battery Pack SKU is supported, otherwise false
        */
       boolean isExternalBatteryPackSKUSupported();
       
       /**
        * @return true if the internal Battery Pack SKU is supported, otherwise false
        */
       boolean isInternalBatteryPackSKUSupported();
       
       /**
        * @return true if the predicted replacement date is supported, otherwise false
        */
       boolean isPredictedReplacementDateSupported();
       
       
       /**
        * @return true if the alarm notification is supported, otherwise false
        */
       boolean isAlarmNotificationSupported();
       
       /**
        * @return true if the Cold Boot is supported, otherwise false
        */
       boolean isColdBootSupported();
       
       /**
        * @return true if the sensitivity setting is supported, otherwise false
        */
       boolean isSensitivitySupported();
       
       /** 
        * @return true if the Battery Extended Runtime is supported, otherwise false
        */
       boolean isBatteryExtendedRuntimeSupported();
}
