package com.meldevo.interfaces;

import java.io.Serializable;
import java.util.Map;

/**
 * 
 * Defines an interface to describe microlink connected devices in general.
 *
 */
public interface IMicrolinkSlaveConfigData {

   /**
    * Method to get usage mapping data.
    * @return the usage map
    */
   public Map<String, Serializable> getMicrolinkUsageMap();

   /**
    * Method to get whether the connected device is a USB device.
    * @return true for a USB device
    */
   public boolean getIsUsbDevice();

   /**
    * Method to get the port name of the connected device.
    * @return the port name
    */
   public String getPortName();

   /**
    * Method to get the commanded bypass modifier of the UPS.
    * @return the commanded bypass modifier
    */
   public Integer getLynxDspCommandedBypassModifierfromPS();

   /**
    * Method to get the protocol id stored for the connected device (null when none is stored).
    * @return the protocol id
    */
   public Integer getProtocolId();
}
