package com.meldevo.pcns.snmp;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.snmp.utils.ApcBaseAgent;
import com.meldevo.pcns.snmp.utils.ApcSNMPTrapNMS;
import com.meldevo.pcns.snmp.utils.ApcSNMPv3User;
import com.meldevo.pcns.snmp.utils.ApcTrapGenerator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;

/**
 * PcnsTrapGenerator is singleton responsible for delivering SNMP traps for
 * critical events It maintains a Map of active traps and it stops/starts them,
 * can be configured to deliver multiple times or until cleared
 */
public class PcnsTrapGenerator extends ApcTrapGenerator {

  private static final Logger log = LogManager.getLogger(PcnsTrapGenerator.class);

  /**
   * Each event OID below pairs with a resolved OID (active .779 with resolved .780, and so on);
   * getClearEvent relies on this pairing to pick the clearing trap.
   */
  public static OID pcnsCriticalEventActive = new OID(".1.3.6.1.4.1.318.0.779");
  private static OID pcnsCriticalEventResolved = new OID(".1.3.6.1.4.1.318.0.780");
  public static OID pcnsNetworkComsLost = new OID(".1.3.6.1.4.1.318.0.781");
  private static OID pcnsNetworkComsLostResolved = new OID(".1.3.6.1.4.1.318.0.782");
  public static OID pcnsNMCComsLost = new OID(".1.3.6.1.4.1.318.0.783");
  private static OID pcnsNMCComsLostResolved = new OID(".1.3.6.1.4.1.318.0.784");
  public static OID pcnsTestTrap = new OID(".1.3.6.1.4.1.318.0.785");
  public static OID pcnsUpdateAvailableTrap = new OID(".1.3.6.1.4.1.318.0.786");

  private static PcnsTrapGenerator instance;
  /**
   * Counted on start and on clear of an active trap so callers can detect changes to trap state;
   * it is not synchronized, so concurrent starts and clears may lose increments.
   */
  private static Integer trapStateChangeCount = 0;

  private static ApcBaseAgent snmpAgent = null;

  private IPermanentStorage thePermanentStorage;
  private ServiceManager services;

  /**
   * Two threads serve every scheduled trap task; tasks for different OIDs share this pool.
   */
  ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2);

  /**
   * Keyed by event OID, so at most one task per OID is tracked; a new start for the same OID
   * replaces the old entry.
   */
  LinkedHashMap<OID, PcnsTrapGeneratorTask> activeTraps;

  /**
   * Constructor private single that should use getInstance(storage)
   * 
   * @param permanentStorage used to store data between resets
   * @param sm service manager
   */
  private PcnsTrapGenerator(IPermanentStorage permanentStorage, @NonNull ServiceManager sm) {
    this.thePermanentStorage = permanentStorage;
    this.services = sm;
    activeTraps = new LinkedHashMap<OID, PcnsTrapGeneratorTask>();
  }

  // for testing
  public static synchronized PcnsTrapGenerator setInstance(
      IPermanentStorage permanentStorage,
      ServiceManager sm) {
    log.error("PcnsTrapGenerator.setInstance() should be used for tests only");
    PcnsTrapGenerator.instance = new PcnsTrapGenerator(permanentStorage, sm);
    return PcnsTrapGenerator.instance;
  }

  /**
   * static factory method to get instance
   * 
   * @param permanentStorage used to store data between resets
   * @param sm service manager
   */
  public static synchronized PcnsTrapGenerator getInstance(
      IPermanentStorage permanentStorage,
      ServiceManager sm) {
    log.debug("PcnsTrapGenerator.getInstance()");
    // A null storage never creates the instance, so tasks can call this with null arguments just
    // to read an existing singleton without building one.
    if (PcnsTrapGenerator.instance == null && permanentStorage != null) {
      PcnsTrapGenerator.instance =
          new PcnsTrapGenerator(permanentStorage, sm);
    }

    return PcnsTrapGenerator.instance;
  }

  /**
   * Used during startup to set reference to the agent
   * 
   * @param snmpAgent ApcBaseAgent
   */
  public void setSnmpAgent(ApcBaseAgent snmpAgent) {
    PcnsTrapGenerator.snmpAgent = snmpAgent;
  }

  public static ApcBaseAgent getSnmpAgent() {
    return PcnsTrapGenerator.snmpAgent;
  }

  public LinkedHashMap<OID, PcnsTrapGeneratorTask> getActiveTraps() {
    return this.activeTraps;
  }

  /**
   * checks ini file for repeatUntilCleared,initialDelay,interval,andrepeatTimes creates a
   * PcnsTrapGeneratorTask and hands to Executer as a future
   * 
   * @param oid for trap
   * @param msg msg for trap
   */
  public void startTrap(OID oid, String msg) {

    if (!PcnsTrapGenerator.isSNMPEnabled(this.services)) {
      log.info("startTrap() - SNMP Not Enabled");
      return;
    }

    log.debug("startTrap() - {} {}", oid, msg);
    // Unknown OIDs map to an empty event type, so the ini keys become bare names like "_Delay".
    String eventType = getEventIniString(oid);
    try {
      ConfigurationManager cm = this.services.getConfigurationManager();
      Boolean repeatUntilCleared =
          cm.getBoolean("SNMP", eventType + "_RepeatUntilCleared", false);
      Integer initialDelay = cm.getInt("SNMP", eventType + "_Delay", 0);
      Integer interval = cm.getInt("SNMP", eventType + "_RepeatInterval", 5);
      Integer repeatTimes = cm.getInt("SNMP", eventType + "_RepeatTimes", 1);

      startTrap(oid, msg, repeatUntilCleared, initialDelay, interval, repeatTimes);
    } catch (NoSuchElementException e) {
      log.info("Trap not configured", e);
      // Fallback when any setting is missing: send once after one second.
      startTrap(oid, msg, false, 1, 1, 1);
    }
    return;
  }

  /**
   * checks if trap is enabled then creates a PcnsTrapGeneratorTask and hands to Executer as a
   * future needs to consider how repeats with multiple actives of repeat until cleared and number
   * of time works may work
   * 
   * @param oid for trap
   * @param msg for trap
   * @param repeatUntilCleared boolean
   * @param initialDelay Integer
   * @param interval Integer
   * @param repeatTimes Integer
   */
  public void startTrap(
      OID oid,
      String msg,
      Boolean repeatUntilCleared,
      Integer initialDelay,
      Integer interval,
      Integer repeatTimes) {

    if (!PcnsTrapGenerator.isSNMPEnabled(this.services)) {
      log.info("startTrap() - SNMP not enabled");
      return;
    }
    log.info(
        "startTrap() - {} {} {} {} {} {}",
        oid,
        msg,
        repeatUntilCleared,
        initialDelay,
        interval,
        repeatTimes);
    // Counted even when the event is disabled or its ini settings are bad.
    PcnsTrapGenerator.trapStateChangeCount++;

    String eventType = getEventIniString(oid);
    boolean isEnabled = false;
    try {
      ConfigurationManager cm = this.services.getConfigurationManager();
      // A missing _Enabled key counts as disabled rather than throwing.
      isEnabled =
          cm.containsKey("SNMP", eventType + "_Enabled")
              && cm.getBoolean("SNMP", eventType + "_Enabled");

      PcnsTrapGeneratorTask task = null;

      if (isEnabled) {
        PcnsTrapGeneratorTask existingTask = this.activeTraps.get(oid);
        if (existingTask != null) {
          // Cancelling before rescheduling keeps a restarted event from running two tasks for the
          // same OID.
          existingTask.cancel();
        }

        // add to activeTraps with it running on schedule
        if (interval == 0) {
          log.debug("Interval can not be zero");
          // A zero interval would make scheduleAtFixedRate throw IllegalArgumentException, so it
          // is forced to one second.
          interval = 1;
        }

        // note initialDelay and interval are in seconds
        if (repeatUntilCleared) {
          log.info("repeat until cleared");

          // This task has no repeat limit, so it runs every interval until clearTrap cancels it.
          task = new PcnsTrapGeneratorTask(oid, msg, this.thePermanentStorage, this.services);
          try {
            // If scheduling fails the task is still stored in activeTraps without a future, so a
            // later clearTrap still finds it and can send the clearing trap.
            task.setFuture(
                executorService.scheduleAtFixedRate(
                    task,
                    initialDelay,
                    interval,
                    TimeUnit.SECONDS));
          } catch (RejectedExecutionException
              | NullPointerException
              | IllegalArgumentException e1) {
            log.warn("unable to schedule traps:" + e1.getLocalizedMessage());
          }
        } else {
          log.info("repeat " + repeatTimes + " times");
          // For example repeatTimes 3, delay 0, interval 5 sends at 0, 5 and 10 seconds, and then
          // the task cancels itself.
          task =
              new PcnsTrapGeneratorTask(
                  oid,
                  msg,
                  repeatTimes,
                  this.thePermanentStorage,
                  this.services);
          try {
            task.setFuture(
                executorService.scheduleAtFixedRate(
                    task,
                    initialDelay,
                    interval,
                    TimeUnit.SECONDS));
          } catch (RejectedExecutionException
              | NullPointerException
              | IllegalArgumentException e1) {
            log.warn("unable to schedule traps:" + e1.getLocalizedMessage());
          }
        }

      } else {
        PcnsTrapGeneratorTask existingTask = this.activeTraps.get(oid);
        if (existingTask != null) {
          existingTask.cancel();
        }
        // not enabled: tracked as active but not scheduled
        task = new PcnsTrapGeneratorTask(oid, msg, this.thePermanentStorage, this.services);
      }
      // Disabled events are stored too, so clearing them can still send a clearing trap if
      // _SendClearingTrap is set.
      this.activeTraps.put(oid, task);
    } catch (NoSuchElementException | ConversionException e) {
      log.warn("Something wrong with ini settings for SNMP Traps, not enabled");
    }

  }


  /**
   * cancels any active trap for for this OID and sends any clearing traps
   * 
   * @param oid for event
   * @param msg for event
   */
  public void clearTrap(OID oid, String msg) {
    log.info("clearTrap {} {}", oid, msg);

    boolean foundActiveTrap = false;

    PcnsTrapGeneratorTask task = this.activeTraps.get(oid);

    if (task != null) {
      foundActiveTrap = true;
      task.cancel();
      this.activeTraps.remove(oid);
      PcnsTrapGenerator.trapStateChangeCount++;
    } else {
      log.debug("No trap for this oid");
    }

    // Only an event that was active sends a clearing trap; clearing an unknown OID does nothing
    // more.
    if (foundActiveTrap) {
      try {
        String eventType = getEventIniString(oid);
        ConfigurationManager cm = this.services.getConfigurationManager();
        // Unlike the other settings this read has no default, so a missing key goes to the catch
        // below and no clearing trap is sent.
        if (cm.getBoolean("SNMP", eventType + "_SendClearingTrap")) {
          OID clearOid = getClearEvent(oid);
          // The update-available and test traps have no resolved OID, so clearing them sends
          // nothing.
          if (clearOid != null) {
            Vector<ApcSNMPTrapNMS> nmses = getTrapNMSs(this.thePermanentStorage);
            ApcTrapGenerator.sendSnmpTraps(
                clearOid,
                msg,
                nmses,
                PcnsTrapGenerator.snmpAgent,
                cm);
          }
        }
      } catch (NoSuchElementException | ConversionException e) {
        log.error("Errors in the ini file for configuration of Traps:" + e.getLocalizedMessage());
      }
    } else {
      log.info("trap not active");
    }

  }

  /**
   * get from kefir file TrapNMSs configured
   * 
   * @param permanentStorage for accessing the v3 user list
   * @return Vector<ApcSNMPTrapNMS>
   */
  public static Vector<ApcSNMPTrapNMS> getTrapNMSs(IPermanentStorage permanentStorage) {
    log.debug("getTrapNMSs");

    // build the NMSs from ini and return
    Vector<ApcSNMPTrapNMS> nmses =
        new Vector<ApcSNMPTrapNMS>();

    ConfigurationManager cm = ServiceManager.getInstance().getConfigurationManager();
    Vector<ApcSNMPv3User> snmpv3Users = PcnsBaseAgent.getSNMPv3UsersStatic(permanentStorage, cm);

    int cnt = 1;

    // Receivers are numbered from 1 and read until the first missing _Enabled key, so a gap in the
    // numbering hides all later receivers.
    while (cm.containsKey("SNMP", "TrapReceiver_" + cnt + "_Enabled")) {
      try {
        boolean isEnabled = cm.getBoolean("SNMP", "TrapReceiver_" + cnt + "_Enabled");
        String nms = cm.getString("SNMP", "TrapReceiver_" + cnt + "_NMS");
        int port = cm.getInt("SNMP", "TrapReceiver_" + cnt + "_Port");
        String type = cm.getString("SNMP", "TrapReceiver_" + cnt + "_Type");
        String profileName = cm.getString("SNMP", "TrapReceiver_" + cnt + "_ProfileName");
        ApcSNMPTrapNMS apcSNMPTrapNMS = null;

        // The type string is matched case-insensitively against the enum names; an unknown type
        // throws IllegalArgumentException, which is caught below so only that entry is skipped.
        ApcSNMPTrapNMS.SNMPType snmptype = ApcSNMPTrapNMS.SNMPType.valueOf(type.toUpperCase());

        if (snmptype.equals(ApcSNMPTrapNMS.SNMPType.V3)) {
          // get the matching user

          for (ApcSNMPv3User user : snmpv3Users) {
            // A V3 receiver needs a stored v3 user whose name equals its profile name; without one
            // the receiver is left out.
            if (user.getName().equals(profileName)) {
              apcSNMPTrapNMS =
                  new ApcSNMPTrapNMS(
                      nms,
                      port,
                      snmptype,
                      profileName,
                      isEnabled,
                      user);
              break;
            }
          }
          if (apcSNMPTrapNMS == null) {
            log.error("*hardcoded* Undefined SNMPv3 trap receiver :" + profileName);
          }
        } else {
          apcSNMPTrapNMS =
              new ApcSNMPTrapNMS(
                  nms,
                  port,
                  snmptype,
                  profileName,
                  isEnabled);
        }
        if (apcSNMPTrapNMS != null) {
          nmses.add(apcSNMPTrapNMS);
        }
      } catch (ConversionException | IllegalArgumentException e) {
        // A bad entry is skipped, but the loop still moves on to the next number.
        log.error("Unable to create TrapReceover " + cnt + " from ini becasue:"
            + e.getLocalizedMessage());
      }
      cnt++;
    }

    return nmses;
  }



  /**
   * Sets the nmses in the Kefir file
   *
   * @param nmses Vector<ApcSNMPTrapNMS>
   */
  @SuppressWarnings("deprecation")
  public static void setTrapNMSs(Vector<ApcSNMPTrapNMS> nmses) {
    log.debug("setTrapNMSs");
    int i = 1;
    ConfigurationManager cm = ServiceManager.getInstance().getConfigurationManager();
    Iterator<ApcSNMPTrapNMS> it = nmses.iterator();

    while (it.hasNext()) {
      ApcSNMPTrapNMS nms = it.next();
      // Entries are rewritten densely from index 1 in the vector's order, matching how getTrapNMSs
      // reads them.
      cm.setProperty("SNMP", "TrapReceiver_" + i + "_Enabled", nms.isEnabled());
      cm.setProperty("SNMP", "TrapReceiver_" + i + "_NMS", nms.getNMSip());
      cm.setProperty("SNMP", "TrapReceiver_" + i + "_Port", nms.getNMSport());
      cm.setProperty("SNMP", "TrapReceiver_" + i + "_Type", nms.getType().toString());
      cm.setProperty("SNMP", "TrapReceiver_" + i + "_ProfileName", nms.getProfile());
      i++;
    }

    // now go until the key not in the config
    while (cm.containsKey("SNMP", "TrapReceiver_" + i + "_NMS")) {
      cm.clearProperty("SNMP", "TrapReceiver_" + i + "_Enabled");
      cm.clearProperty("SNMP", "TrapReceiver_" + i + "_NMS");
      cm.clearProperty("SNMP", "TrapReceiver_" + i + "_Port");
      cm.clearProperty("SNMP", "TrapReceiver_" + i + "_Type");
      cm.clearProperty("SNMP", "TrapReceiver_" + i + "_ProfileName");
      i++;
    }

  }

  public static int getTrapStateChangeCount() {
    return trapStateChangeCount;
  }

  private String getEventIniString(OID oid) {
    String eventType = "";

    if (oid.equals(pcnsCriticalEventActive)) {
      eventType = "UPSCriticalEvents";
    } else if (oid.equals(pcnsNetworkComsLost) || oid.equals(pcnsNMCComsLost)) {
      eventType = "LostCommsEvents";
    } else if (oid.equals(pcnsUpdateAvailableTrap)) {
      eventType = "UpdateAvailable";
    }
    return eventType;
  }

  private OID getClearEvent(OID oid) {
    OID returnOID = null;
    if (oid.equals(pcnsCriticalEventActive)) {
      returnOID = pcnsCriticalEventResolved;
    } else if (oid.equals(pcnsNetworkComsLost)) {
      returnOID = pcnsNetworkComsLostResolved;
    } else if (oid.equals(pcnsNMCComsLost)) {
      returnOID = pcnsNMCComsLostResolved;
    }

    return returnOID;
  }



  /**
   * SNMP counts as enabled only when the SNMP section exists; any error while checking is treated
   * as disabled.
   */
  public static boolean isSNMPEnabled(ServiceManager sm) {
    try {
      if (!sm.getConfigurationManager().containsSection("SNMP")) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }
}
