/*
 * Translates an external battery pack count between a UPS-link serial command and a MicroLink enum
 * ranging from 0 to 99. A write decodes the requested count and hands it to a task on a
 * single-thread scheduler. That task moves the UPS value toward the target by sending the command
 * followed by "+" or "-" once per step, re-reading and retrying until the value matches, the task
 * is stopped, or the device keeps failing to answer "OK". While the task is pending, readData
 * reports the requested value instead of querying the UPS. The task and writeData share the Mutex
 * given at construction, and a new write stops any running task first.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkEnum;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Mutex;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalBatteryPackTranslator implements IFQUIDDataTranslator {

    private final static Logger theLogger = LogManager.getLogger(ExternalBatteryPackTranslator.class);

    private String theUpslinkCommand;
    /**
     * Enum size given to every MicroLinkEnum that readData builds.
     */
    private int              theSize;
    private Integer minEnumRange;
    private Integer maxEnumRange;
    /**
     * Set by chooseCommand and read by executeCommand on the worker thread. It holds
     * incrementCommand or decrementCommand and is null until the first step calculation.
     */
    private String commandToExecute = null;
    public final static String incrementCommand = "+";
    public final static String decrementCommand = "-";
    private Mutex theLock;
    /**
     * Zero-padded target from the latest write. readData returns it while a task is pending and
     * clears it once it reads from the UPS again.
     */
    private String setValue;
    IBatterySystem batterySystem = null;
    /**
     * One worker thread, so only one adjustment task executes at a time.
     */
    ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    private ScheduledFuture scheduledFuture;
    /**
     * Kept next to scheduledFuture so writeData can set the task's stopping flag, since
     * cancel(true) only interrupts the thread.
     */
    private asyncSet setTask = null;


    public ExternalBatteryPackTranslator(String command, Mutex theLock) {
        this.theSize = 2;
        this.minEnumRange = 0;
        this.maxEnumRange = 99;
        this.theUpslinkCommand = command;
        this.theLock = theLock;
        // The data model may still be absent at this point; chooseCommand looks it up again while
        // the field is null.
        batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
    }

    @Override
    public boolean writeData(ISerialUPS upsLink, char[] data) throws IOException {
        theLogger.debug("writeData");
        boolean isWriteOk = false;

        try {
            // A newer write replaces any adjustment still in progress. The future is cancelled and
            // the task is flagged so its loops exit at their next check.
            if (scheduledFuture != null && !scheduledFuture.isDone()) {
                theLogger.debug("Interuptung async Thread");
                scheduledFuture.cancel(true);
                setTask.stop();
                theLogger.debug("Interuptung async Thread DONE");
            }
            // The two chars form a 16-bit value, with data[0] as the high byte and data[1] as the
            // low byte; data[0]=0 and data[1]=5 give 5.
            Integer newNumExtBattPacks = (int)data[1];
            Integer numBattPacks = (int)data[0];
            Integer batteryPackSet = newNumExtBattPacks + numBattPacks *256;

            theLogger.trace("read:" + theUpslinkCommand);
            // The current reply is read only for its length, so the target gets the same digit
            // count: a reply of "02" gives the format "%02d" and the target "05".
            String curVal = read(upsLink, theUpslinkCommand);
            String format = "%0"+ curVal.length() +"d";
            String target = String.format(format,  batteryPackSet);
            theLogger.trace("Target:" + target);
            setValue = target;

            theLogger.trace("Start async thread");
            setTask = new asyncSet(upsLink, target, theLock);
            // With zero delay, the task starts as soon as the worker is free, and writeData
            // returns without waiting for the UPS to reach the target.
            scheduledFuture = scheduledExecutorService.schedule(setTask, 0, TimeUnit.SECONDS);


        } catch (TimeoutException timeoutEx) {
            theLogger.error("Timeout writing to UPS:" + timeoutEx.getLocalizedMessage());
        } catch (DeviceClosedException deviceClosedEx) {
            theLogger.error("Unable to write to closed UPS:" + deviceClosedEx.getLocalizedMessage());
        } catch (IOException upeEx) {
            theLogger.error("IOException write command" + upeEx.getLocalizedMessage());
        } catch (Exception upeEx) {
            theLogger.error("Exception write command" + upeEx.getLocalizedMessage());
        } finally {
            // Unlocked in every case, including after an exception. This method never locks
            // theLock itself, so it relies on the caller having locked it.
            theLock.unlock();

        }
        return isWriteOk;
    }
    /**
     * Drives the UPS value to targetVal step by step. The locked field records whether the task
     * currently holds the shared Mutex, because executeCommand can return while still holding it.
     */
    private class asyncSet implements Runnable {
        private int targetVal;
        private ISerialUPS theUps;
        Mutex theLock;

        boolean stopping = false;
        private boolean locked = false;
        public asyncSet(ISerialUPS theUps, String target, Mutex theLock) {
            this.theUps = theUps;
            // Parses the padded target back to a number, so "05" becomes 5.
            targetVal = Integer.valueOf(target) ;
            this.theLock = theLock;

        }

        @Override
        public void run() {
            theLogger.debug("External Battery Pack Thread");
            int curValStr;
            int steps;
            try {
                // The lock is held only around each UPS exchange, so other users of the link can
                // interleave between steps.
                acquire();
                curValStr = Integer.valueOf(read(theUps, theUpslinkCommand));
                release();

                steps = chooseCommand(theUps, curValStr, targetVal);
                executeCommand(theUps, steps);

                // executeCommand breaks out after ten failures without releasing the lock, so it
                // may still be held here. Acquiring only when it is not held avoids locking twice.
                if (!locked) acquire();
                int newVal = Integer.valueOf(read(theUps, theUpslinkCommand));
                release();

                // Each pass recomputes direction and step count from the latest reading, so missed
                // steps get corrected. The loop ends on a match, a stop request, or a failure
                // reported by executeCommand.
                while(newVal != targetVal && !stopping) {
                    theLogger.debug("Could not set to correct Val in first iteration. Trying to set the value again...");
                    steps = chooseCommand(theUps, newVal, targetVal);
                    if( !executeCommand(theUps, steps)) break;
                    acquire();
                    newVal = Integer.valueOf(read(theUps, theUpslinkCommand));
                    release();
                }
                if  (newVal == targetVal) {
                    theLogger.debug("ExternalBatteryPacks set to:" + newVal);
                } else {
                    theLogger.debug("ExternalBatteryPacks Failed. Set to:" + targetVal + " got:" + newVal);
                }
            } catch (IOException | TimeoutException | DeviceClosedException e) {
                theLogger.debug("ExternalBatteryPacks Failed. " + e.getMessage() );
            } finally {
                // The lock is released here only if it is still held.
                if (locked) release();
            }
            theLogger.debug("External Battery Pack Thread DONE");

        }

        private boolean  executeCommand(ISerialUPS theUps, int cmdCount) throws IOException, DeviceClosedException, TimeoutException {
            boolean isSuccess = true;
            // Only the magnitude matters here, because chooseCommand already fixed the direction
            // in commandToExecute; -3 and 3 both mean three steps.
            if (cmdCount < 0) cmdCount *= -1;
            int noFailures = 0;
            int maxfailures = 10;
            while (!stopping && cmdCount > 0) {
                acquire();
                // Each step sends the battery pack command and then the "+" or "-" command. Only a
                // reply containing "OK" to the second one counts as a completed step.
                String res = theUps.writeAndRead(theUpslinkCommand);
                theLogger.debug(":  " + res);
                if (res != null) {
                    String result = theUps.writeAndRead(commandToExecute);
                    if (result != null && result.contains("OK")) {
                        cmdCount--;
                        noFailures = 0;
                    }
                    else {
                        // Ten replies in a row without "OK" end the sequence. Any "OK" resets
                        // this count.
                        if (++noFailures == maxfailures ) {
                            isSuccess = false;
                            break;
                        }
                    }
                } else if (++noFailures == maxfailures) {
                    isSuccess = false;
                    break;
                }
                // This line is reached only when the loop did not break. A failed sequence
                // therefore returns with the lock still held and locked set to true.
                release();
            }

            return isSuccess;
        }

        public void stop() {
            stopping = true;
        }

        private void acquire() throws IOException, DeviceClosedException, TimeoutException {
            theLock.lock();
            // locked mirrors the Mutex state so that run's finally block and its re-acquire check
            // know whether to release.
            locked = true;
        }

        private void release() {
            theLock.unlock();
            locked = false;
        }
    }



    @Override
    public IMicroLinkDataType readData(ISerialUPS upsLink) throws TimeoutException, DeviceClosedException, IOException, Exception {
        theLogger.trace("readData");

        MicroLinkEnum retMicroLinkDataType = null;

        // While a task is pending or running, the UPS may be between steps, so its live value
        // would show intermediate counts.
        if (scheduledFuture != null  && !scheduledFuture.isDone()) {
            //We have a setValue pending. Present cache value until we get confirmation
            theLogger.debug("set in progress, returning cache value");
            retMicroLinkDataType = new MicroLinkEnum(theSize);
            retMicroLinkDataType.addEnumRangeInfo(
                    minEnumRange.toString(), maxEnumRange.toString(),
                    "EnumTranslator" + " for "
                            + theUpslinkCommand);
            retMicroLinkDataType.setEnumFromDecimalString(setValue);
        } else {
            theLogger.trace("reading from ups");
            // Clearing the cache once the task has finished makes later reads come from the UPS
            // until the next write.
            setValue = null;
            // write command
            String data = upsLink.writeAndRead(theUpslinkCommand);
            if (data == null) {
                throw new IllegalArgumentException("Upslink command : "
                        + theUpslinkCommand + " write failed");
            }

            theLogger.trace("readData() - raw data from UPS: " + data);
            try {
                if (data != null) {
                    // shortValue keeps the low 16 bits of the parsed reply. A non-numeric reply
                    // throws here, is logged below, and the method returns null.
                    Short twoByteData = Integer.valueOf(data).shortValue();
                    theLogger
                    .trace("readData() - Data after 2s complement: "
                            + twoByteData);
                    retMicroLinkDataType = new MicroLinkEnum(theSize);
                    retMicroLinkDataType.addEnumRangeInfo(
                            minEnumRange.toString(), maxEnumRange.toString(),
                            "EnumTranslator" + " for "
                                    + theUpslinkCommand);
                    retMicroLinkDataType.setEnumFromDecimalString(twoByteData.toString());
                }
            } catch (Exception e) {
                theLogger
                .error("Problem creating microlink datatype, returning null: "
                        + e);
            }
        }
        theLogger.trace("readData DONE");
        return retMicroLinkDataType;
    }

    /**
     * Used to set the external battery pack to right level
     * @param theUps
     * @param curValStr - current value
     * @param targetval - Target value
     * @return Number of decrement or increment commands to be used on the device
     */
    private int chooseCommand(ISerialUPS theUps, int curValStr, int targetval) {
        int steps = 0;
        theLogger.debug("calc steps:" + curValStr + targetval);
        // The lookup is retried here because the data model may not have been registered when the
        // constructor ran.
        if (batterySystem == null) {
            batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
        }

        int brainMax = curValStr;

        if (batterySystem != null) {
            try {
                brainMax = batterySystem.getExternalBatteryPackMax();
            } catch (DataModelException e) {
                theLogger.error("Could not get max number of external battery packs");
            }
        }

        if (brainMax < curValStr) {
            brainMax = curValStr;
        }

        // For current 3 and target 5 this gives increment with 2 steps, and for 7 and 5 it gives
        // decrement with 2. Equal values fall to the else branch with zero steps, which
        // executeCommand treats as nothing to send.
        if (curValStr < targetval) {
            commandToExecute = incrementCommand;
            steps = targetval - curValStr;
        } else {
            commandToExecute = decrementCommand;
            steps = curValStr - targetval;
        }
        theLogger.debug("calc steps: cur:" + curValStr + " target" + targetval + "steps:" + steps );
        return steps;

    }

    @Override
    public Integer[] getRange(ISerialUPS upsLink) {
        // Returns the fixed bounds set in the constructor; the UPS link is not queried.
        return new Integer[] { minEnumRange, maxEnumRange };
    }

}
