package com.meldevo.m11.components.SNMPAgent.Agent;

import com.meldevo.m11.components.SNMPAgent.Util.ApcBaseAgent;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTrapGenerator;

import java.util.concurrent.ScheduledFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;

/**
 * Generates TRAP on a schedule based on the passed in OID and message
 */
public class PcbeTrapGeneratorTask implements Runnable {
    private static final Logger logger = LogManager.getLogger(PcbeTrapGeneratorTask.class);
    private OID oid;
    private String msg;
    /**
     * Repeat count of 0 or 1 still sends once, since the check runs after the first send.
     */
    private Integer repeats; // The number of times to send the trap (null means repeatUntilCleared)
    private int runCount; // the number of time this was run
    private ScheduledFuture<?> future; // the future schedule returned when scheduled

    /**
     * Repeat Until cleared
     *
     * @param oid
     * @param msg
     */
    public PcbeTrapGeneratorTask(OID oid, String msg) {
        this.repeats = null;
        this.runCount = 0;
        this.future = null;

        this.oid = oid;
        this.msg = msg;
    }

    /**
     * Repeat repeats times
     *
     * @param oid
     * @param msg
     * @param repeats
     */
    public PcbeTrapGeneratorTask(OID oid, String msg, Integer repeats) {
        this.repeats = null;
        this.runCount = 0;
        this.future = null;

        this.oid = oid;
        this.msg = msg;
        this.repeats = repeats;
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
            // Not synchronized; with a fixed-rate schedule a task never runs concurrently with
            // itself.
            runCount++;
            logger.debug("run: {}", runCount);

            ApcBaseAgent sa = PcbeTrapGenerator.getInstance().getSnmpAgent();
            // Receivers are read from configuration on every send, so edits take effect on the
            // next repeat.
            ApcTrapGenerator.sendSnmpTraps(oid, msg, PcbeTrapGenerator.getTrapNMSs(PcbeTrapGenerator.thePermanentStorage), sa);

            // If the future was not yet set when the first run happened, the limit is checked
            // again on later runs.
            if ((this.repeats != null) && (this.future != null) && (runCount >= this.repeats)) {
                logger.debug("Cancel after {} times", repeats);
                future.cancel(false);
            }
        } catch (Exception e) {
            logger.error("issue: {}", e.getLocalizedMessage());
        }
        logger.debug("run Done: {}", runCount);
    }

    public void cancel() {
        if (this.future != null) {
            // false lets a send already under way finish.
            this.future.cancel(false);
        }
    }

}
