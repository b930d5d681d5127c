/*
 * Turns SNMP set requests on one row of the advanced shutdown table into configuration changes.
 * The superclass drives a request through commit, which first records the requester, the security
 * name as user and the peer address without its port, and then delegates to the superclass.
 * setValue maps each writable column to one key in the row's configuration section, logs the
 * change through PcnsSNMPData.logSet with that user and address, writes it through the
 * configuration manager, and only then updates the row's own copy of the value.
 */
package com.meldevo.pcns.snmp;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;

import java.nio.charset.StandardCharsets;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * A row that shall be part of the APCC AdvancedShutdownTable.
 *
 */
class AdvancedShutdownRow extends DefaultMOMutableRow2PC {

    private static Logger logger = LogManager.getLogger(AdvancedShutdownRow.class);

    /**
     * user stays empty and address null until the first commit, so any setValue call that runs
     * before a commit logs these starting values.
     */
    private String user = "";
    private String address = null;
    /**
     * Access to configuration info.
     */
    ConfigurationManager config;

    /**
     * A pcns services container object.
     */
    private ServiceManager services;


    /**
     * Creates a new instance of Row
     * 
     * @param oid The identity of the row
     * @param variables the values for the row
     * @param services the services container object
     */
    public AdvancedShutdownRow(OID oid, Variable[] variables, @NonNull ServiceManager services) {
        super(oid, variables);
        this.services = services;
        // The configuration manager is read from services once, here, and every later setValue
        // writes through this same instance.
        this.config = services.getConfigurationManager();
    }


    @Override
    public void commit(SubRequest request, MOTableRow row, int column) {
        logger.debug("commit:" + request);
        // The security name bytes are decoded as UTF-8 on every commit, so user always reflects
        // the latest request handled by this row.
        user = new String(request.getRequest().getSecurityName().getValue(), StandardCharsets.UTF_8);
        // When the source is some other event type, only an error is logged and address keeps
        // whatever the previous commit stored, or null if there was none.
        if (request.getRequest().getSource() instanceof CommandResponderEvent) {
            // snmpv1/2 gets the agents address/port as source
            Address peerAddress = ((CommandResponderEvent) (request.getRequest().getSource())).getPeerAddress();
            if (peerAddress != null) {
                address = peerAddress.toString();
                logger.debug("set request from:" + user + "from " + address);
                // The peer address text has the form host/port, and cutting at the first slash
                // keeps only the host part for the log.
                int separator = address.indexOf("/");
                if (separator != -1) {
                    address = address.substring(0, separator);
                }
            } else {
                // A missing peer address is recorded as an empty string, not null, so later log
                // lines still get a value.
                address = "";
            }
        } else {
            logger.error("commit: different sort of source " + request.getRequest().getSource().getClass());
        }
        // The superclass commit is called last so that user and address are already set when any
        // setValue it triggers logs the change.
        super.commit(request, row, column);
    }


    @Override
    public void setValue(int column, Variable value) {
        boolean updated = false;
        // MINUS is the enumerated SNMP value for false in columns 7 to 10, while 1 stands for
        // true; column 4 uses the literal 2 for the same meaning.
        final int MINUS = 2;
        // The row index OID must be one plain number. For example, OID 3 gives index 3, and the
        // section key is then built from 2, because configuration sections are numbered from zero.
        int index = Integer.valueOf(this.index.toString()); // SNMP is 1 based, but Config lists are 0 based
        logger.debug("Set Value for AdvancedShutdown Row:" + index + column + value);
        String section = ConfigurationKeys.getAdvancedSetupKey(index - 1);
        // Column numbers match the positions in the table's variables array, so 0 (index) and 2
        // (ip_addresses) have no case and fall to default, which leaves updated false and the row
        // unchanged.
        switch (column) {
            case 1: {
                // The instanceof test already rejects null, and a value of any other SNMP type is
                // silently ignored.
                if (value != null && value instanceof OctetString) {
                    String name = "setup_name";
                    PcnsSNMPData.logSet(section, name, ((OctetString) value).toString(), user, address,
                            services.getApplicationErrorHandler());
                    config.setProperty(section, name, ((OctetString) value).toString());
                    updated = true;
                }
                break;
            }
            case 3: { /* ups_required_for_load */
                if (null != value) {
                    if (value instanceof Integer32) {
                        String name = "ups_required_for_load";
                        PcnsSNMPData.logSet(section, name, Integer.toString(((Integer32) value).toInt()),
                                user, address, services.getApplicationErrorHandler());
                        // Numeric columns are stored as ints, while the flag columns below are
                        // stored as the strings "true" and "false".
                        config.setProperty(section, name, ((Integer32) value).toInt());
                        updated = true;
                    }
                }
                break;
            }
            case 4: { /* shutdownCommandFileEnabled */
                if (null != value) {
                    if (value instanceof Integer32) {
                        String name = "shutdownCommandFileEnabled";
                        // Only 1 and 2 are accepted. Any other integer writes nothing and leaves
                        // updated false, so the row keeps its old value.
                        if (((Integer32) value).toInt() == 1) {
                            PcnsSNMPData.logSet(section, name, "true", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "true");
                            updated = true;

                        } else if (((Integer32) value).toInt() == 2) {
                            PcnsSNMPData.logSet(section, name, "false", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "false");
                            updated = true;
                        }
                    }
                }
                break;
            }
            case 5: { /* shutdownCommandFile */
                if (null != value && value instanceof OctetString) {
                    // The OctetString is turned into text, then rejected if it is blank or if
                    // UserFilePathValidator refuses it with its second argument set to true. A
                    // rejected path changes neither the configuration nor the row.
                    String truncatedPath = ((OctetString) value).toString();
                    UserFilePathValidator filePathValidator = new UserFilePathValidator();
                    if (StringUtils.isNotBlank(truncatedPath) && filePathValidator.isValid(truncatedPath, true)) {
                        String name = "shutdownCommandFile";
                        PcnsSNMPData.logSet(section, name, truncatedPath.toString(), user, address,
                                services.getApplicationErrorHandler());
                        config.setProperty(section, name, truncatedPath.toString());
                        updated = true;
                    }
                }
                break;
            }
            case 6: { /* shutdownCommandFileDuration */
                if (null != value) {
                    if (value instanceof Integer32) {
                        String name = "shutdownCommandFileDuration";
                        PcnsSNMPData.logSet(section, name, Integer.toString(((Integer32) value).toInt()),
                                user, address, services.getApplicationErrorHandler());
                        config.setProperty(section, name, ((Integer32) value).toInt());
                        updated = true;
                    }
                }
                break;
            }
            // This column and columns 8 to 10 follow the same pattern as column 4: 1 stores
            // "true", MINUS stores "false", and every other value is dropped.
            case 7: { /* shutdownPowerchuteServer */
                if (null != value) {
                    if (value instanceof Integer32) {
                        String name = "shutdownPowerchuteServer";
                        if (((Integer32) value).toInt() == 1) {
                            PcnsSNMPData.logSet(section, name, "true", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "true");
                            updated = true;

                        } else if (((Integer32) value).toInt() == MINUS) {
                            PcnsSNMPData.logSet(section, name, "false", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "false");
                            updated = true;
                        }
                    }
                }
                break;
            }
            case 8: { /* shutdownOnLostRedundancy */
                if (null != value) {
                    if (value instanceof Integer32) {
                        String name = "shutdownOnLostRedundancy";
                        if (((Integer32) value).toInt() == 1) {
                            PcnsSNMPData.logSet(section, name, "true", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "true");
                            updated = true;

                        } else if (((Integer32) value).toInt() == MINUS) {
                            PcnsSNMPData.logSet(section, name, "false", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "false");
                            updated = true;
                        }
                    }
                }
                break;
            }
            case 9: { /* turnOffUps */
                if (null != value) {
                    if (value instanceof Integer32) {
                        String name = "turnOffUps";
                        if (((Integer32) value).toInt() == 1) {
                            PcnsSNMPData.logSet(section, name, "true", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "true");
                            updated = true;

                        } else if (((Integer32) value).toInt() == MINUS) {
                            PcnsSNMPData.logSet(section, name, "false", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "false");
                            updated = true;
                        }
                    }
                }
                break;
            }
            case 10: { /* turnOffSOG */
                if (null != value) {
                    if (value instanceof Integer32) {
                        String name = "turnOffSOG";
                        if (((Integer32) value).toInt() == 1) {
                            PcnsSNMPData.logSet(section, name, "true", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "true");
                            updated = true;

                        } else if (((Integer32) value).toInt() == MINUS) {
                            PcnsSNMPData.logSet(section, name, "false", user, address,
                                    services.getApplicationErrorHandler());
                            config.setProperty(section, name, "false");
                            updated = true;
                        }
                    }
                }
                break;
            }
            default:
                // nop
        }
        // The row's in-memory value changes only after the configuration was written, so a value
        // that was rejected or went to an unhandled column is never shown back to SNMP readers.
        if (updated) {
            super.setValue(column, value);
        }
    }

}
