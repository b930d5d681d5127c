/*
 * Describes one battery frame by its SKU, its frame error texts and the cartridges it carries, as
 * a mutable bean whose setters keep the given references and whose toString nests each cartridge's
 * own toString.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import com.meldevo.datamodel.IBatteryCartridge;
import com.meldevo.datamodel.IBatteryFrame;

import java.util.ArrayList;

public class BatteryFrame implements IBatteryFrame {

    private String SKU;
    private ArrayList<String> frameErrors;
    /**
     * Typed to the interface, so any IBatteryCartridge can be stored; the list is held as given
     * and not copied.
     */
    private ArrayList<IBatteryCartridge> batteryCartridges;

    public String getSKU() {
        return SKU;
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }

    public ArrayList<String> getFrameErrors() {
        return frameErrors;
    }

    public void setFrameErrors(ArrayList<String> frameErrors) {
        this.frameErrors = frameErrors;
    }

    public ArrayList<IBatteryCartridge> getBatteryCartridges() {
        return batteryCartridges;
    }

    public void setBatteryCartridges(ArrayList<IBatteryCartridge> batteryCartridges) {
        this.batteryCartridges = batteryCartridges;
    }

    @Override
    public String toString() {
        return "SKU: " + this.SKU +
                " | frameErrors: " + this.frameErrors +
                " | batteryCartridges: " + this.batteryCartridges;
    }
}
