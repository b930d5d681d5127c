/*
 * A serializable holder for a UPS's feature mask, country code, accessory mask and three firmware
 * revision strings. Each constructor fills only one pair of fields (the legacy and decimal
 * firmware, or the feature mask and country code). Every other field keeps its Java default of 0
 * or null until its setter is called. toString reports all six fields, one per line.
 */
package com.meldevo.m11.ds.services.picard;

import java.io.Serializable;

/**
 * UPS Feature Data Object
 */

public class UPSFeatureData implements Serializable {
  
   /**
    * Stays 0 unless given to the int constructor or setFeatureMask.
    */
   private int theFeatureMask;
   private int theCountryCode;
   private String theDecimalFirmwareRevision;
   private String theLegacyFirmwareRevision;
   private String theEnvironmentFirmwareRevision;
   private int theAccessoryMask;

   /**
    * Leaves all ints at 0 and all strings null, so every value must come from the setters.
    */
   public UPSFeatureData() {

   }

   /**
    * The masks and country code stay 0 and the environment firmware stays null.
    */
   public UPSFeatureData(String aLegacyFirmwareRevision, String aDecimalFirmwareRevision) {

       theLegacyFirmwareRevision = aLegacyFirmwareRevision;
       theDecimalFirmwareRevision =  aDecimalFirmwareRevision;
   }

   /**
    * All three firmware strings stay null here.
    */
   public UPSFeatureData(int aFeatureMask, int aCountryCode) {

      theCountryCode = aCountryCode;
      theFeatureMask = aFeatureMask;
   }

   
   public int getFeatureMask() {
      return theFeatureMask;
   }

   public void setFeatureMask (int aFeatureMask) {
      theFeatureMask = aFeatureMask;
   }

   public int getCountryCode( ) {
      return theCountryCode;
   }

   public void setCountryCode(int aCountryCode) {
      theCountryCode = aCountryCode;
   }

   public int getAccessoryMask() {
      return theAccessoryMask;
   }

   public void setAccessoryMask(int aAccessoryMask) {
      theAccessoryMask = aAccessoryMask;
   }

   public String getDecimalFirmware() {
      return theDecimalFirmwareRevision;
   }

   public void setDecimalFirmware(String aDecimalFirmwareRevision) {
      theDecimalFirmwareRevision = aDecimalFirmwareRevision;
   }

   public String getLegacyFirmware() {
      return theLegacyFirmwareRevision;
   }

   public void setLegacyFirmware(String aLegacyFirmwareRevision) {
      theLegacyFirmwareRevision = aLegacyFirmwareRevision;
   }

   public String getEnvironmentFirmware(){
      return theEnvironmentFirmwareRevision;
    }

   public void setEnvironmentFirmware(String aEnvFirmwareRevision) {
      theEnvironmentFirmwareRevision = aEnvFirmwareRevision;
   }

   

   /**
    * Return a string representation of an object.
    * 
    * @return The string indicating the information in the object.
    */
   public String toString() {

      /* Return UPSFeatureData object. */

      StringBuffer returnString = new StringBuffer();
      // A firmware string that is still null prints as the text "null", because string
      // concatenation converts it.
      returnString.append("UPSFeatureData: \n");
      returnString.append("\tDecimal Firmware: " + theDecimalFirmwareRevision + "\n");
      returnString.append("\tLegacy Firmware: " + theLegacyFirmwareRevision + "\n");
      returnString.append("\tEnvironment Firmware: " + theEnvironmentFirmwareRevision + "\n");
      returnString.append("\tFeatureMask: " + theFeatureMask + "\n");
      returnString.append("\tCountryCode: " + theCountryCode + "\n");
      // This last line has no trailing newline, so the result ends without a line break.
      returnString.append("\tAccessory Mask: " + theAccessoryMask);

      return returnString.toString();
   }

}
