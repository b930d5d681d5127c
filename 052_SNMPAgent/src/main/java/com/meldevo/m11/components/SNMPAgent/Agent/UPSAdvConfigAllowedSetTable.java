/*
 * Exposes a six-row SNMP table in which each row holds a row index, the OID of a UPS configuration
 * setting and a text listing the values that setting accepts. The constructor stores five
 * translators, then fills the row map once with default texts after a three-second pause. On every
 * read, getRow asks the matching translator or the data model again and overwrites the text in the
 * stored array before wrapping that array in a row. The rated output voltage text comes from
 * getAllowedOutputVoltages, which reads the output system and capabilities models from
 * DataModelRegistry.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigHighBypassTransferVoltTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigHighTransferVoltTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigLowBypassTransferVoltTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigLowTransferVoltTranslator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvConfigRatedOutputVoltageTranslator;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTableVirtualModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class UPSAdvConfigAllowedSetTable extends ApcTableVirtualModel<MOMutableTableRow> {
    private static Logger logger = LogManager.getLogger(UPSAdvConfigAllowedSetTable.class);

    private static final String NOT_CONFIGURABLE = "Not Configurable";

    private static final String ALARM_TIMER_RANGE = "0, 30 seconds";

    private static final OID UpsAdvConfigAlarmTimerOID = new OID(".1.3.6.1.4.1.318.1.1.1.5.2.5");

    private SnmpUpsAdvConfigHighTransferVoltTranslator highTransferVoltageTranslator;
    private SnmpUpsAdvConfigLowTransferVoltTranslator lowTransferVoltageTranslator;
    private SnmpUpsAdvConfigRatedOutputVoltageTranslator outputVoltageTranslator;
    private SnmpUpsAdvConfigLowBypassTransferVoltTranslator lowBypassTransferVoltageTranslator;
    private SnmpUpsAdvConfigHighBypassTransferVoltTranslator highBypassTransferVoltageTranslator;

    /**
     * Keyed by row index 1 to 6. Each value is [Integer32 index, OID setting, OctetString allowed
     * values]. getRow replaces element 2 in place, so each read keeps the last text it fetched.
     */
    Map<Integer, Variable[]> mapping;

    /**
     * The first write for an index wins, so a second initializeRows call leaves the existing rows
     * and any texts getRow has already refreshed untouched.
     */
    public void addMapping(int index, Variable[] variables) {

        if (!mapping.containsKey(index)) {
            mapping.put(index, variables);
        }
    }

    public UPSAdvConfigAllowedSetTable(SnmpUpsAdvConfigHighTransferVoltTranslator highTransferVoltageTranslator,
                                       SnmpUpsAdvConfigLowTransferVoltTranslator lowTransferVoltageTranslator,
                                       SnmpUpsAdvConfigRatedOutputVoltageTranslator outputVoltageTranslator,
                                       SnmpUpsAdvConfigHighBypassTransferVoltTranslator highBypassTransferVoltageTranslator,
                                       SnmpUpsAdvConfigLowBypassTransferVoltTranslator lowBypassTransferVoltageTranslator) {


        // The map must exist before initializeRows runs, because initializeRows fills it through
        // addMapping.
        mapping = new HashMap<>();
        // Setup the Translators so that we can get the values
        this.highTransferVoltageTranslator = highTransferVoltageTranslator;
        this.lowTransferVoltageTranslator = lowTransferVoltageTranslator;
        // The translators are assigned before initializeRows because building row 1 can read
        // outputVoltageTranslator when the output voltage setting is read-only.
        this.outputVoltageTranslator = outputVoltageTranslator;
        this.highBypassTransferVoltageTranslator = highBypassTransferVoltageTranslator;
        this.lowBypassTransferVoltageTranslator = lowBypassTransferVoltageTranslator;

        initializeRows();

        // Set these columns to Read Only
        addColumnType(2, MOAccessImpl.ACCESS_READ_ONLY);
        addColumnType(6, MOAccessImpl.ACCESS_READ_ONLY);
        addColumnType(4, MOAccessImpl.ACCESS_READ_ONLY);
    }

    // This method returns the Variable object for the row that we want to update
    private Variable[] getRowVariable(int rowIndex, OID upsAdvConfigName, String defaultValue) {
        // Slot order here, index then setting OID then text, is the layout that getRow reads
        // through rowValue[1] and rowValue[2].
        Variable[] tmpVariable = new Variable[3];
        tmpVariable[0] = new Integer32(rowIndex);
        tmpVariable[1] = upsAdvConfigName;
        tmpVariable[2] = new OctetString(defaultValue);
        return tmpVariable;
    }

    public void initializeRows() {
        // Wait three seconds before reading the translators for the rows
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			logger.warn("Sleep interrupted: {}", e.getMessage());
		    // Restoring the interrupt flag lets callers see the interruption; the rows are still
		    // built.
		    Thread.currentThread().interrupt();
		}
        // The cast holds because getAllowedOutputVoltages only ever returns its String variable.
        addMapping(1, getRowVariable(1, PcbeSNMPData.upsAdvConfigRatedOutputVoltage, (String) getAllowedOutputVoltages()));
        // The voltage rows start as "Not Configurable" and keep that text until their translator
        // returns a non-null list in getRow.
        addMapping(2, getRowVariable(2, PcbeSNMPData.upsAdvConfigHighTransferVolt, NOT_CONFIGURABLE));
        addMapping(3, getRowVariable(3, PcbeSNMPData.upsAdvConfigLowTransferVolt, NOT_CONFIGURABLE));
        // The alarm timer OID matches none of getRow's branches, so this row always reports the
        // fixed range text.
        addMapping(4, getRowVariable(4, UpsAdvConfigAlarmTimerOID, ALARM_TIMER_RANGE));
        addMapping(5, getRowVariable(5, PcbeSNMPData.upsAdvConfigHighBypassTransferVolt, NOT_CONFIGURABLE));
        addMapping(6, getRowVariable(6, PcbeSNMPData.upsAdvConfigLowBypassTransferVolt, NOT_CONFIGURABLE));
    }

    @Override
    public MOMutableTableRow getRow(OID index) {
        MOMutableTableRow r;

        // The index OID's text is parsed as one integer. "3" selects row 3, while a multi-part
        // index such as "3.1" makes parseInt throw NumberFormatException.
        int rowIndex = Integer.parseInt(index.toString());
        Variable[] rowValue = mapping.get(rowIndex);

        // With assertions disabled, an index such as 7 or 0 yields a null array here, but the
        // range check below returns null before the array is used.
        assert (rowValue != null);

        // The map keys are exactly 1 to 6 and the count is 6, so this range test matches the rows
        // that exist.
        if (rowIndex > 0 && rowIndex <= getRowCount()) {
            logger.debug("getRow value[1]: {}, value[2]: {}", rowValue[1], rowValue[2]);

            // Rows are told apart by the setting OID in slot 1. Each branch stores the list's
            // toString form, so a list of 127 and 130 becomes "[127, 130]". A null list leaves the
            // previous text in place.
            if (rowValue[1].equals(PcbeSNMPData.upsAdvConfigHighTransferVolt)) {
                List valueList = highTransferVoltageTranslator.getSupportedHighOutputVoltages();
                if (null != valueList) {
                    rowValue[2] = new OctetString(String.valueOf(valueList));
                }
            } else if (rowValue[1].equals(PcbeSNMPData.upsAdvConfigLowTransferVolt)) {
                List valueList = lowTransferVoltageTranslator.getSupportedLowOutputVoltages();
                if (null != valueList) {
                    rowValue[2] = new OctetString(String.valueOf(valueList));
                }
            } else if (rowValue[1].equals(PcbeSNMPData.upsAdvConfigHighBypassTransferVolt)) {
                List valueList = highBypassTransferVoltageTranslator.getSupportedTransferVoltages();
                if (null != valueList) {
                    rowValue[2] = new OctetString(String.valueOf(valueList));
                }
            } else if (rowValue[1].equals(PcbeSNMPData.upsAdvConfigLowBypassTransferVolt)) {
                List valueList = lowBypassTransferVoltageTranslator.getSupportedTransferVoltages();
                if (null != valueList) {
                    rowValue[2] = new OctetString(String.valueOf(valueList));
                }
            } else if (rowValue[1].equals(PcbeSNMPData.upsAdvConfigRatedOutputVoltage)) {
                // The rated output voltage text is recomputed on every read and needs no null
                // guard, because the method falls back to "Not Configurable".
                rowValue[2] = new OctetString((String) getAllowedOutputVoltages());
            }
            // The row wraps the same array that the map holds.
            r = new DefaultMOMutableRow2PC(index, rowValue);

        } else {
            r = null;
        }
        return r;
    }

    @Override
    public int getRowCount() {
        return mapping.size();
    }

    /**
     * FUNCTION getAllowedOutputVoltages - This function retrieves the allowed output voltages.
     *
     * If the output voltage setting is read only, the value of the output voltage translator is used;
     * otherwise the supported output voltage setting names are used, without "VAC".
     *
     * @return the allowed output voltages, or "Not Configurable" if they are not available
     */
    private Object getAllowedOutputVoltages() {
        // Access the IOutputSystem interface for retrieval of the allowable values.
        final IOutputSystem outputSystemIntfObj = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);

        // Get the UPS capabilities data from the model.
        final IUPSCapabilities upsCapabilitiesObj = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);


        // This default is returned when either data model is missing or when the chosen source
        // yields null.
        String voltages = NOT_CONFIGURABLE;
        if ((null != outputSystemIntfObj)
                && (null != upsCapabilitiesObj)) {

            // When the setting is read-only, the current value from the translator is reported
            // instead of a list of choices.
            if (upsCapabilitiesObj.isOutputVoltageSettingReadonly()) {
                AbstractVariable tmpVoltages = outputVoltageTranslator.getValueSubclassHookMethod();
                if (null != tmpVoltages) {
                    voltages = tmpVoltages.toString();
                }
            } else {
                ArrayList tmpVoltages = outputSystemIntfObj.getSupportedOutputVoltageSettingsValueNames();
                if (null != tmpVoltages) {
                    // The list's text has every "VAC" removed. For example, [220 VAC, 230 VAC]
                    // becomes "[220 , 230 ]", with the spaces left in.
                    voltages = String.valueOf(tmpVoltages).replace("VAC", "");
                }
            }
        }

        if (!(voltages instanceof String)) {
            logger.warn("getAllowedOutputVoltages() should return a String.");
        }

        return voltages;
    }
}
