package com.meldevo.datamodel;

import java.util.ArrayList;
import java.util.Date;

/**
 * A battery frame or module as the data model hands it out (IBatterySystem.getBatteryModules,
 * getBatteryFrames): the frame's SKU, errors and cartridges, with its health, dates, battery
 * pack counts and the flags that say which of them the device reports.
 */
public interface IBatteryModule extends IBatteryFrame
{
    ArrayList<String> getFrameHealth();

    Integer getFrameIndex();

    Date getFrameInstallationDate();

    Date getFrameManufactureDate();

    Date getFrameReplacementDate();

    Integer getTotalBatteryPacks();

    /**
     * Bounds for the total battery packs, alongside isTotalBatteryPacksEditable.
     */
    Integer getTotalBatteryPacksMin();

    Integer getTotalBatteryPacksMax();

    /**
     * Each isXSupported flag says whether the device reports the matching property.
     */
    boolean isFrameErrorsSupported();

    boolean isFrameHealthSupported();

    boolean isFrameInstallationDateSupported();

    boolean isFrameManufactureDateSupported();

    boolean isFrameReplacementDateSupported();

    boolean isSKUSupported();

    boolean isTotalBatteryPacksSupported();

    boolean isTotalBatteryPacksEditable();

    boolean isInternal();

    boolean isFrameBased();

    boolean isModuleStatusArchitecture();

    /** true when any of the frame's properties or cartridges holds data */
    boolean isPopulated();
}
