/*
 * Serves two runtime-remaining events as SNMP scalars: index 7 (iBelow) is runtime falling below a
 * threshold, and index 8 (iAbove) is that condition clearing. Each OID maps to a key in the
 * "Events" or "Shutdown" section of the shared config. addSupportedOIDs registers the scalars that
 * exist for this instance's index. getValue reads the mapped key, validateValue adds range checks
 * for the two threshold OIDs, and setValue logs each change through PcnsSNMPData.logSet before
 * writing it back. The inherited index picks the keys in every method, so an instance with any
 * other index registers no scalars.
 */
package com.meldevo.pcns.snmp;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.snmp.utils.ApcSNMPScalar;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Event for remaining runtime whose behaviour splits on the inherited index; the base event
 * supplies the shared OIDs and the config and services fields.
 */
public class PcnsEventRuntimeThreshold extends PcnsEvent {
    private static final Logger logger = LogManager.getLogger(PcnsEventRuntimeThreshold.class);

    // Thresholds live at .8 and .9 below the event's OID
    public OID getCmdFileThresholdOID() {
        final OID oid = this.getOID();
        // Threshold scalars sit under the event's own OID. For example, an event OID X gives
        // X.8.0, where the trailing 0 is the SNMP scalar instance suffix.
        return oid.append(".8.0");
    }
    public OID getShutdownThresholdOID() {
        final OID oid = this.getOID();
        return oid.append(".9.0");
    }

    // If you add another runtime threshold, update these magic numbers
    int iBelow = 7;
    /**
     * Every method compares this value and iBelow (7) with the inherited index. An index that
     * matches neither takes no branch, so its keys stay "" or a result stays unset.
     */
    int iAbove = 8;

    public PcnsEventRuntimeThreshold(final String name, final int index, final @NonNull ServiceManager services) {
        // Forwards straight to the base event and leaves the base's shutdown-enabled setting at
        // its own default.
        super(name, index, services);
    }

    public PcnsEventRuntimeThreshold(final String name, final int index, final boolean shutdownEnabled, final @NonNull ServiceManager services) {
        // Same as the other constructor but passes an explicit shutdown-enabled flag to the base
        // event.
        super(name, index, shutdownEnabled, services);
    }

    @Override
    public void addSupportedOIDs(final Map<OID, MOScalar> map, final PcnsSNMPData secondaryAgent) {
        // Index 7 registers shutdown enable and both thresholds but no command-file delay. Index 8
        // registers the delay but nothing shutdown-related. Only the description is read-only. The
        // shutdown-delay OID is never registered for either index.
        if (this.index == iBelow) {
            // Configuration
            map.put(getDescOID(), new ApcSNMPScalar<OctetString>(getDescOID(), MOAccessImpl.ACCESS_READ_ONLY, secondaryAgent));

            map.put(getEnableLoggingOID(), new ApcSNMPScalar<Integer32>(getEnableLoggingOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));
            map.put(getEnableCommandFileOID(), new ApcSNMPScalar<Integer32>(getEnableCommandFileOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));
            map.put(getCommandFilePathOID(), new ApcSNMPScalar<OctetString>(getCommandFilePathOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));
            map.put(getEnableShutdownOID(), new ApcSNMPScalar<Integer32>(getEnableShutdownOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));
            map.put(getShutdownThresholdOID(), new ApcSNMPScalar<Integer32>(getShutdownThresholdOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));
            map.put(getCmdFileThresholdOID(), new ApcSNMPScalar<Integer32>(getCmdFileThresholdOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));

        } else if (this.index == iAbove) {
            // Configuration
            map.put(getDescOID(), new ApcSNMPScalar<OctetString>(getDescOID(), MOAccessImpl.ACCESS_READ_ONLY, secondaryAgent));

            map.put(getEnableLoggingOID(), new ApcSNMPScalar<Integer32>(getEnableLoggingOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));
            map.put(getEnableCommandFileOID(), new ApcSNMPScalar<Integer32>(getEnableCommandFileOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));
            map.put(getCommandFilePathOID(), new ApcSNMPScalar<OctetString>(getCommandFilePathOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));
            map.put(getCommandFileDelayOID(), new ApcSNMPScalar<Integer32>(getCommandFileDelayOID(), MOAccessImpl.ACCESS_READ_WRITE, secondaryAgent));
        }
    }


    @Override
    public AbstractVariable getValue(final OID oid) {
        logger.trace("getValue");
        AbstractVariable rv = null;

        if (oid.equals(getDescOID())) {
            logger.trace("getValue Description");

            // The bundle is looked up on every read using the JVM default locale. When it is null,
            // the fallback text "event is:" plus the key is returned instead.
            final ResourceBundleWrapper bundle = Utils.getUTF8ResourceBundle("com.meldevo.m11.components.omaha.i18n.OmahaEventDescriptions", Locale.getDefault());
            // This default key is used only when the index is neither 7 nor 8.
            String key = "RunTimeRemainingThreshold";
            if (this.index == iBelow) {
                key = "RunTimeRemaining";
            } else if (this.index == iAbove) {
                key = "RunTimeRemainingCleared";
            }

            if (bundle != null) {
                final String desc = Utils.getResourceString(bundle, key);
                rv = new OctetString(desc);
            } else {
                rv = new OctetString("event is:" + key);
            }

        } else if (oid.equals(getEnableLoggingOID())) {
            logger.trace("getValue Enable Logging");
            // Stays "" for an unexpected index, so the lookup below falls back to its default.
            String logConfig = "";
            if (this.index == iBelow) {
                logConfig = "event_RunTimeRemaining_enableLogging";
            } else if (this.index == iAbove) {
                logConfig = "event_RunTimeRemainingCleared_enableLogging";
            }
            // Logging reads as enabled when the key is absent, because the default passed here is
            // true.
            final Boolean enabled = config.getBoolean("Events", logConfig, Boolean.valueOf(Boolean.TRUE.booleanValue()));
            rv = getBoolean(enabled.booleanValue());

        } else if (oid.equals(getEnableCommandFileOID())) {
            logger.trace("getValue Enable CmdFile");
            String enableCommandFile = "";
            if (this.index == iBelow) {
                // Index 7 reads and writes its command-file keys under the RunTimeRemainingCmdFile
                // prefix, not RunTimeRemaining. setValue uses the same strings, so a set followed
                // by a get sees the same entry.
                enableCommandFile = "event_RunTimeRemainingCmdFile_enableCommandFile";
            } else if (this.index == iAbove) {
                enableCommandFile = "event_RunTimeRemainingCleared_enableCommandFile";
            }
            final Boolean enabled = config.getBoolean("Events", enableCommandFile, Boolean.valueOf(Boolean.TRUE.booleanValue()));
            rv = getBoolean(enabled.booleanValue());

        } else if (oid.equals(getCommandFilePathOID())) {
            logger.trace("getValue CmdFile Path");
            String cmdFilePath = "";
            if (this.index == iBelow) {
                cmdFilePath = "event_RunTimeRemainingCmdFile_commandFilePath";
            } else if (this.index == iAbove) {
                cmdFilePath = "event_RunTimeRemainingCleared_commandFilePath";
            }

            String path;
            try {
                // Three outcomes: a stored path is returned as is, a null lookup becomes an empty
                // string, and a missing or unconvertible entry becomes the literal text "missing".
                path = config.getString("Events", cmdFilePath);
                if (path == null) {
                    path = "";
                }
            } catch (ConversionException | NoSuchElementException exc) {
                path = "missing";
            }

            rv = new OctetString(path);

        } else if (oid.equals(getCommandFileDelayOID())) {
            logger.trace("getValue CmdFileDelay");
            int delay;
            if (this.index == iAbove) {
                final String cmdFileDelay = "event_RunTimeRemainingCleared_commandFileDelay";

                try {
                    // Distinguishes two failures: an unparsable value reads as -1 and an absent
                    // key reads as 0. For example, "abc" gives -1 and no entry gives 0.
                    delay = config.getInt("Events", cmdFileDelay);
                } catch (ConversionException exc) {
                    delay = -1;
                } catch (NoSuchElementException exc) {
                    delay = 0;
                }

                rv = new Integer32(delay);
            }

        } else if (oid.equals(getEnableShutdownOID())) {
            logger.trace("getValue Enable Shutdown");
            if (this.index == iBelow) {
                final String eventEnableShutdown = "event_RunTimeRemaining_enableShutdown";
                boolean enabled;
                try {
                    // No default is passed here, so an absent or unparsable key lands in the
                    // catch. Shutdown then reports as disabled, which is the opposite of the
                    // logging default of true.
                    enabled = config.getBoolean("Events", eventEnableShutdown);
                } catch (NoSuchElementException | ConversionException e) {
                    enabled = false;
                    if(logger.isDebugEnabled()) {
                        logger.debug("Enable Shutdown not specified in the ini file for:" + name);
                    }
                }
                rv = getBoolean(enabled);
            }
        } else if (oid.equals(getShutdownDelayOID())) {
            // Only traces; rv stays null because this event has no shutdown delay.
            logger.trace("getValue ShutdownDelay");

        } else if (oid.equals(getShutdownThresholdOID())) {
            if (this.index == iBelow) {
                final String eventShutdownThreshold = "runtimeRemainingThreshold";

                try {
                    // Thresholds live in the "Shutdown" section rather than "Events". Unparsable
                    // values map to -1 and missing ones to 0, as in the delay branch.
                    final int threshold = config.getInt("Shutdown", eventShutdownThreshold);
                    rv = new Integer32(threshold);
                } catch (ConversionException exc) {
                    rv = new Integer32(-1);
                } catch (NoSuchElementException exc) {
                    rv = new Integer32(0);
                }
            }

        } else if (oid.equals(getCmdFileThresholdOID())) {
            if (this.index == iBelow) {
                final String cmdFileThreshold = "runtimeRemainingCmdFileThreshold";

                try {
                    final int threshold = config.getInt("Shutdown", cmdFileThreshold);
                    rv = new Integer32(threshold);
                }  catch (ConversionException exc) {
                    rv = new Integer32(-1);
                } catch (NoSuchElementException exc) {
                    rv = new Integer32(0);
                }
            }

        } else {
            // Logs the foreign OID and returns null.
            logger.error("This is not our OID" + oid.toString());
        }
        return rv;
    }


    @Override
    public int validateValue(final OID oid, final Variable value) {
        // The base check runs first. Its result is replaced only when it reports the wrong type
        // for one of the two threshold OIDs; any other base result, including success, is returned
        // unchanged.
        int rc = super.validateValue(oid, value);

        // The base class does not know the threshold OIDs, so check them here
        if ((rc == SnmpConstants.SNMP_ERROR_WRONG_TYPE)
             && (oid.equals(getCmdFileThresholdOID())
                 || oid.equals(getShutdownThresholdOID()))
            ) {
                // It must be an int32 between 0 and the maximum
                if (!(value instanceof Integer32)) {
                    rc = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
                } else {
                    final Integer32 v = (Integer32) value;
                    final int val = v.toInt();
                    // 172800 is 48 hours, so thresholds are treated as seconds. For example, 3600
                    // passes, while -5 or 200000 fail with a wrong-value error. A non-Integer32
                    // keeps the wrong-type error.
                    final int max = 172800;  // 2days
                    if ((val >= 0) && (val <= max)) {
                        rc = SnmpConstants.SNMP_ERROR_SUCCESS;  // All's well
                    } else {
                        rc = SnmpConstants.SNMP_ERROR_WRONG_VALUE;
                    }
                }
        }
        return rc;
    }


    @Override
    public int setValue(final OID oid, final AbstractVariable value, final String serverName, final String ip) {
        logger.debug("setValue");
        // Returned unchanged when no branch assigns a code. Examples are an unknown OID, the delay
        // OID on index 7 with an Integer32, and either threshold on index 8.
        int rc = SnmpConstants.SNMP_ERROR_BAD_VALUE; // what do we do if none of if branches match?


        if (oid.equals(getEnableLoggingOID())) {
            String logCfg = "";
            if (this.index == iBelow) {
                logCfg = "event_RunTimeRemaining_enableLogging";
            } else if (this.index == iAbove) {
                logCfg = "event_RunTimeRemainingCleared_enableLogging";
            }
            // setBoolean handles conversion of the incoming variable. With an unexpected index the
            // key is "" and is still passed on.
            rc = setBoolean("Events", logCfg, value, serverName, ip);

        } else if (oid.equals(getEnableCommandFileOID())) {
            String enableCmdFile = "";
            if (this.index == iBelow) {
                enableCmdFile = "event_RunTimeRemainingCmdFile_enableCommandFile";
            } else if (this.index == iAbove) {
                enableCmdFile = "event_RunTimeRemainingCleared_enableCommandFile";
            }
            rc = setBoolean("Events", enableCmdFile, value, serverName, ip);

        } else if (oid.equals(getCommandFilePathOID())) {
            // Anything other than an OctetString, including null, is rejected before any config
            // write.
            if ((value == null) || !(value instanceof OctetString)) {
                rc = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else {
                final OctetString o = (OctetString) value;
                String cmdFilePath = "";
                if (this.index == iBelow) {
                    cmdFilePath = "event_RunTimeRemainingCmdFile_commandFilePath";
                } else if (this.index == iAbove) {
                    cmdFilePath = "event_RunTimeRemainingCleared_commandFilePath";
                }

                // The change is logged with the requesting server name and IP before the config is
                // modified. The log still runs even if the write that follows fails.
                PcnsSNMPData.logSet("Events", cmdFilePath, o.toString(), serverName, ip, services.getApplicationErrorHandler());
                config.setProperty("Events", cmdFilePath, o.toString());
                rc = SnmpConstants.SNMP_ERROR_SUCCESS;
            }

        } else if (oid.equals(getCommandFileDelayOID())) {
            if ((value == null) || !(value instanceof Integer32)) {
                rc = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else if (this.index == iAbove) {
                final String cmdFileDelay = "event_RunTimeRemainingCleared_commandFileDelay";
                final Integer32 v = (Integer32) value;

                PcnsSNMPData.logSet("Events", cmdFileDelay, Integer.toString(v.toInt()), serverName, ip, services.getApplicationErrorHandler());
                // The integer is stored as given. validateValue range-checks only the two
                // thresholds, so no range check applies to the delay.
                config.setProperty("Events", cmdFileDelay, v.toInt());
                rc = SnmpConstants.SNMP_ERROR_SUCCESS;
            }

        } else if (oid.equals(getEnableShutdownOID())) {
            if (this.index == iBelow) {
                final String eventEnableShutdown = "event_RunTimeRemaining_enableShutdown";
                rc = setBoolean("Events", eventEnableShutdown, value, serverName, ip);
            }
        } else if (oid.equals(getShutdownDelayOID())) {
            // Always rejected, because this event exposes no shutdown delay.
            rc = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            // This doesn't exist for this

        } else if (oid.equals(getShutdownThresholdOID())) {
            if ((value == null) || !(value instanceof Integer32)) {
                rc = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else if (this.index == iBelow) {
                final String shutdownThreshold = "runtimeRemainingThreshold";
                final Integer32 v = (Integer32) value;

                PcnsSNMPData.logSet("Shutdown", shutdownThreshold, Integer.toString(v.toInt()), serverName, ip, services.getApplicationErrorHandler());
                // Written to the same "Shutdown" key that getValue reads, so the new threshold is
                // visible on the next get.
                config.setProperty("Shutdown", shutdownThreshold, v.toInt());
                rc = SnmpConstants.SNMP_ERROR_SUCCESS;
            }
        } else if (oid.equals(getCmdFileThresholdOID())) {
            if ((value == null) || !(value instanceof Integer32)) {
                rc = SnmpConstants.SNMP_ERROR_BAD_VALUE;
            } else if (this.index == iBelow) {
                final String cmdFileThreshold = "runtimeRemainingCmdFileThreshold";
                final Integer32 v = (Integer32) value;

                PcnsSNMPData.logSet("Shutdown", cmdFileThreshold, Integer.toString(v.toInt()), serverName, ip, services.getApplicationErrorHandler());
                // Same as the shutdown threshold, but under its own command-file key.
                config.setProperty("Shutdown", cmdFileThreshold, v.toInt());
                rc = SnmpConstants.SNMP_ERROR_SUCCESS;
            }

        } else {
            // Unknown OIDs are logged and fall through to the initial bad-value code.
            logger.error("This is not our OID" + oid.toString());
        }

        return rc;
    }
}
