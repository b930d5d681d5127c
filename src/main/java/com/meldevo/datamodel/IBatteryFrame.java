package com.meldevo.datamodel;

import java.util.ArrayList;

/**
 * A battery frame: its SKU, its frame errors and the cartridges it holds. Cartridge lists are
 * passed as ArrayList, so callers may get and set the list itself.
 */
public interface IBatteryFrame {
     /**
        * @return the frame SKU
        */
       String getSKU();
       
       /**
        * @param sKU the frame SKU to set
        */
       void setSKU(String sKU);

       /**
        * @return the frame errors
        */
       ArrayList<String> getFrameErrors(); 

       /**
        * @param frameErrors the frame errors to set
        */
       void setFrameErrors(ArrayList<String> frameErrors);

       /**
        * @return the batteryCartridges
        */
       ArrayList<IBatteryCartridge> getBatteryCartridges();

       /**
        * @param batteryCartridges the batteryCartridges to set
        */
       void setBatteryCartridges(ArrayList<IBatteryCartridge> batteryCartridges);
}
