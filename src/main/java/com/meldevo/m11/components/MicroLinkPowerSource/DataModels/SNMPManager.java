/*
 * Runs the SNMP agent on its own thread and sends or clears SNMP traps with localized message
 * text. startSNMP stops and joins any running agent before it builds a new one from two config
 * files. restartSNMP merges requests that arrive close together: each call takes a token under
 * restartTokenLock, and only the newest one calls startSNMP once its wait ends. The trap methods
 * act only when an IUPSCapabilities model is registered and isBackUPS is false. They read the text
 * from a resource bundle for the locale in the settings model and pass it to the PcbeTrapGenerator
 * singleton.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.ISNMPManager;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeBaseAgent;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeTrapGenerator;
import com.meldevo.m11.components.SNMPAgent.Util.ApcBaseAgent;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTrapGenerator;
import com.meldevo.util.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OID;

/**
 * Implementation of the ISNMPManager data model.
 */
public class SNMPManager implements ISNMPManager
{
    /**
     * How long each restartSNMP call waits before it may restart the agent.
     */
    private static final int WAIT_FOR_RESTART = 1000; // milliseconds
    private static final String SNMP_MANAGER_THREAD_NAME = "SNMPManagerThread";
    private static final String RESOURCE_BUNDLE_NAME = "com.meldevo.m11.components.http.servlet.I18N.PCBEAgent";
    private static Logger logger = LogManager.getLogger(SNMPManager.class);
    private final Object restartTokenLock = new Object();
    
    private Thread snmpAgentThread = null;
    private PcbeBaseAgent snmpAgent = null;
    /**
     * Counts restart requests during a wait window; it is read and written only under
     * restartTokenLock and is reset to 0 after a restart runs.
     */
    private int restartToken = 0;

    /**
     * Synchronized on the instance, so two starts never overlap. Joining the old thread makes sure
     * its run has ended before the new agent is built, so two agents never run at once.
     */
    public synchronized void startSNMP() {
        logger.debug("startSNMP");

        try {
            // On the first call both fields are null, so nothing is stopped.
            if (null != snmpAgentThread) {
                logger.debug("stop the old one");
                snmpAgent.stop();
                if (snmpAgentThread.isAlive()) {
                    snmpAgentThread.join();
                }
            }

            // Both file paths are relative to the process working directory.
            snmpAgent = new PcbeBaseAgent(new File("SNMP4JAgentBootCount.cfg"), new File("SNMP4JAgentConfig.cfg"));

            snmpAgentThread = new Thread(snmpAgent, SNMP_MANAGER_THREAD_NAME);
            snmpAgentThread.start();
        } catch (IOException ioe) {
            // If the constructor throws, the fields still point to the old, stopped agent and
            // thread.
            logger.error("Unable to start SNMPAgent");
        } catch (InterruptedException e) {
            logger.error(" SNMPAgent: {}", e.getLocalizedMessage());
            // Sets the interrupt flag again so callers can still see it.
            Thread.currentThread().interrupt();
        }

        logger.debug("startSNMP: DONE");
    }

    /**
     * Does nothing until startSNMP has run once. Example: calls A and B arrive 300 ms apart. A
     * gets token 1 and B gets token 2. When A's wait ends it sees 2, which does not match 1, so it
     * returns. B restarts the agent about 1000 ms after it was called. Each caller blocks for
     * about that long.
     */
    public void restartSNMP() {
        logger.debug("restartSNMP");
        if (null != snmpAgentThread) {
            int threadRestartToken;
            // save this restart request locally, and issue a token
            synchronized (restartTokenLock) {
                restartToken++;
                threadRestartToken = restartToken;
                logger.debug("got restart token: {}", threadRestartToken);
            }
            // wait a bit before restarting
            synchronized (restartTokenLock) {
                long target = System.currentTimeMillis() + WAIT_FOR_RESTART;
                // The loop and the recomputed timeout handle wakeups that come before the target
                // time.
                while (System.currentTimeMillis() < target) {
                    try {
                        // wait releases restartTokenLock, so another restartSNMP call can issue a
                        // newer token meanwhile.
                        restartTokenLock.wait(target - System.currentTimeMillis());
                    } catch (InterruptedException e) {
                        logger.error("SNMPAgent: {}", e.getLocalizedMessage());
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // restart only if no newer token has been issued meanwhile
                if (threadRestartToken == restartToken) {
                    logger.debug("do restart. token:{}", threadRestartToken);
                    // startSNMP runs while restartTokenLock is held, so later restart calls block
                    // until the new agent thread has started.
                    startSNMP();
                    restartToken = 0;
                } else {
                    logger.debug("someone else is waiting to restart SNMP. token:{}", threadRestartToken);
                }
            }
        }
    }

    /**
     * Removes the whole SNMP section from the configuration.
     */
    public void cleanINIEntries() {
        logger.debug("cleanINIEntries");
        final ConfigurationService configSvc = ConfigurationService.getInstance();
        configSvc.getConfigurationManager().clearSection("SNMP");
    }

    public void sendShutdownTrap(String detail) {
        sendTrap(PcbeTrapGenerator.pcbeCriticalEventActive, "SNMP.Trigger", detail);
    }

    @Override
    public void sendCommsLostTrap() {
        sendTrap(PcbeTrapGenerator.pcbeComsLost, "SNMP.CommsLost");
    }

    public void sendNewUpdateTrap(String detail) {
        sendTrap(PcbeTrapGenerator.pcbeUpdateAvailableTrap, "SNMP.NewUpdate", detail);
    }

    /**
     * Returns false when the UPS model is missing or isBackUPS is true; otherwise returns what
     * sendSnmpTraps reports. Unlike the other trap methods, this one is not synchronized.
     */
    public boolean sendTestTrap(Vector trapMessages) {
        boolean sendTrap = false;
        IUPSCapabilities ups = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        if (ups != null && !ups.isBackUPS()) {
            String message = getTrapMessage("SNMP.TestTrap");
            final ApcBaseAgent agent = PcbeTrapGenerator.getInstance().getSnmpAgent();
            sendTrap = ApcTrapGenerator.sendSnmpTraps(PcbeTrapGenerator.pcbeTestTrap, message, trapMessages, agent);
        }
        return sendTrap;
    }

    @Override
    public void clearCommsLostTrap() {
        clearTrap(PcbeTrapGenerator.pcbeComsLost, "SNMP.CommsLost");
    }

    /**
     * Passes an empty detail string, so the trap carries only the resource text.
     */
    private synchronized void sendTrap(OID eventOid, String messageResourceBundleKey) {
        sendTrap(eventOid, messageResourceBundleKey, "");
    }

    /**
     * The detail is appended straight after the resource text with no separator. If the model
     * check fails, no trap is sent and nothing is logged.
     */
    private synchronized void sendTrap(OID eventOid, String messageResourceBundleKey, String detailedMessage) {
        IUPSCapabilities ups = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        if (ups != null && !ups.isBackUPS()) {
            logger.debug("Sending SNMP Trap: {}", messageResourceBundleKey);
            String message = getTrapMessage(messageResourceBundleKey);
            try {
                PcbeTrapGenerator.getInstance().startTrap(eventOid, message + detailedMessage);
            }
            catch (NoSuchElementException | ConversionException e)
            {
                logger.error("Could not send trap: {}", e.getMessage());
            }
        }
    }

    private synchronized void clearTrap(OID eventOid, String messageResourceBundleKey) {
        IUPSCapabilities ups = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        if (ups != null && !ups.isBackUPS()) {
            logger.debug("Clearing SNMP Trap: {}", messageResourceBundleKey);
            String message = getTrapMessage(messageResourceBundleKey);

            try {
                PcbeTrapGenerator.getInstance().clearTrap(eventOid, message);
            }
            catch (NoSuchElementException | ConversionException e)
            {
                logger.error("Could not send trap: {}", e.getMessage());
            }
        }
    }

    /**
     * Returns an empty string on any failure, such as a missing key or a missing settings model.
     * The no-fallback control does not fall back to the JVM default locale's bundle.
     */
    private String getTrapMessage(String messageResourceBundleKey) {
        String message = "";
        try {
            final Locale locale = DataModelRegistry.getDataModel(IPCBESettings.class).getLocale();
            ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, locale,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            message = bundle.getString(messageResourceBundleKey);
        }
        catch (Exception e) {
            logger.warn("Could not get trap message text from property files: {}", e.getMessage());
        }
        return message;
    }

}
