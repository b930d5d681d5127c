/*
 * Serves the last battery replacement date as a text date and lets a manager change it. A read
 * takes the battery system's top-level installation date and converts it with dateToSNMPString. A
 * write parses the incoming text with the US short date pattern and stores it as the last battery
 * replacement date. validateValueHookMethod accepts a value only if it parses and is later than
 * the manufacture date. Every hook is synchronized on the instance, so the shared shortForm parser
 * is used by one thread at a time.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * This translator retrieves and sets the last battery replacement date.
 */
public class SnmpUpsBasicBatteryLastReplaceDateTranslator extends SnmpAbstractTranslator 
{
    private static final Logger logger = LogManager.getLogger(SnmpUpsBasicBatteryLastReplaceDateTranslator.class);
    /**
     * DateFormat is not thread-safe, so this parser relies on the synchronized hooks. The US SHORT
     * style reads month/day/two-digit year, for example "3/15/21".
     */
    private final DateFormat shortForm = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
    

    @Override
    protected synchronized AbstractVariable getValueSubclassHookMethod()
    {
        // The value stays null if there is no battery data model or if reading or converting
        // throws.
        OctetString value = null;
        IBatterySystem batterySystemDM = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
        if (batterySystemDM != null)
        {
            try
            {
                // Only the installation date is read here.
                value = dateToSNMPString(batterySystemDM.getTopLevelInstallationDate());
            } catch (Exception e) {
                logger.warn("Problem getting and converting UpsBasicBatteryLastReplaceDate: {}", e.getMessage());
            }
        }
        return value;
    }

    @Override
    protected synchronized void setValueSubclassHookMethod(AbstractVariable value, OID oid, String userName, String ipAddress)
    {
        IBatterySystem batterySystemDM = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
        if (batterySystemDM != null)
        {
            try
            {
                // A parse failure or any other exception skips both the store and the set log, and
                // is logged at error level.
                Date date = shortForm.parse(value.toString());
                batterySystemDM.setLastBatteryReplacementDate(date);
                // Logs the parsed Date's toString form, not the raw text the manager sent.
                PcbeSNMPData.logSet("UpsBasicBatteryLastReplaceDate", date.toString(), userName, ipAddress);
            }
            catch (Exception e)
            {
                logger.error("Unable to set UpsBasicBatteryLastReplaceDate: {}", e.getMessage());
            }
        }
    }
    
    @Override
    protected synchronized int validateValueHookMethod(Variable value)
    {
        // SNMP error status: 3 = badValue, 10 = wrongValue, 0 = noError
        int snmp_error = 3;
        // Type is checked before parsing, so a non-string value gets 10 rather than 3.
        if (! (value instanceof OctetString))
        {
            logger.warn("Value is not OctetString :{}", value);
            snmp_error = 10;
        }
        else
        {
            Date date;
            try
            {
                date = shortForm.parse(value.toString());
                IManufacturerData manufacturerDM = (IManufacturerData)DataModelRegistry.getDataModel(IManufacturerData.class);
                // A result of 0 needs manufacturer data and a date strictly after the manufacture
                // date. For example, with a manufacture date of 1/10/20, the value "1/10/20" stays
                // 3 and "1/11/20" gives 0. Missing manufacturer data also stays 3.
                if (manufacturerDM != null && date.after(manufacturerDM.getManufactureDate()))
                {
                    snmp_error = 0;
                }
                else
                {
                    logger.warn("Validation failed for UpsBasicBatteryLastReplaceDate: invalid manufacture date");
                }
            }
            catch (ParseException e)
            {
                logger.error("Validation failed for UpsBasicBatteryLastReplaceDate: {}", e.getMessage());
            }
        }
        // A parse error falls through with the initial 3.
        return snmp_error;
    }
}
