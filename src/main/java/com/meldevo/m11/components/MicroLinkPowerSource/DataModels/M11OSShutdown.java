/*
 * Exposes OS-shutdown settings and actions for a power source: the shutdown or hibernate type, the
 * delay before the OS shutdown, the OS shutdown duration, the low-runtime threshold, and the
 * launch of the shutdown executable. Live values come from the data source given to the
 * constructor: OS shutdown type, hibernation support, shutdown status, inverter shutoff type and
 * the list of command files. Delays, durations, executable names and shutdown triggers are read
 * from and written to permanent storage under fixed component ids. The OS shutdown delay is
 * derived from command files: only files whose event is a stored shutdown trigger or the
 * shutdown-starting event count, and the longest initial delay plus periodic interval wins. Many
 * read failures fall back to a default and are only logged, while getShutdownStatus and
 * getShutdownFileName throw instead.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSHibernationSupport;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownStatus;
import com.meldevo.util.thread.DelayedExeRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps little state of its own: three collaborators resolved lazily, two cached values and the
 * last debug line. Everything else is read on demand, so the getters reflect the sources at call
 * time except where a cache is used.
 */
public class M11OSShutdown extends AbstractXPathDataModel implements IOSShutdown {

    private static final Logger theLogger = LogManager.getLogger(M11OSShutdown.class);

    /**
     * Fallback that getOSShutdownType returns when the type cannot be read, and the starting value
     * of the shutdown status; type 0 selects the shutdown executable in getShutdownFileName.
     */
    private static final int FAKE_VALUE = 0;
    /**
     * Component ids for permanent storage: the OS shutdown settings (delay, duration, executable
     * names), the low-runtime threshold, and the shutdown trigger list, in that order.
     */
    private static final String kOSShutdownerletComponentId = "OSShutdownerlet";
    private static final String kMicroLinkPowerSourceComponentID = "MicroLinkPowerSource";
    private static final String kShutdownerComponentID = "shutdowner";
    /**
     * Passed as the second runner argument only when the OS shutdown type is 2; for every other
     * type that argument is an empty string.
     */
    private static final String kPowerOffFlag = "1";
    /**
     * In minutes; getRuntimeRemainingShutdownThreshold multiplies it by 60, giving 300 seconds.
     */
    private static final Integer kLowRuntimeThresholdDefaultValue = 5;

    /**
     * Default OS shutdown duration in seconds (180), used when nothing is stored and the UPS is
     * not a BackUPS.
     */
    private final int kDefaultTotalTimeToExecute = 3 * 60;

    /**
     * The BackUPS default is 120 seconds; the delay default below, 60 seconds, is returned only
     * when computing the delay throws.
     */
    private final int kBackUPSDefaultTotalTimeToExecute = 2 * 60;
    private final int kDefaultDelayBeforeOSShutdownDelay = 60;

    // This is for when MPS has a hard shutdown we are going to give 10 seconds for
    // any Command
    // Files to finish before doing the ultimate hard shutdown
    private static final int kHardShutdownDelay = 10;

    private IDataSource theDataSource;
    private IPermanentStorage thePermanentStorage = null;

    /**
     * Keys inside the component ids; ExecutionDelay and TotalExecutionTime hold seconds,
     * ShutdownExe and HibernateExe hold executable names.
     */
    private static final String kExecutionDelayKey = "ExecutionDelay";
    private static final String kShutdownExe = "ShutdownExe";
    private static final String kHibernateExe = "HibernateExe";
    private static final String kLowRuntimeThresholdKey = "LowRuntimeThreshold";
    private static final String kTotalExecutionTimeKey = "TotalExecutionTime";
    private static final String kShutdownTriggersKey = "Triggers";
    /**
     * This field and the outlet system and UPS capabilities fields below are looked up in
     * DataModelRegistry on first use, and the lookup is retried on each call while the field is
     * still null.
     */
    private IEventGenerator theEventGenerator;

    private IOutletSystem theOutletSystem;
    private IUPSCapabilities theUPSCapabilities;

    /**
     * Filled on the first read, even when that read failed and a default was used. After that, a
     * later storage change reaches the duration only through setOSShutdownDuration, and nothing in
     * this class ever refreshes the threshold.
     */
    private Integer theCachedLowRuntimeRemainingThresholdvalue = null;
    private Integer theCachedOSShutdownDurationValue = null;

    /**
     * Last debug line from getOSShutdownDuration, kept so that repeated identical results are
     * logged once.
     */
    private String thePreviousLogStatement = "";

    /**
     * Only stores the collaborators; nothing is read here, so the data source and storage must be
     * usable by the time the first getter is called.
     */
    public M11OSShutdown(IDataSource theDataSource, IPermanentStorage thePermanentStorage, IMicroLinkSlave slave) {

        super(slave);

        if (M11Debug.Development) {
            M11Debug.log("Setting Data Source (m11 bus) and Perm Storage");
        }
        this.thePermanentStorage = thePermanentStorage;
        this.theDataSource = theDataSource;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldevo.datamodel.IOSShutdown#getMaxOSShutdownDelay()
     */
    public synchronized int getMaxOSShutdownDelay() throws DataModelException {
        // One hour, in seconds.
        return 60 * 60;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldevo.datamodel.IOSShutdown#getMinOSShutdownDelay()
     */
    public synchronized int getMinOSShutdownDelay() throws DataModelException {
        return 0;
    }

    /**
     * Every exception ends in a DataModelException: processException is called with throwEx true,
     * and each of its branches then throws. Because of that, and the -1 check below, a caller
     * never receives -1 or the fallback 0 after a failure.
     */
    public synchronized int getShutdownStatus() throws DataModelException {
        int retVal = FAKE_VALUE;
        try {
            retVal = (Integer) theDataSource.get(ShutdownStatus.kOid).getValue();
        } catch (Exception ex) {
            processException(ex, retVal, ShutdownStatus.kOid, true);
        }

        /**
         * A status of -1 signals a failure, so throw a DataModelException
         */
        if (retVal == -1) {
            throw new DataModelException("Problem getting shutdown status");
        }

        return retVal;
    }

    @Override
    public synchronized int getOSShutdownType() {
        Integer os_shutdown_type = null;
        Object object = null;
        try {
            // The value goes through toString, so an Integer or a numeric String both parse. A
            // null value or non-numeric text lands in the catch and yields 0.
            object = theDataSource.get(OSShutdownType.kOid).getValue();
            os_shutdown_type = Integer.valueOf(object.toString());
            theLogger.debug("getOSSShutdownType() - shutdown_type={}", os_shutdown_type);
        } catch (Exception ex) {
            os_shutdown_type = FAKE_VALUE;
            theLogger.warn("Shutdown type cannot be determined, defaulting to a regular OS shutdown: {}",
                    ex.getMessage());
        }

        return os_shutdown_type;
    }

    public synchronized void setOSShutdownType(int shutdownType) {

        try {
        
        	// An unsuccessful write or a checked failure is only logged, so callers get no signal
        	// that the type was not stored.
        	if (!theDataSource.set(OSShutdownType.kOid, shutdownType).wasSuccessful()) {
		
                theLogger.error("setOSSHutdownType() - Could not write shutdown type {} to permanent storage",
                        shutdownType);
            }		
        } catch (InvalidValueException | InvalidObjectIdException | CommunicationException e) {
            theLogger.error("setOSSHutdownType() - Could not write shutdown type {} to permanent storage: {}",
                    shutdownType, e.getMessage());
        }
    }

    public synchronized boolean isOSHibernationSupported() {
        Integer os_shutdown_type = null;
        boolean hibernationSupported = false;
		Object object = null;
		
        try {
			// Only an exact value of 1 gives true, and null gives false. The catch covers just the
			// two checked exceptions, so non-numeric text lets a NumberFormatException reach the
			// caller.
			object = theDataSource.get(OSHibernationSupport.kOid).getValue();
			if (null != object) {
				os_shutdown_type = Integer.valueOf(object.toString());
				theLogger.debug("getOSSShutdownType() - hibernationSupported={}", os_shutdown_type);
			
            	if (os_shutdown_type == 1)
                	hibernationSupported = true;
        	}
        } catch (InvalidObjectIdException | CommunicationException e) {
            theLogger.warn("OS hibernation support cannot be determined", e.getMessage());
        }

        return hibernationSupported;

    }

    @Override
    public synchronized ISwitchedOutletGroup.OutletGroupCommand getUPSShutdownType() {
        // Maps the inverter shutoff setting to an outlet command: remains off gives OFF_DELAY,
        // restarts after delay gives REBOOT_DELAY, and restarts on power return gives
        // SHUTDOWN_DELAY. A value matching none of these returns null, while any read or parse
        // failure returns SHUTDOWN_DELAY.
        Integer ups_shutdown_type = null;
        ISwitchedOutletGroup.OutletGroupCommand shutdownType = null;

        try {
            ups_shutdown_type = Integer.valueOf(theDataSource.get(InverterShutoffType.kOid).getValue().toString());
            if (InverterShutoffType.kUPSRemainsOff.equals(ups_shutdown_type)) {

                shutdownType = ISwitchedOutletGroup.OutletGroupCommand.OFF_DELAY;

            } else if (InverterShutoffType.kUPSRestartsAfterDelay.equals(ups_shutdown_type)) {

                shutdownType = ISwitchedOutletGroup.OutletGroupCommand.REBOOT_DELAY;

            } else if (InverterShutoffType.kUPSRestartsOnPowerReturn.equals(ups_shutdown_type)) {
                shutdownType = ISwitchedOutletGroup.OutletGroupCommand.SHUTDOWN_DELAY;
            }
        } catch (Exception ex) {
            {
                // fall back to a regular shutdown
                shutdownType = ISwitchedOutletGroup.OutletGroupCommand.SHUTDOWN_DELAY;
                theLogger.warn("Shutdown type cannot be determined, defaulting to a regular shutdown: " + ex);

            }
        }

        return shutdownType;
    }

    @Override
    public synchronized int getOSShutdownDelay() {
        int retDelayVal = this.kDefaultDelayBeforeOSShutdownDelay;

        try {
            // The stored value is read only for comparison. It is rewritten when the computed
            // delay differs; a value not stored yet is written below. A stored value that is not
            // an int lands in the catch and returns the default.
            int storedDelayValue = -1;
            try {
                storedDelayValue = (int) thePermanentStorage.readData(new ComponentID(kOSShutdownerletComponentId),
                    kExecutionDelayKey);
            } catch (StorageEntryException e) {
                // not stored yet
            }

            // The result is the larger of two totals. For example, a shutdown-starting file of 30
            // + 90 = 120 against a largest trigger file of 100 gives 120. With no command files
            // both totals are 0 and 0 is returned; the 60-second default survives only when an
            // exception escapes.
            int commandFileDuration = this.getLargestCommandFileDurationValue();

            int shutdownEventCommandFileDuration = getShutdownEventCmdFileDuration();

            if (shutdownEventCommandFileDuration > commandFileDuration) {
                retDelayVal = shutdownEventCommandFileDuration;
            } else {
                retDelayVal = commandFileDuration;
            }
            // setOSShutdownDelay also logs an execution-delay-changed event. This getter therefore
            // writes storage and emits an event whenever the computed value differs from the
            // stored one, including the first call, when nothing is stored and the comparison is
            // against -1.
            if (retDelayVal != storedDelayValue) {
                setOSShutdownDelay(retDelayVal);
            }

        } catch (Exception e) {
            theLogger.info("unable to retrieve the OS Shutdown Delay information from PS, using default.");
        }

        theLogger.debug("getOSShutdownDelay() - returns: " + retDelayVal + "secs");
        return retDelayVal;
    }

    @Override
    public synchronized void setOSShutdownDelay(int delay) throws DataModelException {
        theLogger.debug(String.format("setDelayBeforeOSShutdown(%s) - called ", delay));

        // A storage failure is logged and swallowed, so the event below is logged even when the
        // write failed, and the declared DataModelException is never thrown here.
        try {
            thePermanentStorage.writeData(new ComponentID(kOSShutdownerletComponentId), kExecutionDelayKey, delay);
        } catch (Exception e) {
            theLogger.info("setDelayBeforeOSShutdown() - Could not write to the permanent storage: ", e);
        }

        if (theEventGenerator == null) {
            theEventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);

        }
        if (theEventGenerator != null) {
            theEventGenerator.logExecutionDelayChangedEvent();
        }
    }

    @Override
    public int getOSShutdownDuration() {

        // Defaults are chosen first and a stored value replaces them when present, so the BackUPS
        // default matters only when the cache is empty and nothing is stored.
        int retDurationVal = kDefaultTotalTimeToExecute;

        // check to see if the IUPSCapabilities is initialized
        if (null == theUPSCapabilities) {
            theUPSCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        }

        if (null != theUPSCapabilities) {
            if (theUPSCapabilities.isBackUPS()) {
                theLogger.debug("Using BackUPS default OS SD Duration");
                retDurationVal = kBackUPSDefaultTotalTimeToExecute;
            }
        }

        if (theCachedOSShutdownDurationValue == null) {
            try {
                // Only a missing entry is caught; a stored value that is not an Integer throws
                // ClassCastException out of this method. The cache is set even after a miss, so
                // the default then sticks until setOSShutdownDuration is called.
                retDurationVal = (int) thePermanentStorage.readData(new ComponentID(kOSShutdownerletComponentId),
                        kTotalExecutionTimeKey);
            } catch (StorageEntryException e) {
                theLogger.info("unable to retrieve the OS Shutdown Duration information from PS, using default.");
            }
            theCachedOSShutdownDurationValue = retDurationVal;
        } else {
            retDurationVal = theCachedOSShutdownDurationValue;
        }

        // Checked first so the message string is built only when debug logging is on.
        if (theLogger.isDebugEnabled()) {
            String newLogStatement = "getOSShutdownDuration() - returns: " + retDurationVal + "secs";
            if (newLogStatement.equals(thePreviousLogStatement) == false) {
                theLogger.debug(newLogStatement);
                thePreviousLogStatement = newLogStatement;
            }
        }

        return retDurationVal;
    }

    @Override
    public void setOSShutdownDuration(int duration) {
        theLogger.debug(String.format("setOSShutdownDuration(%d) - called.", duration));

        try {
            thePermanentStorage.writeData(new ComponentID(kOSShutdownerletComponentId), kTotalExecutionTimeKey,
                    duration);
            // The cache changes only after a successful write, so a failed write leaves the
            // previous cached value in use.
            theCachedOSShutdownDurationValue = duration;

        } catch (Exception e) {
            theLogger.info("setOSShutdownDuration() - Could not write to the permanent storage: ", e);
        }

        // also write the same value to the PCBE outlet group's turn off countdown
        if (theOutletSystem == null) {
            theOutletSystem = DataModelRegistry.getDataModel(IOutletSystem.class);
        }
        if (theOutletSystem != null) {
            ISwitchedOutletGroup pcbeOutletGroup = theOutletSystem.getPCBEOutletGroup();
            if (pcbeOutletGroup != null) {
                logger.debug("set PCBE outlet TurnOffCountdownSetting value to " + duration);
                pcbeOutletGroup.setTurnOffCountdownSetting(duration);
            }
        }

    }

    @Override
    public int getTotalAppAndOSShutdownDuration() {
        // For example, a delay of 120 plus a duration of 180 gives 300 seconds. Calling this can
        // also persist the delay and log an event, as getOSShutdownDelay does.
        int osShutdownDelay = this.getOSShutdownDelay();
        int osShutdownDuration = this.getOSShutdownDuration();
        int totalDurationVal = osShutdownDelay + osShutdownDuration;

        theLogger.debug(String.format("getTotalAppAndOSShutdownDuration() - returns: %d secs (%d + %d)",
                totalDurationVal, osShutdownDelay, osShutdownDuration));
        return totalDurationVal;
    }

    public String getShutdownFileName(Integer shutdownType) throws InvalidValueException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        String retVal = null;
        String keyToUse = null;

        try {
            // Type 0 selects the shutdown executable; any other type, 1 and 2 alike, selects the
            // hibernate executable. A null type throws NullPointerException here, outside the
            // catch.
            if (shutdownType.equals(0)) {
                keyToUse = M11OSShutdown.kShutdownExe;
            } else {
                keyToUse = M11OSShutdown.kHibernateExe;
            }

            retVal = (String) thePermanentStorage.readData(new ComponentID(M11OSShutdown.kOSShutdownerletComponentId),
                    keyToUse);
            theLogger.debug("getShutdownFileName() returns: {}", retVal);
        } catch (StorageEntryException e) {
            // A missing entry becomes InvalidValueException, and the debug exit call below is then
            // skipped.
            theLogger.error("getShutdownFileName:  Cannot retrieve shutdown executable name from permanent storage");
            throw new InvalidValueException("Cannot retrieve shutdown executable name from permanent storage", e);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return retVal;
    }

    @Override
    public void performShutdown(int timeToWaitBeforeShutdown) {
        theLogger.info("performShutdown({}) - called", timeToWaitBeforeShutdown);

        int delay = timeToWaitBeforeShutdown;

        // The wait is raised to at least kHardShutdownDelay: 0 becomes 10, while 45 stays 45.
        if (delay < kHardShutdownDelay) {
            delay = kHardShutdownDelay;
        }

        try {
            Integer shutdownType = FAKE_VALUE;

            // getOSShutdownType never throws and falls back to 0, so an unreadable type runs the
            // shutdown executable.
            shutdownType = getOSShutdownType();
            theLogger.info("performShutdown - shutdownType={}", shutdownType);

            // The runner gets a two-element array: the executable name, then either the power-off
            // flag or an empty string.
            String fileNameToUse[] = new String[2];
            fileNameToUse[0] = getShutdownFileName(shutdownType);
            theLogger.info("performShutdown - shutdown file={}", fileNameToUse[0]);
            fileNameToUse[1] = "";

            if (shutdownType.intValue() == 2) {
                fileNameToUse[1] = kPowerOffFlag;
            }

            DelayedExeRunner r = new DelayedExeRunner(fileNameToUse, delay, "M11OSShutdown");
            r.start();

        } catch (Exception ex) {
            // A missing executable name or any other failure is only logged; no runner is started
            // and the caller is not told.
            theLogger.warn("performShutdown({}) - Exception: {}", timeToWaitBeforeShutdown, ex.getMessage());
        }
    }

    public CommandFile getShutdownStartingCommandFile() {
        return getCommandFile(ShutdownStarting.kOid);
    }

    /**
     * Command files are grouped by event oid string. This returns the first file in the list for
     * that oid, or null when the table is unavailable, the oid has no entry or its list is empty.
     */
    public CommandFile getCommandFile(ObjectId cmdFileOid) {
        CommandFile theShutdownStartingCommandFile = null;
        Hashtable commandFiles = getCommandFiles();
        if (commandFiles != null) {
            Vector theCommandsList = (Vector) commandFiles.get(cmdFileOid.toString());
            if (theCommandsList != null) {
                if (theCommandsList.size() > 0) {
                    theShutdownStartingCommandFile = (CommandFile) theCommandsList.firstElement();
                }
            }
        }

        if (theShutdownStartingCommandFile == null) {
            theLogger.debug("getCommandFile() - returns null");
        } else {
            theLogger.debug(String.format("getCommandFile() - returns cmd file: oid = %s, delay = %d, duration = %d",
                    theShutdownStartingCommandFile.getEventToExecuteOn().toString(),
                    theShutdownStartingCommandFile.getInitialDelay(),
                    theShutdownStartingCommandFile.getPeriodicInterval()));
        }

        return theShutdownStartingCommandFile;
    }

    public void setShutdownEventCmdFileDuration(int theShutdownEventCommandDuration) {
        // Only logs; nothing is stored, and the shutdown-starting duration is still derived from
        // the command file itself.
        theLogger.info(String.format("setShutdownEventCmdFileDuration(%d) - called, This call is not implemanted!!.",
                theShutdownEventCommandDuration));

    }

    public int getShutdownEventCmdFileDuration() {
        int shutdownEventCommandDuration = 0;

        CommandFile theShutdownStartingCommandFile = this.getShutdownStartingCommandFile();
        if (theShutdownStartingCommandFile != null) {
            // The total is the initial delay plus the periodic interval, for example 30 + 90 = 120
            // seconds; it stays 0 when there is no shutdown-starting command file.
            shutdownEventCommandDuration = theShutdownStartingCommandFile.getInitialDelay()
                    + theShutdownStartingCommandFile.getPeriodicInterval();
        }

        theLogger.debug("getShutdownEventCmdFileDuration() - returns: " + shutdownEventCommandDuration + "secs");
        return shutdownEventCommandDuration;

    }

    /**
     * Scans every command file and keeps the one with the largest initial delay plus periodic
     * interval among those whose event oid string is in the trigger list. Exclusions compare
     * ObjectId values with equals, while triggers compare strings. Returns null when the table is
     * unavailable or nothing qualifies.
     */
    public CommandFile getLargestCommandFileDuration(Vector<ObjectId> oidsToExclude) {
        theLogger.debug(String.format("getLargestCommandFileDuration(commandsToExclude=%s) - called", oidsToExclude));
        CommandFile largestCommandFile = null;
        // Starting at -1 lets a matching file with a total of 0 be returned instead of null.
        int largesCmdFileDuration = -1;
        Hashtable commandFiles = getCommandFiles();
        ArrayList shutdownTriggersOids = getShutdownTriggersOids();

        // getShutdownTriggersOids never returns null, so only the command table decides whether
        // the scan runs.
        if (commandFiles != null && shutdownTriggersOids != null) {
            Collection cmdFileLists = commandFiles.values();
            if (cmdFileLists != null) {
                // inspect all command files
                for (Iterator cmdFileListsIterator = cmdFileLists.iterator(); cmdFileListsIterator.hasNext();) {
                    Vector eachCmdFileList = (Vector) cmdFileListsIterator.next();
                    if (cmdFileLists != null) {
                        for (Iterator cmdFilesIterator = eachCmdFileList.iterator(); cmdFilesIterator.hasNext();) {
                            CommandFile eachCommandFile = (CommandFile) cmdFilesIterator.next();

                            ObjectId cmdFileOid = eachCommandFile.getEventToExecuteOn();

                            // skip the excluded events
                            if ((oidsToExclude != null) && oidsToExclude.contains(cmdFileOid)) {
                                theLogger.debug("Skipping Cmd File for oid=" + cmdFileOid);
                                continue;
                            }

                            theLogger.debug(String.format("cmd file: oid = %s, delay = %d, duration = %d", cmdFileOid,
                                    eachCommandFile.getInitialDelay(), eachCommandFile.getPeriodicInterval()));

                            // now check to see if we want to use this cmd file
                            if (shutdownTriggersOids.contains(cmdFileOid.toString())) {
                                theLogger.debug(
                                        "cmd file is associated with an event that triggers a Shutdown, adding to list.");

                                // keep the command file with the largest total duration
                                int commandFileDuration = eachCommandFile.getInitialDelay()
                                        + eachCommandFile.getPeriodicInterval();

                                // The strict comparison keeps the first file met on a tie.
                                // Hashtable iteration order is not defined, so with equal totals
                                // either file may be returned.
                                if (commandFileDuration > largesCmdFileDuration) {
                                    largesCmdFileDuration = commandFileDuration;

                                    largestCommandFile = eachCommandFile;

                                }
                            } else {
                                theLogger.debug(
                                        "cmd file is associated with an event that does NOT triggers a Shutdown, skipping");
                            }
                        }
                    }
                }
            }
        }
        if (largestCommandFile == null) {
            theLogger.debug("getLargestCommandFileDuration() - returns null");
        } else {
            theLogger.debug(String.format(
                    "getLargestCommandFileDuration() - returns cmd file: oid = %s, delay = %d, duration = %d",
                    largestCommandFile.getEventToExecuteOn().toString(), largestCommandFile.getInitialDelay(),
                    largestCommandFile.getPeriodicInterval()));
        }

        return largestCommandFile;
    }

    public CommandFile getLargestCommandFileDuration(boolean excludeShutdownStartingCmdFileEvent) {
        theLogger.debug(String.format("getLargestCommandFileDuration(%b) - called", excludeShutdownStartingCmdFileEvent));
        Vector commandsToExclude = null;

        // True leaves out files on the shutdown-starting event; false leaves nothing out.
        if (excludeShutdownStartingCmdFileEvent == true) {
            commandsToExclude = new Vector();
            commandsToExclude.add(ShutdownStarting.kOid);
        }

        return getLargestCommandFileDuration(commandsToExclude);
    }

    @Override
    public int getLargestCommandFileDurationValue() {
        // Passing false lets the shutdown-starting file compete, since its oid is always in the
        // trigger list; the value is 0 when no file qualifies.
        CommandFile cmdFile = this.getLargestCommandFileDuration(false);

        int retVal = 0;
        if (cmdFile != null) {
            retVal = cmdFile.getInitialDelay() + cmdFile.getPeriodicInterval();
        }

        theLogger.debug("getLargestCommandFileDurationValue() - returns: " + retVal + "secs");

        return retVal;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<VariableBinding> getShutdownTriggers() {
        // Any failure, whether a missing entry, a value of another type or a null value, yields an
        // empty list rather than null.
        ArrayList<VariableBinding> arrayList = new ArrayList();
        try {
            IPermanentStorage permanentStorage = thePermanentStorage;
            Vector<VariableBinding> data = (Vector) permanentStorage.readData(new ComponentID(kShutdownerComponentID),
                    kShutdownTriggersKey);

            for (VariableBinding variableBinding : data) {
                arrayList.add(variableBinding);
            }
        } catch (Exception ex) {
            if (theLogger.isDebugEnabled()) {
                theLogger.debug("Could not load triggers from permanent storage");
            }
        }
        return arrayList;
    }

    public Integer getRuntimeRemainingShutdownThreshold() {
        // The stored value is in minutes, so 3 becomes 180 seconds. The result is cached on the
        // first call, including the default after a missing entry, and only StorageEntryException
        // is caught.
        Integer retVal = kLowRuntimeThresholdDefaultValue * 60;

        if (theCachedLowRuntimeRemainingThresholdvalue == null) {

            try {
                retVal = (Integer) thePermanentStorage.readData(new ComponentID(kMicroLinkPowerSourceComponentID),
                        kLowRuntimeThresholdKey);

                // Integer value is retruned in minutes, so we must multi by 60
                retVal = retVal * 60;
            } catch (StorageEntryException e) {
                theLogger.debug("unable to retrieve the RuntimeRemainingShutdownThreshold information from PS, using default.");
            }
            theCachedLowRuntimeRemainingThresholdvalue = retVal;
        } else {
            retVal = theCachedLowRuntimeRemainingThresholdvalue;
        }

        theLogger.debug("getRuntimeRemainingShutdownThreshold() - returns: " + retVal + "secs");
        return retVal;
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, Vector<CommandFile>> getCommandFiles() {
        // get the list of Command Files
        Hashtable commandFiles = null;
        // Returns null on any failure, including a value that is not a Hashtable; both callers
        // check for null before using it.
        try {

            IDataSource dataSource = theDataSource;
            Object dat = dataSource.get(ListOfCommandObjects.kOid).getValue();
            commandFiles = (Hashtable) dat;
        } catch (Exception e) {
            theLogger.info("getCommandFiles() - unable to retrieve list of command files");
        }
        return commandFiles;
    }

    private ArrayList<String> getShutdownTriggersOids() {
        // Stored trigger oids are collected as strings, skipping null bindings and null oids. The
        // shutdown-starting oid is then always appended, so the list is never empty, and a
        // duplicate of it does not affect contains checks.
        ArrayList<String> oids = new ArrayList();
        ArrayList triggers = this.getShutdownTriggers();

        for (Iterator iterator = triggers.iterator(); iterator.hasNext();) {
            VariableBinding eachTriggerVb = (VariableBinding) iterator.next();
            if (eachTriggerVb != null) {
                ObjectId triggerOid = eachTriggerVb.getObjectId();
                if (triggerOid != null) {
                    oids.add(triggerOid.toString());
                }
            }
        }

        // the Shutdown Starting OID
        oids.add(ShutdownStarting.kOid.toString());

        return oids;
    }

    /**
     * Turns a data source failure into a DataModelException. With throwEx false, only
     * ClassCastException throws and the rest are merely logged in development mode. With throwEx
     * true every path throws, and the first matching type decides the message; deviceNum only
     * appears in that message.
     */
    private void processException(Exception ex, int deviceNum, ObjectId oid, boolean throwEx)
            throws DataModelException {
        if (ex instanceof InvalidValueException) {
            if (M11Debug.Development) {
                M11Debug.log("Invalid value: " + deviceNum + " original exception: " + ex);
            }

            if (throwEx) {
                throw new DataModelException("Invalid value: " + deviceNum + " original exception: " + ex);
            }
        }

        if (ex instanceof InvalidObjectIdException) {
            if (M11Debug.Development) {
                M11Debug.log("Invalid OID: " + oid + " original exception: " + ex);
            }

            if (throwEx) {
                throw new DataModelException("Invalid OID: " + oid + " original exception: " + ex);
            }
        }

        if (ex instanceof CommunicationException) {
            if (M11Debug.Development) {
                M11Debug.log("Communication problem, original exception: " + ex);
            }

            if (throwEx) {
                throw new DataModelException("Communication problem, original exception: " + ex);
            }
        }

        if (ex instanceof ClassCastException) {
            if (M11Debug.Development) {
                M11Debug.log("Value is not an Integer: " + ex);
            }

            // must throw, this is the code feeding back bad data
            throw new DataModelException("Value is not an Integer: " + ex);
        }

        // Unexpected occurred, new type?
        if (M11Debug.Development) {
            M11Debug.log("Unexpected Exception occurred: " + ex);
        }

        if (throwEx) {
            throw new DataModelException("Unexpected Exception occurred: " + ex);
        }
    }
}
