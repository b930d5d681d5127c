/*
 * Holds battery cartridge data (error and health string lists, installation and replacement
 * dates), each paired with a separate "supported" flag. The flags are set independently of the
 * values, and isPopulated looks only at the flags. Setters store the passed reference and getters
 * return the stored list or date itself, so callers share those objects with this instance.
 * toString prints the four values but none of the flags.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import com.meldevo.datamodel.IBatteryCartridge;

import java.util.ArrayList;
import java.util.Date;

public class BatteryCartridge implements IBatteryCartridge {

    /**
     * Lists start empty rather than null, so toString prints "[]" until a setter replaces them; a
     * setter may also store null.
     */
    private ArrayList<String> cartridgeErrors = new ArrayList<String>();
    private ArrayList<String> cartridgeHealth = new ArrayList<String>();    
    /**
     * Both dates start null and print as "null" in toString until set.
     */
    private Date cartridgeInstallationDate;
    private Date cartridgeReplacementDate;
    
    // Supported Properties
    private boolean isCartridgeErrorsSupported = false;
    /**
     * All flags start false, so a newly built cartridge reports not populated.
     */
    private boolean isCartridgeHealthSupported = false;
    private boolean isCartridgeInstallationDateSupported = false;
    private boolean isCartridgeReplacementDateSupported = false;
    
    public ArrayList<String> getCartridgeErrors() {
        return cartridgeErrors;
    }

    public void setCartridgeErrors(ArrayList<String> cartridgeErrors) {
        this.cartridgeErrors = cartridgeErrors;
    }

    public ArrayList<String> getCartridgeHealth() {
        return cartridgeHealth;
    }

    public void setCartridgeHealth(ArrayList<String> cartridgeHealth) {
        this.cartridgeHealth = cartridgeHealth;
    }

    public Date getCartridgeInstallationDate() {
        return cartridgeInstallationDate;
    }

    public void setCartridgeInstallationDate(Date cartridgeInstallationDate) {
        this.cartridgeInstallationDate = cartridgeInstallationDate;
    }

    public Date getCartridgeReplacementDate() {
        return cartridgeReplacementDate;
    }

    public void setCartridgeReplacementDate(Date cartridgeReplacementDate) {
        this.cartridgeReplacementDate = cartridgeReplacementDate;
    }
    
    @Override
    public String toString()
    {
        return
            "cartridgeErrors: " + cartridgeErrors + " | " +
            "cartridgeHealth: " + cartridgeHealth + " | " +
            "cartridgeInstallationDate: " + cartridgeInstallationDate + " | " +
            "cartridgeReplacementDate: " + cartridgeReplacementDate;
    }

    public boolean isCartridgeErrorsSupported() {
        return isCartridgeErrorsSupported;
    }

    public void setCartridgeErrorsSupported(boolean isCartridgeErrorsSupported) {
        this.isCartridgeErrorsSupported = isCartridgeErrorsSupported;
    }

    public boolean isCartridgeHealthSupported() {
        return isCartridgeHealthSupported;
    }

    public void setCartridgeHealthSupported(boolean isCartridgeHealthSupported) {
        this.isCartridgeHealthSupported = isCartridgeHealthSupported;
    }

    public boolean isCartridgeInstallationDateSupported() {
        return isCartridgeInstallationDateSupported;
    }

    public void setCartridgeInstallationDateSupported(
            boolean isCartridgeInstallationDateSupported) {
        this.isCartridgeInstallationDateSupported = isCartridgeInstallationDateSupported;
    }

    public boolean isCartridgeReplacementDateSupported() {
        return isCartridgeReplacementDateSupported;
    }

    public void setCartridgeReplacementDateSupported(
            boolean isCartridgeReplacementDateSupported) {
        this.isCartridgeReplacementDateSupported = isCartridgeReplacementDateSupported;
    }

    @Override
    public boolean isPopulated() {
        // True when at least one flag is set, even if the matching value is still empty or null;
        // with all four false it returns false whatever data the setters stored.
        return (isCartridgeErrorsSupported
                || isCartridgeHealthSupported
                || isCartridgeInstallationDateSupported
                || isCartridgeReplacementDateSupported);
    }
}
