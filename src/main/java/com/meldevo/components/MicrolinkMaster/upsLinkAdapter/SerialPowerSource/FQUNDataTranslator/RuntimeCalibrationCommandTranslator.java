package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.UPSSupportedCommandsUtil;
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
 * Translator for the runtime calibration command. Interfaces to the
 * SerialPowerSource.
 *
 *
 */
public class RuntimeCalibrationCommandTranslator implements IFQUIDDataTranslator {

   private final static Logger logger = LogManager.getLogger(RuntimeCalibrationCommandTranslator.class);
   private IPermanentStorage thePermanentStorage = null;
   private String testResultKey = null;
   private String lastTestDateKey = null;
   private int theDefaultValue = 0;
   /**
    * Starts at the default 0, so readData reports an empty bitfield until a write succeeds.
    */
   private Integer theLastWrittenValue = theDefaultValue;
   private MicroLinkBitfield theRTCCommandMicroLinkBitfield;
   private int theSize = 2;

   public RuntimeCalibrationCommandTranslator() throws Exception {
      testResultKey = "UPSRuntimeCalibrationTestResultSerial";
      lastTestDateKey = "CalibrationDate";
      // Two-byte bitfield. theSize must match it, because readData expands the last value over
      // 8*theSize = 16 bits.
      theRTCCommandMicroLinkBitfield = new MicroLinkBitfield(theSize, true);
      // Mask 0003 enables bits 0 and 1 only, one for each command value performWrite accepts: 1
      // maps to bit 0 and 2 maps to bit 1.
      theRTCCommandMicroLinkBitfield.setMaskHex("0003");

      // The field is still null at this point, so storage always comes from the shared factory.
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
      // Reports the last successfully written command as a bitfield. When D is marked unsupported
      // it throws, so callers see "unsupported" rather than an empty bitfield.
      logger.debug("Checking if UPS is self describing, and supports RTC");

      // Check if UPS supports runtime calibration no point doing this via serial if not supported!
      UPSSupportedCommandsUtil.Command cmd = UPSSupportedCommandsUtil.checkDynamicCommandSupport("D");

      // handle unsupported usage
      if (UPSSupportedCommandsUtil.Command.UNSUPPORTED == cmd) {
        throw new UnsupportedUsageException("Unsupported command: 'D'");
      }

      logger.debug("rtc is supported, or UPS isn't self describing so fall back to series file");

      // reset the buffer
      theRTCCommandMicroLinkBitfield.clear();

      // if not the default value, then a user has interacted with this value
      if (theLastWrittenValue != theDefaultValue) {
         // set the bits corresponding to the enabled bits of the last written value
         int[] bitsSet = Utils.convertuLBitfieldToArrayOfEnabledBits(theLastWrittenValue, 8*theSize);
         logger.debug("bitsSet: " + bitsSet);

         // enable only the bits in the select command enum representing the last written value
         for (int bitPosition : bitsSet) {
            logger.debug("setting bitPosition: " + bitPosition);
            // Example: last value 2 (binary 10) sets bit 1; value 3 sets bits 0 and 1.
            theRTCCommandMicroLinkBitfield.setBit(bitPosition);
         }
      }

      return theRTCCommandMicroLinkBitfield;
   }

   /**
    *
    * {@inheritDoc}
    */
   @Override
   public boolean writeData(ISerialUPS ups, char[] chars) throws IOException, DeviceClosedException {
      // A chars array that does not parse to an integer returns false and leaves
      // theLastWrittenValue untouched.
      logger.debug("writeData()");

      boolean success = false;
      Integer value = Utils.convertCharArrayToInteger(chars);

      logger.debug("writeData() - uL value: " + value);

      if (null != value) {
         try {
            success = performWrite(ups, value);
            if (success) {
               theLastWrittenValue = value;
            } else {
               // A rejected write resets to the default, so the next readData reports no command.
               theLastWrittenValue = theDefaultValue;
               logger.warn("Write failed, updated theLastWrittenValue to " + theLastWrittenValue);
            }
         } catch (Exception ex) {
            // Exceptions from performWrite are logged and swallowed: the result is false and
            // theLastWrittenValue keeps its previous value.
            logger.error("writeData() - Problem writing data: " + ex);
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
      // Value 1 starts a calibration, value 2 sends the same D command and records ABORTED, and
      // any other value returns false.
      boolean success = false;

      switch (value) {
         case 1:
            // "NO" stands in when storage has no entry, so a missing history does not block a
            // first test.
            String lastRTCTestResult = "NO";
            String lastSelfTestResult = "NO";
            // check if there were previous tests
            try {
               lastRTCTestResult = (String) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, "UPSRuntimeCalibrationTestResultSerial");
            } catch (StorageEntryException ex) {
               logger.debug("No rtc result in config file, not a problem if no tests have been run: " + ex);
            }
            try {
               lastSelfTestResult = (String) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, "UPSLinkSelfTestResultSerial");
            } catch (StorageEntryException ex) {
               logger.debug("No self test result found in config file, not a problem if no tests have been run: " + ex);
            }

            logger.debug("Got data from config RTC: " + lastRTCTestResult + " Self Test: " + lastSelfTestResult);
            // If storage returns null for either key, nothing is sent to the UPS.
            if (lastRTCTestResult != null && lastSelfTestResult != null && testResultKey != null) {
               // Both the calibration and the self-test results are checked, so only one test of
               // either kind is started at a time.
               if (!lastRTCTestResult.equals("IN_PROGRESS") && !lastSelfTestResult.equals("IN_PROGRESS")) {
                  try {
                     // set test(s) status and date to in progress, then kick off the test
                     thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, "IN_PROGRESS");
                     // Status and date are stored before the command is sent, so the status reader
                     // sees IN_PROGRESS straight away. If either write throws, D is never sent and
                     // success stays false.
                     thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, lastTestDateKey, new Date());

                     // otherwise kick off test
                     if (ups.writeAndRead("D") != null) {
                        success = true;
                     }
                     logger.info("Requested UPS write D, isSuccess: " + success);
                     if (!success) {
                        logger.info("There was a problem issuing the test command, changing status to Failed");
                        // On a null reply the result becomes BT, so the store no longer holds
                        // IN_PROGRESS and does not block later tests.
                        thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, "BT");
                     }
                  } catch (StorageEntryException ex) {
                     logger.error("Could not update test data in config file");
                  }
               } else {
                  logger.error("Could not issue test command, another test already in progress");
               }
            } else {
               logger.error("Could not retrieve required data");
            }
            break;
         case 2:
            // This path skips the in-progress check. If storing ABORTED throws, the exception
            // reaches writeData, which returns false even though D was already sent.
            if (ups.writeAndRead("D") != null) {
               success = true;
            }
            if (success) {
               // Update test result to aborted
               thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, "ABORTED");
            }
            break;
         default:
            logger.warn("writeData() - Unsupported value : " + value + " OR null command");
            break;
      }
      return success;
   }
}
