/*
 * Translates the self-test command between a MicroLink bitfield and the serial UPS. writeData
 * parses the incoming characters to an integer and passes it to performWrite, where 1 starts a
 * self test by sending "W" and 2 sends "W" again and records ABORTED. Only a successful write is
 * remembered in theLastWrittenValue; a failed write resets it to 0. readData builds a new bitfield
 * from that remembered value, so reads echo the last successful command. Results and dates go to
 * permanent storage under the same keys that SelfTestStatusTranslator reads.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;
import com.meldevo.util.Utils;

import java.io.IOException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Translator for BatteryTestCommand. Interfaces to the SerialPowerSource.
 *
 */
public class SelfTestCommandTranslator implements IFQUIDDataTranslator {

   private final static Logger theLogger = LogManager.getLogger(SelfTestCommandTranslator.class);
   private IPermanentStorage thePermanentStorage = null;
   private String testResultKey = null;
   private String lastTestDateKey = null;
   private int theDefaultValue = 0;
   /**
    * Boxed Integer, but the comparison in readData unboxes it, so values are compared numerically,
    * not by reference.
    */
   private Integer theLastWrittenValue = theDefaultValue;
   /**
    * Recreated on every readData call, so no bits from an earlier read survive.
    */
   private MicroLinkBitfield theSelfTestCommandBitfield = null;
   /**
    * Width in bytes; readData passes 8 * 2 = 16 as the bit count when expanding the last written
    * value.
    */
   private int theSize = 2;

   /**
    * Constructor
    */
   public SelfTestCommandTranslator() throws Exception {
      testResultKey = "UPSLinkSelfTestResultSerial";
      lastTestDateKey = "SelfTestDate";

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
      // A fresh two-byte bitfield with mask 0001 each read, which also clears any bits set by the
      // previous call.
      theSelfTestCommandBitfield = new MicroLinkBitfield(2, true);
      theSelfTestCommandBitfield.setMaskHex("0001");

      theLogger.debug("theLastWrittenValue: " + theLastWrittenValue);
      // if not the default value, then a user has requested a self test
      if (theLastWrittenValue != theDefaultValue) {
         // set the bits corresponding to the enabled bits of the last written value
         int[] bitsSet = Utils.convertuLBitfieldToArrayOfEnabledBits(theLastWrittenValue, 8 * theSize);
         theLogger.debug("setULBits() - bitsSet: " + bitsSet);

         // enable only the bits in the select command enum representing the last written value
         for (int bitPosition : bitsSet) {
            theLogger.debug("setULBits() - setting bitPosition: " + bitPosition);
            theSelfTestCommandBitfield.setBit(bitPosition);
         }
      }

      return theSelfTestCommandBitfield;
   }

   /**
    *
    * {@inheritDoc}
    */
   @Override
   public boolean writeData(ISerialUPS ups, char[] chars) throws IOException {
      theLogger.debug("writeData()");

      boolean success = false;
      // If the characters do not parse, value is null, no command is sent, false is returned and
      // theLastWrittenValue is left unchanged.
      Integer value = Utils.convertCharArrayToInteger(chars);

      theLogger.debug("writeData() - uL value: " + value);

      if (null != value) {
         try {
            success = performWrite(ups, value);
            if (success) { // only set the last written value if we are successful.
               theLastWrittenValue = value;
               theLogger.debug("Successful write, updated theLastWrittenValue to " + theLastWrittenValue);
            } else {
               // Resetting to 0 makes the next readData report an empty command bitfield.
               theLastWrittenValue = theDefaultValue;
               theLogger.warn("Write failed, updated theLastWrittenValue to " + theLastWrittenValue);
            }
         } catch (Exception ex) {
            // An exception from performWrite or storage is only logged; success stays false and
            // theLastWrittenValue keeps its previous value.
            theLogger.error("writeData() - Problem writing data: " + ex);
         }
      }
      return success;
   }

   /**
    * Perform the write operation.
    * <p>
    * @param ups   - implementation of ISerialUPS
    * @param value - value mapping to command to send to UPS.
    * <p>
    * @return true for success, false for error
    * <p>
    * @throws IOException              - I/O error occurred
    * @throws DeviceClosedException    - configured serial device is closed
    * @throws StorageEntryException    - Storage entry is wrong
    * @throws TimeoutException         - a timeout occurred
    */
   private boolean performWrite(ISerialUPS ups, Integer value) throws IOException, DeviceClosedException, StorageEntryException, TimeoutException {
      boolean success = false;
      switch (value) {
         case 1:
            // The "NO" defaults stand in when a storage entry is missing, so a first-ever test is
            // not blocked; a null read from storage fails the check below instead.
            String lastRTCTestResult = "NO";
            String lastSelfTestResult = "NO";
            // check if there were previous tests
            try {
               lastRTCTestResult = (String) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, "UPSRuntimeCalibrationTestResultSerial");
            } catch (StorageEntryException ex) {
               theLogger.debug("No rtc result in config file, not a problem if no tests have been run: " + ex);
            }
            try {
               lastSelfTestResult = (String) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, "UPSLinkSelfTestResultSerial");
            } catch (StorageEntryException ex) {
               theLogger.debug("No self test result found in config file, not a problem if no tests have been run: " + ex);
            }

            theLogger.debug("Got data from config RTC: " + lastRTCTestResult + " Self Test: " + lastSelfTestResult);
            if (lastRTCTestResult != null && lastSelfTestResult != null && testResultKey != null) {
               // A running runtime calibration blocks a self test as well as a running self test,
               // because both are checked for IN_PROGRESS.
               if (!lastRTCTestResult.equals("IN_PROGRESS") && !lastSelfTestResult.equals("IN_PROGRESS")) {
                  try {
                     IUPSStatus dm = DataModelRegistry.getDataModel(IUPSStatus.class);
                     // A missing data model counts as not in bypass, so the test is still
                     // attempted.
                     boolean isUPSStateBypass = dm != null && dm.isInAgentHsmStatus("UPS_IN_BYPASS_STATE");
                     if (isUPSStateBypass) {
                        thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, "NA");
                        // in bypass the test is not available, record the status and date without starting a test
                        thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, lastTestDateKey, new Date());
                        // Leaves the switch with success still false, so writeData resets
                        // theLastWrittenValue even though NA and the date were stored.
                        break;
                     }

                     // otherwise kick off test
                     if (ups.writeAndRead("W") != null) {
                        success = true;
                     }
                     theLogger.info("Requested UPS write W, isSuccess: " + success);
                     if (!success) {
                        theLogger.info("There was a problem issuing the test command, changing status to Failed");
                        // BT is stored so that the status read reports the failed request instead
                        // of the previous result.
                        thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, "BT");
                     }

                  } catch (StorageEntryException ex) {
                     theLogger.error("Could not update test data in config file");
                  }
               } else {
                  theLogger.error("Could not issue test command, another test already in progress");
               }
            } else {
               theLogger.error("Could not retrieve required data");
            }
            break;
         // Value 2 sends the same "W" command but skips the in-progress and bypass checks, and
         // stores ABORTED only when a reply arrives.
         case 2:
            if (ups.writeAndRead("W") != null) {
               success = true;
            }
            if (success) {
               // Update test result to aborted
               thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, "ABORTED");
            }
            break;
         default:
            // Any value other than 1 or 2 sends nothing and returns false, which makes writeData
            // reset theLastWrittenValue to 0.
            theLogger.warn("writeData() - Unsupported value : " + value + " OR null command");
            break;
      }
      return success;
   }
}
