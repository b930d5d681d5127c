/*
 * Holds the details of one battery frame or module as plain mutable fields, with a getter and
 * setter for each field and no checks in any setter. Each reported value has its own boolean
 * support flag, false by default and set separately from the value. isPopulated combines some of
 * those flags with the cartridge list, the SKU and the pack count to decide whether the module has
 * anything to show. The list getters return the stored lists themselves, so a caller that changes
 * a returned list changes this module.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import com.meldevo.datamodel.IBatteryCartridge;
import com.meldevo.datamodel.IBatteryModule;

import java.util.ArrayList;
import java.util.Date;

/**
 * Battery frame or module details, its cartridges, and flags that say which properties the device
 * reports.
 */
public class BatteryModule implements IBatteryModule {

    /**
     * isPopulated treats a null SKU and an empty one the same way, as unknown.
     */
    private String SKU;
    /**
     * Both frame lists start empty, but their setters accept null. isPopulated never reads their
     * contents, only the matching support flags.
     */
    private ArrayList<String> frameErrors = new ArrayList<String>();
    private ArrayList<String> frameHealth = new ArrayList<String>();    
    private Date frameInstallationDate;
    private Date frameManufactureDate;
    private Date frameReplacementDate;
    /**
     * Starts empty, but setBatteryCartridges can replace it with null, which isPopulated
     * treats as having no cartridges.
     */
    private ArrayList<IBatteryCartridge> batteryCartridges = new ArrayList<IBatteryCartridge>();
    
    // Supported Properties
    private boolean isFrameErrorsSupported = false;
    private boolean isFrameHealthSupported = false;
    private boolean isFrameInstallationDateSupported = false;
    /**
     * isPopulated ignores this flag, and also the pack count and SKU support flags. Setting only
     * these leaves a module unpopulated.
     */
    private boolean isFrameManufactureDateSupported = false;
    private boolean isFrameReplacementDateSupported = false;
    private boolean isTotalBatteryPacksSupported = false;
    private boolean isSKUSupported = false;

    /**
     * Min and max give the range for totalBatteryPacks when it is editable; none of the setters
     * here enforces that range.
     */
    private boolean isTotalBatteryPacksEditable = false;
    /**
     * Of all the boolean flags, only this one is printed by toString.
     */
    private boolean isInternal = false;

    /**
     * Read and written through isFrameBased and setFrameBased, not through accessors named after
     * the field.
     */
    private boolean isFrames = false;
    private boolean isModuleStatusArchitecture = false;

    /**
     * Null means the count is unknown. Any non-null value, 0 included, makes isPopulated return
     * true.
     */
    private Integer totalBatteryPacks;
    private Integer totalBatteryPacksMin;
    private Integer totalBatteryPacksMax;
    /**
     * Stays null until setFrameIndex is called; no index is assigned by default.
     */
    private Integer frameIndex;
    
    public boolean isFrameBased() {
		return isFrames;
	}

	public void setFrameBased(boolean isFrames) {
		this.isFrames = isFrames;
	}  
    
    public boolean isTotalBatteryPacksEditable() {
        return isTotalBatteryPacksEditable;
    }

    public void setTotalBatteryPacksEditable(boolean isTotalBatteryPacksEditable) {
        this.isTotalBatteryPacksEditable = isTotalBatteryPacksEditable;
    }

    public Integer getTotalBatteryPacksMin() {
        return totalBatteryPacksMin;
    }

    /**
     * Stored as given, with no check that min is at most max or that totalBatteryPacks lies
     * between them.
     */
    public void setTotalBatteryPacksMin(Integer totalBatteryPacksMin) {
        this.totalBatteryPacksMin = totalBatteryPacksMin;
    }

    public Integer getTotalBatteryPacksMax() {
        return totalBatteryPacksMax;
    }

    public void setTotalBatteryPacksMax(Integer totalBatteryPacksMax) {
        this.totalBatteryPacksMax = totalBatteryPacksMax;
    }

    public boolean isTotalBatteryPacksSupported() {
        return isTotalBatteryPacksSupported;
    }

    public void setTotalBatteryPacksSupported(boolean isTotalBatteryPacksSupported) {
        this.isTotalBatteryPacksSupported = isTotalBatteryPacksSupported;
    }

    public Integer getTotalBatteryPacks() {
        return totalBatteryPacks;
    }

    /**
     * No range check here. With min 1 and max 4, passing 6 still stores 6.
     */
    public void setTotalBatteryPacks(Integer totalBatteryPacks) {
        this.totalBatteryPacks = totalBatteryPacks;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public void setInternal(boolean isInternal) {
        this.isInternal = isInternal;
    }

    public String getSKU() {
        return SKU;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this.
     */
    public void setSKU(String sKU) {
        SKU = sKU;
    }

    /**
     * Returns the live list, or null if setFrameErrors was given null.
     */
    public ArrayList<String> getFrameErrors() {
        return frameErrors;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here.
     */
    public void setFrameErrors(ArrayList<String> frameErrors) {
        this.frameErrors = frameErrors;
    }

    public ArrayList<String> getFrameHealth() {
        return frameHealth;
    }

    public void setFrameHealth(ArrayList<String> frameHealth) {
        this.frameHealth = frameHealth;
    }

    public Date getFrameInstallationDate() {
        return frameInstallationDate;
    }

    public void setFrameInstallationDate(Date frameInstallationDate) {
        this.frameInstallationDate = frameInstallationDate;
    }

    public Date getFrameManufactureDate() {
        return frameManufactureDate;
    }

    public void setFrameManufactureDate(Date frameManufactureDate) {
        this.frameManufactureDate = frameManufactureDate;
    }

    public Date getFrameReplacementDate() {
        return frameReplacementDate;
    }

    public void setFrameReplacementDate(Date frameReplacementDate) {
        this.frameReplacementDate = frameReplacementDate;
    }

    /**
     * May return null after setBatteryCartridges(null); callers must check before looping.
     */
    public ArrayList<IBatteryCartridge> getBatteryCartridges() {
        return batteryCartridges;
    }

    public void setBatteryCartridges(ArrayList<IBatteryCartridge> batteryCartridges) {
        this.batteryCartridges = batteryCartridges;
    }
    
    public boolean isFrameHealthSupported() {
        return isFrameHealthSupported;
    }

    public void setFrameHealthSupported(boolean isFrameHealthSupported) {
        this.isFrameHealthSupported = isFrameHealthSupported;
    }

    public boolean isFrameErrorsSupported() {
        return isFrameErrorsSupported;
    }

    public void setFrameErrorsSupported(boolean isFrameErrorsSupported) {
        this.isFrameErrorsSupported = isFrameErrorsSupported;
    }

    public boolean isFrameInstallationDateSupported() {
        return isFrameInstallationDateSupported;
    }

    public void setFrameInstallationDateSupported(
            boolean isFrameInstallationDateSupported) {
        this.isFrameInstallationDateSupported = isFrameInstallationDateSupported;
    }

    public boolean isFrameManufactureDateSupported() {
        return isFrameManufactureDateSupported;
    }

    public void setFrameManufactureDateSupported(
            boolean isFrameManufactureDateSupported) {
        this.isFrameManufactureDateSupported = isFrameManufactureDateSupported;
    }

    public boolean isFrameReplacementDateSupported() {
        return isFrameReplacementDateSupported;
    }

    public void setFrameReplacementDateSupported(
            boolean isFrameReplacementDateSupported) {
        this.isFrameReplacementDateSupported = isFrameReplacementDateSupported;
    }
    
    public boolean isSKUSupported() {
        return isSKUSupported;
    }

    public void setSKUSupported(boolean isSKUSupported) {
        this.isSKUSupported = isSKUSupported;
    }
    
    public Integer getFrameIndex() {
		return frameIndex;
	}

	public void setFrameIndex(Integer frameIndex) {
		this.frameIndex = frameIndex;
	}
    
	/**
	 * A module is populated when any frame property is supported, any cartridge
	 * is populated, or the SKU or total battery packs are known.
	 */
    public boolean isPopulated() {
        // Stays false when the list is null or empty, or when no cartridge reports itself
        // populated. The loop stops at the first populated cartridge.
        boolean isCartridgePopulated = false;
        // A null batteryCartridges list is looped over as an empty list.
        for (IBatteryCartridge cartridge: batteryCartridges != null ? batteryCartridges : new ArrayList<IBatteryCartridge>()) {
            if (cartridge.isPopulated()) {
                isCartridgePopulated = true;
                break;
            }
        }
        // For example, with every flag false, SKU set to an empty string, totalBatteryPacks null
        // and one unpopulated cartridge, the result is false. Setting totalBatteryPacks to 0 alone
        // turns it true.
        return (isFrameErrorsSupported
                || isFrameHealthSupported
                || isFrameInstallationDateSupported
                || isFrameReplacementDateSupported
                || (batteryCartridges != null && batteryCartridges.size() > 0 && isCartridgePopulated)
                || (SKU != null && !SKU.isEmpty())
                || (totalBatteryPacks != null));
    }
    
    /**
     * Set independently of isFrames; nothing in this class ties the two flags together.
     */
    public void setModuleStatusArchitecture(boolean isModuleStatusArchitecture) {
		this.isModuleStatusArchitecture = isModuleStatusArchitecture;
	}
    
    public boolean isModuleStatusArchitecture() {
		return isModuleStatusArchitecture;
	}

	/**
	 * Null fields print as "null". Lists print through ArrayList's toString, which calls each
	 * cartridge's own toString.
	 */
	@Override
    public String toString()
    {
        // isFrames, frameIndex, the manufacture date and the support flags are not included.
        return
            "SKU: " + SKU + " | " +
            "frameErrors: " + frameErrors + " | " +
            "frameHealth: " + frameHealth + " | " +
            "batteryCartridges: " + batteryCartridges + " | " +
            "frameInstallationDate: " + frameInstallationDate + " | " +
            "frameReplacementDate: " + frameReplacementDate + " | " + 
        	"totalBatteryPacks: " + totalBatteryPacks + " | " + 
            "totalBatteryPacksMin: " + totalBatteryPacksMin + " | " +
            "totalBatteryPacksMax: " + totalBatteryPacksMax + " | " +
            "isInternal: " + isInternal;
    }
}
