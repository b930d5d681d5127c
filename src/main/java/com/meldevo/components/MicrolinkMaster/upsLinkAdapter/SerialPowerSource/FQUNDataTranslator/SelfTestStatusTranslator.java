package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Translator for SelfTestStatus. Interfaces to the SerialPowerSource.
 *
 */
public class SelfTestStatusTranslator implements IFQUIDDataTranslator {

   private static final Logger theLogger = LogManager.getLogger(SelfTestStatusTranslator.class);
   /**
    * Grace window after a test is triggered, during which a "NO" reply from the UPS is not yet
    * treated as a refusal.
    */
   private static final long SECONDS_TO_WAIT = 30;
   private MicroLinkBitfield theSelfTestCommandBitfield;
   private String testResultKey = null;
   private String lastTestDateKey = null;
   private IPermanentStorage thePermanentStorage = null;

   /**
    * Constructor
    */
   public SelfTestStatusTranslator() throws Exception {
      testResultKey = "UPSLinkSelfTestResultSerial";
      lastTestDateKey = "SelfTestDate";
      theSelfTestCommandBitfield = new MicroLinkBitfield(2, true);
      // Mask 003E enables bits 1 to 5, matching the positions the result switch can set.
      theSelfTestCommandBitfield.setMaskHex("003E");

      if (thePermanentStorage == null) {
         thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
      }
   }

   /**
    *
    * {@inheritDoc}
    */
   @Override
   public IMicroLinkDataType readData(ISerialUPS ups) throws Exception {
      String testResult;
      try {
         testResult = (String) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey);
      } catch (StorageEntryException ex) {
         theLogger.debug("No test result in config file, not a problem if no tests have been run: " + ex);
         // A missing entry counts as "NO", which produces an empty bitfield unless the UPS shows a
         // test running.
         testResult = "NO";
      }

      // Now read individual character from UPS and process to see if test in progress
      String rawValue = read(ups, "X");
      theLogger.debug("Raw battery test result value from UPS: " + rawValue);

         if (testResult.equals("IN_PROGRESS")){
            theLogger.debug("File for "+ testResultKey +" shows test in progress, checking UPS for 'real' status");
            // test in progress according to m11.cfg, check if UPS believes the same by verifying if result is still NO (i.e. not X response)
            // Also, if its recent (within last 30s) we won't override as result might not be set on UPS yet
            if (rawValue.equals("NO") && getSecondsElapsedSinceTestTriggered() < SECONDS_TO_WAIT){
               theLogger.debug("Test still in progress, leaving unchanged in m11.cfg");
            } else {
               // update result to what we believe it should be
               if (rawValue.equals("NO")){
                  theLogger.debug("m11 shows in progress, but UPS shows no test, so Self Test must have been refused");
                  testResult = "NA";
               } else {
                  theLogger.debug("m11 shows in progress, but UPS shows valid result, so update m11");
                  // The raw reply is stored as is. If it is not one of the strings in the switch
                  // below, an error is logged and the bitfield stays empty.
                  testResult = rawValue;
               }
               
               // update last 'real' known test state
               theLogger.debug("Test on UPS has finished, update m11.cfg with the result to ensure this persists");
               try {
                  thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, testResult);
               } catch (StorageEntryException ex) {
                  theLogger.error("Failed to update test status in config file! " + ex);
               }
            } 
         } else {
                  // M11 believes test is not running, verify if it is actually running
                  
               // check the UPS state to see if a battery test is actually running
               if (TranslatorUtils.checkUPSState(ups, 4)
                    // exclude runtime calibration
                    && !TranslatorUtils.checkUPSState(ups, 0) //B0 RUNTIME CAL
                    && "FF".equalsIgnoreCase(read(ups, "9"))
                    && "S".equalsIgnoreCase(read(ups, "G"))) { //"S" - is currently in Self Test mode
                  theLogger.debug("config doesn't show in progress, but UPS shows in progress, so update config");
                  testResult = "IN_PROGRESS";
                  try {
                        // Same key as testResultKey. Storing the date here restarts the 30-second
                        // window.
                        thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, "UPSLinkSelfTestResultSerial", testResult);
                        // record the date the running test was detected
                        thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, lastTestDateKey, new Date());
                  } catch (StorageEntryException ex) {
                        theLogger.error("Failed to update test status in config file! " + ex);

                  }
               }
            }
     
      theLogger.debug("After processing - "+ testResultKey +": " + testResult + " testResultUPS: " + rawValue);
      
   
      // Generate response
      // reset the buffer
      theSelfTestCommandBitfield.clear();

      // if not the default value, then a user has requested a self test
      if (!testResult.equals("NO")) {
         // corresponding to the enabled bits of the last test results
         // enable only the bits in the test result representing the real test states
         Integer bitPosition = null;
         switch(testResult){
            case "IN_PROGRESS":
               bitPosition = 1;
               break;
            case "OK":
               bitPosition = 2;
               break;
            case "BT":
               bitPosition = 3;
               break;
            case "NG":
               bitPosition = 4;
               break;
            case "NA":
               bitPosition = 4;  // bit already in use, can use same as NG
               break;
            case "ABORTED":
               bitPosition = 5;
               break;
            default:
               theLogger.error("Unsupported test value on UPS");
               break;
         }
         
         theLogger.debug("readData() - bitPosition: " + bitPosition);
         if (bitPosition != null) {
            theSelfTestCommandBitfield.setBit(bitPosition);
         }
      }
      return theSelfTestCommandBitfield;
   }
  
   /**
    *
    * Write method not supported by Self Test Status class
    */
   @Override
   public boolean writeData(ISerialUPS ups, char[] chars) {
      theLogger.warn("writeData() called - not supported!!!");
      return false;
   }

   /**
    * Returns 40 (30 + 10) when no date is stored, which is past the window, so a missing date
    * never holds a test as in progress.
    */
   private long getSecondsElapsedSinceTestTriggered() {
      long secondsElapsedSinceLastTest = SECONDS_TO_WAIT + 10;
      try {
         Date lastTestTriggered = (Date) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, lastTestDateKey);
         theLogger.debug("Last test date for " + lastTestDateKey + ": " + lastTestTriggered);
         long currentTimeInMillis = (new Date().getTime());
         // Integer division truncates; for example, 45,900 ms gives 45 s.
         secondsElapsedSinceLastTest = (currentTimeInMillis - lastTestTriggered.getTime()) / 1000;
      } catch (StorageEntryException ex) {
         theLogger.debug("No test date in config file, not a problem if no tests have been run: " + ex);
      }
      return secondsElapsedSinceLastTest;
   }
}
