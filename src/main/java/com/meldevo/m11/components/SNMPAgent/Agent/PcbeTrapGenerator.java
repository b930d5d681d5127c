/*
 * Schedules, cancels and clears SNMP traps for a few event OIDs, and reads and writes the list of
 * trap receivers under the "SNMP" configuration section. startTrap maps an OID to a key prefix,
 * reads that event's settings, cancels any task already held for the OID and schedules a
 * PcbeTrapGeneratorTask on a two-thread pool, recording the task in activeTraps. clearTrap cancels
 * and removes that task and, when the event is enabled and configured to do so, sends the matching
 * resolved trap. The tasks call back through getInstance, getSnmpAgent and getTrapNMSs with the
 * static storage, so each send uses whatever agent and storage are set when it runs. A single
 * instance is created lazily.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.SNMPAgent.Util.ApcBaseAgent;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPTrapNMS;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPv3User;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTrapGenerator;
import com.meldevo.util.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;

import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;

public class PcbeTrapGenerator extends ApcTrapGenerator {
    private static final Logger logger = LogManager.getLogger(PcbeTrapGenerator.class);

    // trap OID values defined from MIB
    public static OID pcbeCriticalEventActive = new OID(".1.3.6.1.4.1.318.0.790");
    private static OID pcbeCriticalEventResolved = new OID(".1.3.6.1.4.1.318.0.791");

    public static OID pcbeComsLost = new OID(".1.3.6.1.4.1.318.0.792");
    public static OID pcbeComsLostResolved = new OID(".1.3.6.1.4.1.318.0.793");

    public static OID pcbeTestTrap = new OID(".1.3.6.1.4.1.318.0.794");
    /**
     * startTrap treats this trap's event as always enabled, whatever the configuration says.
     */
    public static OID pcbeUpdateAvailableTrap = new OID(".1.3.6.1.4.1.318.0.795");
    // end of trap OID values

    private static PcbeTrapGenerator instance = null;

    /**
     * Incremented by every startTrap call and by each clearTrap call that finds a task, and read
     * through getTrapStateChangeCount.
     */
    private static Integer trapStateChangeCount = 0;

    /**
     * Static so that tasks reach it through getInstance().getSnmpAgent() when they run.
     */
    private static ApcBaseAgent snmpAgent = null;

    /** The agent's permanent storage, where the SNMPv3 passphrases of the receivers are kept sealed. */
    static IPermanentStorage thePermanentStorage = null;

    /**
     * Two threads are shared by every scheduled trap task.
     */
    private ScheduledExecutorService executorService;
    /**
     * Holds at most one task per OID. A start made while the event is disabled still stores a task
     * that is never scheduled.
     */
    private LinkedHashMap<OID, PcbeTrapGeneratorTask> activeTraps; // traps by OID

    /**
     * Static because the static getTrapNMSs uses it, but it is assigned in the constructor, so
     * getTrapNMSs relies on getInstance having run first.
     */
    private static IntRangeSetValidator theSNMPTrapReceiverPortValidator = null;
    private IntRangeSetValidator theSNMPAgentTrapDelayValidator = null;
    private IntRangeSetValidator theSNMPAgentTrapRepeatIntervalValidator = null;
    private IntRangeSetValidator theSNMPAgentTrapRepeatTimesValidator = null;

    private PcbeTrapGenerator() {
        this.executorService = Executors.newScheduledThreadPool(2);
        this.activeTraps = new LinkedHashMap<OID, PcbeTrapGeneratorTask>();

        // According to the comment in getTrapNMSs, a port outside 80 to 44444 falls back to 162.
        theSNMPTrapReceiverPortValidator = new IntRangeSetValidator(162);
        theSNMPTrapReceiverPortValidator.add(80, 44444);

        // The delay, interval and repeat-count validators are built the same way, each allowing 0
        // to 100 with 0 passed to the constructor.
        theSNMPAgentTrapDelayValidator = new IntRangeSetValidator(0);
        theSNMPAgentTrapDelayValidator.add(0, 100);

        theSNMPAgentTrapRepeatIntervalValidator = new IntRangeSetValidator(0);
        theSNMPAgentTrapRepeatIntervalValidator.add(0, 100);

        theSNMPAgentTrapRepeatTimesValidator = new IntRangeSetValidator(0);
        theSNMPAgentTrapRepeatTimesValidator.add(0, 100);
    }

    public static synchronized PcbeTrapGenerator getInstance() {
        logger.debug("PcbeTrapGenerator.getInstance()");
        // The check runs under the class lock, so concurrent first calls create only one instance.
        if (instance == null) {
            instance = new PcbeTrapGenerator();
        }

        return instance;
    }

    /**
     * The instance, keeping the storage given (when not null) for the receivers' passphrases.
     */
    public static synchronized PcbeTrapGenerator getInstance(IPermanentStorage aPermanentStorage) {
        // A null argument keeps the storage set earlier; a later non-null argument replaces it.
        if (aPermanentStorage != null) {
            thePermanentStorage = aPermanentStorage;
        }
        return getInstance();
    }

    public void setSnmpAgent(ApcBaseAgent snmpAgent) {
        PcbeTrapGenerator.snmpAgent = snmpAgent;
    }

    public ApcBaseAgent getSnmpAgent() {
        return PcbeTrapGenerator.snmpAgent;
    }

    public LinkedHashMap<OID, PcbeTrapGeneratorTask> getActiveTraps() {
        return activeTraps;
    }

    /**
     * Start the Trap with the configured settings, or with defaults if they are not configured
     *
     * @param oid where to retrieve the settings
     * @param msg to send
     * @throws NoSuchElementException
     * @throws ConversionException
     */
    public void startTrap(OID oid, String msg) throws NoSuchElementException, ConversionException {
        ConfigurationManager cm = ConfigurationService.getInstance().getConfigurationManager();
        // The prefix forms keys such as "UPSCriticalEvents_Delay" and
        // "UPSCriticalEvents_RepeatTimes".
        String iniEventConfig = getEventIniString(oid);

        try {
            startTrap(oid, msg,
                    cm.getBoolean("SNMP", iniEventConfig  + "_RepeatUntilCleared", false),
                    cm.getInt("SNMP", iniEventConfig  + "_Delay", theSNMPAgentTrapDelayValidator),
                    cm.getInt("SNMP", iniEventConfig  + "_RepeatInterval", theSNMPAgentTrapRepeatIntervalValidator),
                    cm.getInt("SNMP", iniEventConfig  + "_RepeatTimes", theSNMPAgentTrapRepeatTimesValidator));
        } catch (NoSuchElementException | ConversionException e) {
            logger.debug("Trap not configured");
            // If any lookup throws, every setting falls back together: no repeat until cleared, a
            // 1-second delay, a 1-second interval and one send.
            startTrap(oid, msg, false, 1, 1, 1);
        }
    }

    /**
     * Start the Trap with the specified variables
     *
     * @param oid
     * @param msg
     * @param repeatUntilCleared
     * @param delay
     * @param repeatInterval
     * @param repeatTimes
     * @throws NoSuchElementException
     * @throws ConversionException
     */
    public void startTrap(OID oid, String msg, Boolean repeatUntilCleared, Integer delay, Integer repeatInterval, Integer repeatTimes) throws NoSuchElementException, ConversionException {
        logger.debug("sendTrap");
        ConfigurationManager cm = ConfigurationService.getInstance().getConfigurationManager();

        // Counted before the enabled check, so disabled starts also change the count.
        trapStateChangeCount++; // count all calls to sendTrap whether it even results in a TRAP to be sent

        String tmp = getEventIniString(oid);
        boolean enabled = false;
        if (tmp.equalsIgnoreCase("UpdateAvailable")){
            enabled = true;
        } else {
            // The containsKey guard makes a missing "_Enabled" key mean disabled instead of an
            // exception.
            enabled = (cm.containsKey("SNMP", tmp + "_Enabled") && cm.getBoolean("SNMP", tmp + "_Enabled"));
        }

        PcbeTrapGeneratorTask task = null;
        if (enabled) {
            // Cancelling the earlier task keeps a single schedule per OID when an event is
            // restarted.
            task = activeTraps.get(oid);
            if (task != null) {
                task.cancel();
            }

            // scheduleAtFixedRate rejects a non-positive period, so 0 becomes 1 second. A negative
            // interval still reaches the scheduler and ends in the IllegalArgumentException
            // handler.
            if (repeatInterval == 0) {
                logger.debug("Interval can not be zero");
                repeatInterval = 1;
            }

            if (repeatUntilCleared) {
                logger.debug("repeat until cleared");
                // This task has no repeat count, so it sends every repeatInterval seconds until
                // clearTrap or a new startTrap cancels it.
                task = new PcbeTrapGeneratorTask(oid, msg);
                try {
                    // If scheduling throws, the task is still stored below without a future, and
                    // its cancel then does nothing.
                    task.setFuture(executorService.scheduleAtFixedRate(task, delay, repeatInterval, TimeUnit.SECONDS));
                } catch (RejectedExecutionException e) {
                    logger.warn("Rejected: unable to schedule repeating traps: {}", e.getLocalizedMessage());
                } catch (NullPointerException e) {
                    logger.warn("NullPointer: unable to schedule repeating traps: {}", e.getLocalizedMessage());
                } catch (IllegalArgumentException e) {
                    logger.warn("Argument: unable to schedule repeating traps: {}", e.getLocalizedMessage());
                }
            } else {
                logger.debug("repeat {} times", repeatTimes);
                // The task cancels its own future after repeatTimes runs. For example, delay 5,
                // interval 10 and times 3 give sends at 5, 15 and 25 seconds.
                task = new PcbeTrapGeneratorTask(oid, msg, repeatTimes);
                try {
                    task.setFuture(executorService.scheduleAtFixedRate(task, delay, repeatInterval, TimeUnit.SECONDS));
                } catch (RejectedExecutionException e) {
                    logger.warn("Rejected: unable to schedule traps: {}", e.getLocalizedMessage());
                } catch (NullPointerException e) {
                    logger.warn("NullPointer: unable to schedule traps: {}", e.getLocalizedMessage());
                } catch (IllegalArgumentException e) {
                    logger.warn("IllegalArgument: unable to schedule traps: {}", e.getLocalizedMessage());
                }
            }
        } else {
            task = activeTraps.get(oid);
            if (task != null) {
                task.cancel();
            }
            // This unscheduled placeholder still lets a later clearTrap find an entry, count a
            // change and possibly send the clearing trap.
            task = new PcbeTrapGeneratorTask(oid, msg);
        }
        activeTraps.put(oid, task);
    }

    /**
     * Clears an active Trap by cancelling the task
     *
     * @param oid
     * @param msg
     * @throws NoSuchElementException
     * @throws ConversionException
     */
    public void clearTrap(OID oid, String msg) throws NoSuchElementException, ConversionException {
        ConfigurationManager cm = ConfigurationService.getInstance().getConfigurationManager();

        String tmp = getEventIniString(oid);
        // Unlike startTrap, this check gives the UpdateAvailable event no exception, so it depends
        // on configuration here.
        boolean enabled = (cm.containsKey("SNMP", tmp + "_Enabled") && cm.getBoolean("SNMP", tmp + "_Enabled"));

        logger.debug("clearTrap");
        boolean found = false;
        PcbeTrapGeneratorTask task = activeTraps.get(oid);
        if (task != null) {
            found = true;
            task.cancel();
            activeTraps.remove(oid);
            // Counted only when a task existed, unlike startTrap, which counts every call.
            trapStateChangeCount++; // only count actual changes
        } else {
            logger.debug("No trap for this oid");
        }

        if (found && enabled) {
            try {
                // A missing or unreadable "_SendClearingTrap" key surfaces as a
                // NoSuchElementException, which is logged below.
                if (cm.getBoolean("SNMP", tmp + "_SendClearingTrap")) {
                    // The update trap has no clearing OID, so clearing it never sends a trap.
                    OID clearOid = getClearEvent(oid);
                    if (clearOid != null) {
                        // Receivers are read again from configuration for every send.
                        ApcTrapGenerator.sendSnmpTraps(clearOid, msg, getTrapNMSs(thePermanentStorage), snmpAgent);
                    }
                }
            } catch (NoSuchElementException e) {
                logger.error("Errors in the ini file for configuration of Traps: {}", e.getLocalizedMessage());
            }
        } else {
            logger.debug("trap not active");
        }
    }

    /**
     * Retrieves VectorS of ApcSNMPTrapNMS objects that can be used to send TRAPS
     *
     * @return the configured trap receivers
     */
    public static Vector<ApcSNMPTrapNMS> getTrapNMSs(IPermanentStorage permanentStorage) {
        logger.debug("getTrapNMSs");
        Vector<ApcSNMPTrapNMS> v = new Vector<ApcSNMPTrapNMS>();
        ConfigurationManager cm = ConfigurationService.getInstance().getConfigurationManager();

        // The SNMPv3 users are loaded once per call and matched to receivers by profile name.
        Vector<ApcSNMPv3User> userVector = PcbeBaseAgent.getSNMPv3UsersStatic(permanentStorage);

        int numNMS = 1;
        // Receivers are numbered from 1 and read until the first number with no "_Enabled" key. If
        // 1, 2 and 4 exist, receiver 4 is never read.
        while (cm.containsKey("SNMP", "TrapReceiver_" + numNMS + "_Enabled")) {
            // Each receiver has its own try block, so a bad entry is skipped and the following
            // numbers are still read.
            try {
                // Read the Trap Setting from the ini file
                boolean enabled = cm.getBoolean("SNMP", "TrapReceiver_" + numNMS + "_Enabled");
                String nms = cm.getString("SNMP", "TrapReceiver_" + numNMS + "_NMS");
                // with a default setting. If the port in the ini file is not within the validation range, the default port will be used.
                int port = cm.getInt("SNMP", "TrapReceiver_" + numNMS + "_Port", theSNMPTrapReceiverPortValidator);
                String typeString = cm.getString("SNMP", "TrapReceiver_" + numNMS + "_Type");
                String userName = cm.getString("SNMP", "TrapReceiver_" + numNMS + "_ProfileName");
                // valueOf throws IllegalArgumentException for an unknown or missing type, which the
                // catch below handles.
                ApcSNMPTrapNMS.SNMPType typeEnum = ApcSNMPTrapNMS.SNMPType.valueOf(String.valueOf(typeString).toUpperCase());

                ApcSNMPTrapNMS trapNMS = null;

                // An SNMPv3 receiver is added only when its profile name matches a loaded user;
                // otherwise it is logged and left out.
                if (typeEnum.equals(ApcSNMPTrapNMS.SNMPType.V3)) {
                    boolean found = false;
                    for (ApcSNMPv3User item : userVector) {
                        if (item.getName().equals(userName)) {
                            trapNMS = new ApcSNMPTrapNMS(nms, port, typeEnum, userName, enabled, item);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        logger.error("*hardcoded* Undefined SNMPv3 trap receiver: {}", userName);
                    }
                } else {  // SNMPv1 or SNMPv2
                    trapNMS = new ApcSNMPTrapNMS(nms, port, typeEnum, userName, enabled);
                }

                if (trapNMS != null) {
                    v.add(trapNMS);
                }

            } catch (NoSuchElementException | ConversionException | IllegalArgumentException e) {
                logger.error("Unable to create TrapReceover {} from ini because: {}", numNMS, e.getLocalizedMessage());
            }
            // Incremented even after an error, so the loop moves on to the next receiver.
            numNMS++;
        }
        return v;
    }

    /**
     * Writes receivers as numbers 1 to n in vector order, then clears leftover higher numbers.
     * With 3 stored and 2 passed, entries 1 and 2 are rewritten and entry 3 is cleared.
     */
    public static void setTrapNMSs(Vector<ApcSNMPTrapNMS> trapNMSs) {
        logger.debug("setTrapNMSs");

        ConfigurationManager cm = ConfigurationService.getInstance().getConfigurationManager();
        int numNMS = 1;
        for (ApcSNMPTrapNMS o : trapNMSs) {
            cm.setProperty("SNMP", "TrapReceiver_" + numNMS + "_Enabled", o.isEnabled());
            cm.setProperty("SNMP", "TrapReceiver_" + numNMS + "_NMS", o.getNMSip());
            cm.setProperty("SNMP", "TrapReceiver_" + numNMS + "_Port", o.getNMSport());
            cm.setProperty("SNMP", "TrapReceiver_" + numNMS + "_Type", o.getType().toString());
            cm.setProperty("SNMP", "TrapReceiver_" + numNMS + "_ProfileName", o.getProfile());
            numNMS++;
        }

        // Remove any other TRAP NMS entries that might be out there
        while (cm.containsKey("SNMP", "TrapReceiver_" + numNMS + "_NMS")) {
            cm.clearProperty("SNMP", "TrapReceiver_" + numNMS + "_Enabled");

            cm.clearProperty("SNMP", "TrapReceiver_" + numNMS + "_NMS");
            cm.clearProperty("SNMP", "TrapReceiver_" + numNMS + "_Port");
            cm.clearProperty("SNMP", "TrapReceiver_" + numNMS + "_Type");
            cm.clearProperty("SNMP", "TrapReceiver_" + numNMS + "_ProfileName");

            numNMS++;
        }

    }

    public static int getTrapStateChangeCount() {
        return trapStateChangeCount;
    }

    /**
     * Retrieves the Base String of the Trap entry in the config ini for the Trap represented by the oid
     *
     * @param oid
     * @return the base key, or an empty string for an unknown oid
     */
    private String getEventIniString(OID oid) {
        // Only these three OIDs have a prefix. Resolved and test trap OIDs get the empty prefix.
        if (oid.equals(pcbeCriticalEventActive)) {
            return "UPSCriticalEvents";
        } else if (oid.equals(pcbeComsLost)) {
            return "LostCommsEvents";
        } else if (oid.equals(pcbeUpdateAvailableTrap)) {
            return "UpdateAvailable";
        }
        return "";
    }

    /**
     * Retrieves the matching OID for the oid that was passed in
     *
     * @param oid
     * @return the clearing OID, or null if there is none
     */
    private OID getClearEvent(OID oid) {
        // Only the critical event and lost communications traps have a resolved counterpart.
        if (oid.equals(pcbeCriticalEventActive)) {
            return pcbeCriticalEventResolved;
        } else if (oid.equals(pcbeComsLost)) {
            return pcbeComsLostResolved;
        }
        return null;
    }

}
