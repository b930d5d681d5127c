package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkBitfield;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.UPSSupportedCommandsUtil;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Translator for the runtime calibration status. Interfaces to the
 * SerialPowerSource.
 *
 *
 */
public class RuntimeCalibrationStatusTranslator implements IFQUIDDataTranslator {

   private static final Logger theLogger = LogManager.getLogger(RuntimeCalibrationStatusTranslator.class);
   private MicroLinkBitfield theRTCMicroLinkBitfield;
   private String testResultKey = null;
   private IPermanentStorage thePermanentStorage = null;

   /**
    * Constructor
    */
   public RuntimeCalibrationStatusTranslator() throws Exception {
      testResultKey = "UPSRuntimeCalibrationTestResultSerial";

      // Mask 003E enables bits 1 to 5, exactly the positions the result switch below can set; bit
      // 0 is never reported.
      theRTCMicroLinkBitfield = new MicroLinkBitfield(2, true);
      theRTCMicroLinkBitfield.setMaskHex("003E");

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
      // Reconciles the stored result with the live UPS status, persists a finished result, then
      // encodes it as one bit.
      theLogger.debug("Checking if UPS is self describing, and supports RTC");

      // Check if UPS supports runtime calibration no point doing this via serial if not supported!
      UPSSupportedCommandsUtil.Command cmd = UPSSupportedCommandsUtil.checkDynamicCommandSupport("D");

      // handle unsupported usage
      if (UPSSupportedCommandsUtil.Command.UNSUPPORTED == cmd) {
        throw new UnsupportedUsageException("Unsupported command: 'D'");
      }

      // Otherwise rtc is supported, or UPS isn't self describing so fall back to series file 
      String resultFile = null;

      String testResult;
      try {
         // get last test result from storage
         testResult = (String) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey);
      } catch (StorageEntryException ex) {
         theLogger.debug("No test result in config file, not a problem if no tests have been run: " + ex);
         // A missing entry counts as "NO", which produces an empty bitfield.
         testResult = "NO";
      }

      // Now read raw status value from UPS and process to see if test in progress
      String rawValue = read(ups, "Q");
      theLogger.debug("Raw ups status value from UPS: " + rawValue);
      String processedUPSValue = TranslatorUtils.convertHexToDecimal(rawValue);
      theLogger.debug("Cleaned and converted value from UPS: " + processedUPSValue);

      // Bit 0 of the converted Q status is taken to mean a calibration is still running.
      boolean isRTCInProgressBitSet = TranslatorUtils.checkIfBitSet(processedUPSValue, 0);
      theLogger.debug("Got data for " + testResultKey + ": " + testResult  + ", isRTCInProgressBitSet: " + isRTCInProgressBitSet);

      if (testResult.equals("IN_PROGRESS")) {
         theLogger.debug("File for " + testResultKey + " shows test in progress, checking UPS for 'real' status");
         // test in progress according to m11.cfg, check if UPS believes the same by verifying if B0 is not set
         if (isRTCInProgressBitSet) {
            theLogger.debug("Test still in progress, leaving unchanged in m11.cfg");
         } else {
            // update result to what we believe it should be
            // rtc succeeded in we only failed from the charge, otherwise we assume its failed and can't  determine if injected, cancelled or refused
            String rawCharge = read(ups, "f");
            theLogger.debug("Raw battery Charge value from UPS: " + rawCharge);
            // parseDouble throws NumberFormatException on a non-numeric reply, and that exception
            // leaves readData.
            double chargeFromUPS = Double.parseDouble(rawCharge);

            // A charge of exactly 25 falls into the OK branch.
            if (chargeFromUPS > 25) {
               // assume failed as only success criteria was charge (which has now dropped)
               theLogger.debug("m11 shows in progress, but in progress bit cleared and charge > 25%, so we assume RTC must have failed for some reason");
               testResult = "ABORTED"; // marked as aborted, as we can't say for sure if timer refused, back flipped or injected.
            } else {
               theLogger.debug("m11 shows in progress, but in progress bit cleared and charge < 25%, so we assume RTC succeeded");
               testResult = "OK";
            }

            // update last 'real' known test state
            theLogger.debug("Test on UPS has finished, update m11.cfg with the result to ensure this persists");
            try {
               // If this write fails, the computed result is still reported for this call. The
               // store keeps IN_PROGRESS, so the next read reconciles again.
               thePermanentStorage.writeData(MICROLINKPOWERSOURCE_COMPONENT_ID, testResultKey, testResult);
            } catch (StorageEntryException ex) {
               theLogger.error("Failed to update test status in config file! " + ex);
            }
         }
      }

      theLogger.debug("After processing - " + testResultKey + ": " + testResult);
      
   
      // Generate response
      // reset the buffer
      theRTCMicroLinkBitfield.clear();

      // if not the default value, then a user has requested a test
      if (!testResult.equals("NO")) {
         // corresponding to the enabled bits of the last test results
         // enable only the bits in the test result representing the real test states
         Integer bitPosition = null;
         // NG and NA share bit 4, so a reader cannot tell them apart. An unrecognised string logs
         // an error and leaves the bitfield empty.
         switch (testResult) {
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
               bitPosition = 4;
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
            theRTCMicroLinkBitfield.setBit(bitPosition);
         }
      }
      return theRTCMicroLinkBitfield;
   }
  
   /**
    *
    * Write method not supported by this class
    */
   @Override
   public boolean writeData(ISerialUPS ups, char[] chars) {
      theLogger.warn("writeData() called - not supported!!!");
      return false;
   }
 
}
