/*
 * A Runnable that sends one SNMP trap each time it runs. PcnsTrapGenerator creates it, schedules
 * it with scheduleAtFixedRate and then hands it the resulting future through setFuture. Each run
 * re-reads the trap receivers and sends the trap through the shared agent. When the task was built
 * with a repeat count, it cancels its own future once that many runs have happened.
 */
package com.meldevo.pcns.snmp;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.snmp.utils.ApcBaseAgent;
import com.meldevo.pcns.snmp.utils.ApcSNMPTrapNMS;
import com.meldevo.pcns.snmp.utils.ApcTrapGenerator;

import java.util.Vector;
import java.util.concurrent.ScheduledFuture;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;

public class PcnsTrapGeneratorTask implements Runnable {

  private static final Logger log = LogManager.getLogger(PcnsTrapGeneratorTask.class);

  private OID oid;
  private String msg;
  /**
   * Stays null for the constructor without a count, which means the task keeps repeating until
   * cancel() is called.
   */
  private Integer repeats = null;
  private int runCount = 0;
  /**
   * This is null until setFuture is called. While it is null, the repeat limit is not enforced and
   * cancel() does nothing.
   */
  private ScheduledFuture<?> future = null;

  private IPermanentStorage thePermanentStorage;

  private ServiceManager services;

  public PcnsTrapGeneratorTask(
      OID oid,
      String msg,
      IPermanentStorage permanentStorage,
      @NonNull ServiceManager services) {
    super();
    this.oid = oid;
    this.msg = msg;
    this.services = services;
    this.thePermanentStorage = permanentStorage;
  }

  /**
   * use this version when the trap is to be sent a limited number of times
   * 
   * @param oid for trap
   * @param msg for trap
   * @param repeats number of times to send the trap
   * @param permanentStorage used to look up the trap receivers
   * @param services service manager
   */
  public PcnsTrapGeneratorTask(
      OID oid,
      String msg,
      Integer repeats,
      IPermanentStorage permanentStorage,
      @NonNull ServiceManager services) {
    super();
    this.oid = oid;
    this.msg = msg;
    this.repeats = repeats;
    this.services = services;
    this.thePermanentStorage = permanentStorage;
  }

  public void setFuture(ScheduledFuture<?> future) {
    this.future = future;
  }

  public String getMsg() {
    return msg;
  }

  @Override
  public void run() {
    try {
      this.runCount++;
      log.info("run() {} {} repeat:{}", oid, this.msg, this.runCount);

      // The returned instance is discarded. The agent used below comes from the static field set
      // by setSnmpAgent.
      PcnsTrapGenerator.getInstance(this.thePermanentStorage, null);
      ApcBaseAgent snmpAgent = PcnsTrapGenerator.getSnmpAgent();

      // Receivers are rebuilt from configuration on every run, so edits to them apply from the
      // next send.
      Vector<ApcSNMPTrapNMS> nmses =
          PcnsTrapGenerator.getTrapNMSs(this.thePermanentStorage);

      ApcTrapGenerator.sendSnmpTraps(
          this.oid,
          this.msg,
          nmses,
          snmpAgent,
          this.services.getConfigurationManager());

      if (repeats != null && future != null) {
        // For example, with repeats=3 the third run sees runCount 3 and cancels. A count of 0 or
        // less cancels after the first run.
        if (this.runCount >= repeats) {
          log.info("Cancel after " + repeats + " times");
          future.cancel(false);
        }
      }

    } catch (Exception e) {
      log.error("issue:" + e.getLocalizedMessage());
    }
    log.debug("run Done:" + this.runCount);
  }

  public void cancel() {
    if (future != null) {
      // Passing false lets a run that is already in progress finish instead of interrupting it.
      future.cancel(false);
    }

  }

}
