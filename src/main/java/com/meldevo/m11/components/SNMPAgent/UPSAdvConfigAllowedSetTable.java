/*
 * Serves an SNMP table of up to four rows listing the values each configuration setting accepts,
 * held in memory as an index-to-row map. The constructor fills the map once through
 * initializeRows, which reads the output, bypass and capability data models. For each row it
 * stores fixed text, a list taken from a data model, or the text of an M11 object id. getRow
 * builds a table row from the stored cells, resolving a value that contains a '.' through
 * M11AvailableValues, and getRowCount gives the map size as the highest valid index.
 */
package com.meldevo.m11.components.SNMPAgent;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.SNMPAgent.Translators.M11AvailableValues;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTableVirtualModel;
import com.meldevo.m11.ds.powersource.configuration.HighTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.LowTransferVoltage;
import com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class UPSAdvConfigAllowedSetTable extends
        ApcTableVirtualModel<MOMutableTableRow> {
    final static Logger logger = LogManager
            .getLogger(UPSAdvConfigAllowedSetTable.class);

    /**
     * Row index to cells: [0] the index as Integer32, [1] the setting's SNMP OID, [2] the
     * allowed-values text, which getRow may overwrite in place.
     */
    Map<Integer, Variable[]> mapping = new HashMap<Integer, Variable[]>();

    public void addMapping(int anIndex, Variable[] aMapping) {
        // The first mapping for an index wins and later calls with that index are ignored, so
        // rerunning initializeRows cannot refresh a row.
        if (!mapping.containsKey(anIndex)) {
            mapping.put(anIndex, aMapping);
        }
    }

    public UPSAdvConfigAllowedSetTable() {
        // Rows are built before the columns are registered, and the wait inside initializeRows
        // blocks this constructor for about five seconds.
        initializeRows();

        addColumnType(2, MOAccessImpl.ACCESS_READ_ONLY);
        addColumnType(6, MOAccessImpl.ACCESS_READ_ONLY);
        addColumnType(4, MOAccessImpl.ACCESS_READ_ONLY);
    }

    /**
     * Build a Variable[] from the parameters
     */
    private Variable[] getRowVariable(int anIndex, OID anId,
            String aValue) {
        Variable[] theValue = new Variable[3];
        theValue[0] = new Integer32(anIndex);
        theValue[1] = anId;
        theValue[2] = new OctetString(aValue);
        return theValue;
    }

    public void initializeRows() {
        IOutputSystem theOs = DataModelRegistry
                .getDataModel(IOutputSystem.class);
        assert (theOs != null);
        IBypassSystem theBs = DataModelRegistry
                .getDataModel(IBypassSystem.class);
        assert (theBs != null);

        // quick timeout to wait for the data model
        try {
            // Gives the data models time to fill before they are read; an interrupt just ends the
            // wait early.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
        }

        boolean theEnableBypassSupported = MIBMap.isEnableBypassSupported();

        ArrayList<String> theHighVoltageSettingsValueNames = null;
        ArrayList<String> theLowVoltageSettingsValueNames = null;
        // The casts require the returned lists to be ArrayList instances at run time.
        theHighVoltageSettingsValueNames = (ArrayList) theOs
                .getSupportedHighVoltageSettingsValueNames();
        theLowVoltageSettingsValueNames = (ArrayList) theOs
                .getSupportedLowVoltageSettingsValueNames();

        String theOutputVoltageSelectionSettingValues = "";
        // If this throws, the value stays empty, so a read-only setting later shows an empty
        // string; Not Configurable appears only when the lookup returns null.
        try {
            theOutputVoltageSelectionSettingValues = theOs
                    .getOutputVoltageSettingValueName();
        }

        catch (Exception theException) {
            logger.error("Problem getting Output Voltage Selection data: "
                    + theException);
        }

        // Capabilities determine whether the output voltage setting is read only.
        // If it is, the current setting value is shown, otherwise the
        // available values are looked up through the OID.
        String theUpsModelName = "";

        IUPSCapabilities theUPSDataModel = DataModelRegistry
                .getDataModel(IUPSCapabilities.class);

        if (null == theUPSDataModel)
        {
            // No rows are added in this case, leaving getRowCount at zero so every getRow call
            // returns null.
            return;
        }

        boolean isUpPortable = true;

        isUpPortable = theUPSDataModel.isOutputVoltageSettingReadonly();

        if (theUPSDataModel != null && isUpPortable) {

            if (theOutputVoltageSelectionSettingValues == null) {
                theUpsModelName = "Not Configurable";
            } else {
                // Drops the unit, so a setting named 230VAC is shown as 230.
                theUpsModelName = (theOutputVoltageSelectionSettingValues
                        .replace("VAC", ""));
            }

            addMapping(1,
                    getRowVariable(1, new OID(".1.3.6.1.4.1.318.1.1.1.5.2.1"),
                            theUpsModelName));

        } else {
            // The setting is configurable, so the row stores the object id's text for getRow to
            // resolve into available values.
            addMapping(
                    1,
                    getRowVariable(1, new OID(".1.3.6.1.4.1.318.1.1.1.5.2.1"),
                            String.valueOf(OutputVoltageSelection.kOid)));
        }

        // if we support enable/disable, then return not configurable...
        if (theEnableBypassSupported) {
            addMapping(2, getRowVariable(2, new OID(".1.3.6.1.4.1.318.1.1.1.5.2.2"), new String("Not Configurable")));
            addMapping(3, getRowVariable(3, new OID(".1.3.6.1.4.1.318.1.1.1.5.2.3"), new String("Not Configurable")));
       }
        else if (theUPSDataModel.isUPSLinkUPSSerialOnly()
                || (theUPSDataModel.isMediumOffer())) {
            // String.valueOf gives the list as bracketed, comma-separated names such as [a, b], or
            // null when no list was returned.
            addMapping(
                    2,
                    getRowVariable(
                            2,
                            new OID(".1.3.6.1.4.1.318.1.1.1.5.2.2"),
                            String.valueOf(theHighVoltageSettingsValueNames)));
            addMapping(
                    3,
                    getRowVariable(
                            3,
                            new OID(".1.3.6.1.4.1.318.1.1.1.5.2.3"),
                            String.valueOf(theLowVoltageSettingsValueNames)));
        } else {
        	addMapping(2,
                getRowVariable(2, new OID(".1.3.6.1.4.1.318.1.1.1.5.2.2"),
                        String.valueOf(HighTransferVoltage.kOid)));
        	addMapping(3,
                getRowVariable(3, new OID(".1.3.6.1.4.1.318.1.1.1.5.2.3"),
                        String.valueOf(LowTransferVoltage.kOid)));  
        }

        addMapping(4, getRowVariable(4, new OID(".1.3.6.1.4.1.318.1.1.1.5.2.5"),
                new String("0 , 30 seconds")));

    }

    public MOMutableTableRow getRow(OID anIndex) {
        // The index OID must be one number such as 3; an index with more sub-identifiers makes
        // parsing throw NumberFormatException.
        int theIndex = Integer.valueOf(anIndex.toString());

        Variable theData[] = mapping.get(theIndex);

        assert (theData != null);

        // Valid indexes run from 1 to the map size, matching keys 1 to 4 from initializeRows.
        if (!(theIndex > 0 && theIndex <= this.getRowCount())) {

            return null;
        }

        // a value containing a '.' is an OID whose available values are looked up
        if (theData[2].toString().contains(".")) {
            ObjectId theId = new ObjectId(String.valueOf(theData[2]));
            // The result is written back into the stored array, so later reads of this row reuse
            // it instead of repeating the lookup, unless its text also contains a '.'.
            Object theValue = M11AvailableValues.retriever.retrieve(theId,
                    Vector.class);
            theData[2] = new OctetString(String.valueOf(theValue));
        }
        return new DefaultMOMutableRow2PC(anIndex, theData);
    }

    @Override
    public int getRowCount() {
        return mapping.size();
    }
}
