/*
 * Holds the error and health text lists and the installation and replacement dates of one battery
 * cartridge as a mutable bean. Each setter keeps the reference it is given, each getter returns
 * that same object, and toString joins all four values into one line.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import com.meldevo.datamodel.IBatteryCartridge;

import java.util.ArrayList;
import java.util.Date;

public class BatteryCartridge implements IBatteryCartridge {

    /**
     * Both lists start null until their setters run, and the getters return the stored list
     * itself, so adding to a returned list changes this cartridge.
     */
    private ArrayList<String> cartridgeErrors;
    private ArrayList<String> cartridgeHealth;
    private Date cartridgeInstallationDate;
    private Date cartridgeReplacementDate;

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
    public String toString() {
        // A field that was never set prints as null, and a list prints in ArrayList form; errors
        // E1 and E2 give "cartridgeErrors: [E1, E2]".
        return "cartridgeErrors: " + this.cartridgeErrors +
                " | cartridgeHealth: " + this.cartridgeHealth +
                " | cartridgeInstallationDate: " + this.cartridgeInstallationDate +
                " | cartridgeReplacementDate: " + this.cartridgeReplacementDate;
    }
}
