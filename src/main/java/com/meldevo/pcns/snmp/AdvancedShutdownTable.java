package com.meldevo.pcns.snmp;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.snmp.utils.ApcTableVirtualModel;

import java.util.NoSuchElementException;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * A table that uses the APCC definitions of Oids.
 *
 */
public class AdvancedShutdownTable extends ApcTableVirtualModel<MOMutableTableRow> {

    /**
     * Logger.
     */
    private static Logger logger = LogManager.getLogger(AdvancedShutdownTable.class);

    /**
     * Access to configuration info.
     */
    private ConfigurationManager config;

    /**
     * A pcns services container object.
     */
    private ServiceManager services;

    /**
     * Constructor.
     * 
     * @param services the services container object
     */
    public AdvancedShutdownTable(@NonNull ServiceManager services) {
        this.services = services;
        this.config = services.getConfigurationManager();

        // conf properties will be used as table columns
        addColumnType(2, MOAccessImpl.ACCESS_READ_ONLY); // index
        // Column order must match the variables array in getRow and the cases in
        // AdvancedShutdownRow.setValue.
        addColumnType(4, MOAccessImpl.ACCESS_READ_WRITE); // setup_name
        addColumnType(4, MOAccessImpl.ACCESS_READ_ONLY); // ip_addresses
        addColumnType(2, MOAccessImpl.ACCESS_READ_WRITE); // ups_required_for_load
        addColumnType(2, MOAccessImpl.ACCESS_READ_WRITE); // shutdownCommandFileEnabled
        // The file path column has an extra validator checked before the value reaches the row.
        addColumnType(4, MOAccessImpl.ACCESS_READ_WRITE, // shutdownCommandFile
                new FilenameValidator());
        addColumnType(2, MOAccessImpl.ACCESS_READ_WRITE); // shutdownCommandFileDuration
        addColumnType(2, MOAccessImpl.ACCESS_READ_WRITE); // shutdownPowerchuteServer
        addColumnType(2, MOAccessImpl.ACCESS_READ_WRITE); // shutdownOnLostRedundancy
        addColumnType(2, MOAccessImpl.ACCESS_READ_WRITE); // turnOffUps
        addColumnType(2, MOAccessImpl.ACCESS_READ_WRITE); // turnOffSOG
    }

    /**
     * Get row count of the table, it is based on number of sections of shutdown setups in configuration file.
     * 
     * @return integer value representing number of rows.
     */
    @Override
    public int getRowCount() {
        // Looking through sequence of section names, testing them on existence in configuration file
        // until first not found section in sequence
        int index;
        // Sections must be numbered contiguously from 0; a gap ends the count, so setups after it
        // are not exposed. The table never reports more than 100 rows.
        for (index = 0; index < 100; index++) {
            String strSectionName = ConfigurationKeys.getAdvancedSetupKey(index);
            if (!config.containsSection(strSectionName)) {
                break;
            }
        }
        return index;
    }

    /**
     * <code>getRow</code> Get method for a row associated with the given <code>OID</code>. It describes a content of
     * the table cell with the given <code>OID</code>.
     * 
     * @see ApcTableVirtualModel#getRow(OID index)
     * 
     * @param oid the identity of the row
     * @return <code>MOMutableTableRow</code> a MIB object that represents the row associated with the <code>OID</code>
     */
    @Override
    public MOMutableTableRow getRow(OID oid) {
        // Maps the 1-based row OID to its 0-based section; OID 3 reads setup key 2.
        int indexSection = Integer.valueOf(oid.toString()); // SNMP is 1 based, but Config lists are 0 based
        String section = ConfigurationKeys.getAdvancedSetupKey(indexSection - 1);
        if (!config.containsSection(section)) {
            return null;
        }
        // Fields that are missing or fail to convert are left null instead of failing the whole
        // row.
        Variable[] variables = new Variable[11];
        variables[0] = new Gauge32(indexSection);
        try {
            variables[1] = getSafeOctetString(config.getString(section, "setup_name"));
        } catch (ConversionException ex) {
            logger.debug(ex);
        }
        try {
            variables[2] = getSafeOctetString(config.getString(section, "ip_addresses"));
        } catch (ConversionException ex) {
            logger.debug(ex);
        }
        try {
            Integer i = config.getInt(section, "ups_required_for_load");
            variables[3] = new Integer32(i.intValue());
        } catch (ConversionException ex) {
            logger.debug(ex);
        } catch (NoSuchElementException ex) {
            logger.trace(ex);
        }
        try {
            // Booleans are exposed as integers, matching the 1/2 values that setValue accepts.
            variables[4] = getAsInt32(config.getBoolean(section, "shutdownCommandFileEnabled"));
        } catch (ConversionException ex) {
            logger.debug(ex);
        } catch (NoSuchElementException ex) {
            logger.trace(ex);
        }
        try {
            variables[5] = getSafeOctetString(config.getString(section, "shutdownCommandFile"));
        } catch (ConversionException ex) {
            logger.debug(ex);
        }
        try {
            Integer i = config.getInt(section, "shutdownCommandFileDuration");
            variables[6] = new Integer32(i.intValue());
        } catch (ConversionException ex) {
            logger.debug(ex);
        } catch (NoSuchElementException ex) {
            logger.trace(ex);
        }
        try {
            variables[7] = getAsInt32(config.getBoolean(section, "shutdownPowerchuteServer"));
        } catch (ConversionException ex) {
            logger.debug(ex);
        } catch (NoSuchElementException ex) {
            logger.trace(ex);
        }
        try {
            variables[8] = getAsInt32(config.getBoolean(section, "shutdownOnLostRedundancy"));
        } catch (ConversionException ex) {
            logger.debug(ex);
        } catch (NoSuchElementException ex) {
            logger.trace(ex);
        }
        try {
            variables[9] = getAsInt32(config.getBoolean(section, "turnOffUps"));
        } catch (ConversionException ex) {
            logger.debug(ex);
        } catch (NoSuchElementException ex) {
            logger.trace(ex);
        }
        try {
            variables[10] = getAsInt32(config.getBoolean(section, "turnOffSOG"));
        } catch (ConversionException ex) {
            logger.debug(ex);
        } catch (NoSuchElementException ex) {
            logger.trace(ex);
        }

        return new AdvancedShutdownRow(oid, variables, services);
    }
}
