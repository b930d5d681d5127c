/*
 * Presents a UPS output system to the data model layer. Most readings and settings go through base
 * class helpers keyed by short usage IDs within the OutputSystem collection. Each is...Supported
 * check tests a descriptor whose last segment matches the ID its getter reads. The load threshold
 * takes a second path, an IDataSource addressed by ObjectId, which only works after setDataSource
 * has stored a source. The high and low voltage setting lists are plain fields that the shown code
 * never fills from the device; they are only returned and replaced.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.powersource.output.OutputLoadThreshold;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkOutputSystem extends AbstractCollectionDataModel
    implements IOutputSystem {
    private static Logger logger = LogManager.getLogger(MicroLinkOutputSystem.class);

    /**
     * Shared by getUpsOutputLoadThreshold and setOutputLoadThreshold so that both address one
     * entry.
     */
    private static final ObjectId kOutputLoadThresholdOid = OutputLoadThreshold.kOid;

    /**
     * Per instance, so each instance keeps the data source given to its own setDataSource.
     */
    private IDataSource theM11DataSource = null;
    /**
     * These lists start empty and are replaced, not filled, by their setters. The getters hand
     * back the very list last stored, so a caller's later changes to it show through.
     */
    private List<Integer> highVoltageSettingValues = new ArrayList<Integer>();
    private List<Integer> lowVoltageSettingValues = new ArrayList<Integer>();

    public MicroLinkOutputSystem(IMicroLinkSlave microlink_slave_in) {
        super(microlink_slave_in, "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/fqun");
    }

    public boolean isRealPowerPctSupported() {
        // The descriptor ends in 28, the same usage ID that getRealPowerPct reads.
        boolean returnValue = isOneDescriptorSupportedFQUN("2:4.7.28");
        logger.debug("isRealPowerPctSupported(): " + returnValue);
        return returnValue;
    }

    public Double getRealPowerPct() {
        logger.debug("Called getRealPowerPct");
        Double value = null;
        IUsageData theData = getData("28");
        if (null != theData)
        {
            // The float reading is widened to Double; a missing usage leaves null rather than 0.
            value = theData.toFloat().doubleValue();
        }
        return value;
    }

    public Integer getRealPowerPctDecPointLocation() {
        logger.debug("Called getRealPowerPctDecPointLocation");
        return getUsageDecPointLocation("28");
    }

    public String getRealPowerPctUnits() {
        logger.debug("Called getRealPowerPctUnits");
        return getUsageUnits("28");
    }

    public Double getApparentPowerPct() {
        logger.debug("Called getApparentPowerPct");
        Double value = null;
        IUsageData theData = getData("49");
        if (null != theData)
        {
            value = theData.toFloat().doubleValue();
        }
        return value;
    }

    public Integer getApparentPowerPctDecPointLocation() {
        logger.debug("Called getApparentPowerPctDecPointLocation");
        return getUsageDecPointLocation("49");
    }

    public Double getCurrentAC() {
        logger.debug("Called getCurrentAC");
        Double value = null;
        IUsageData theData = getData("26");
        if (null != theData)
        {
            value = theData.toFloat().doubleValue();
        }
        return value;
    }

    public Integer getCurrentACDecPointLocation() {
        logger.debug("Called getCurrentACDecPointLocation");
        return getUsageDecPointLocation("26");
    }

    public String getCurrentACUnits() {
        logger.debug("Called getCurrentACUnits");
        return getUsageUnits("26");
    }

    @Override
    public boolean isOutputVoltageSupported() {
        boolean returnValue = isOneDescriptorSupportedFQUN("2:4.7.25");
        logger.debug("isOutputVoltageSupported(): " + returnValue);
        return returnValue;
    }

    public Double getOutputVoltageAC() {
        logger.debug("Called getOutputVoltageAC");
        Double value = null;
        IUsageData theData = getData("25");
        if (null != theData)
        {
            value = theData.toFloat().doubleValue();
        }
        return value;
    }

    public Integer getOutputVoltageACDecPointLocation() {
        logger.debug("Called getOutputVoltageACDecPointLocation");
        return getUsageDecPointLocation("25");
    }

    public String getOutputVoltageACUnits() {
        logger.debug("Called getOutputVoltageACUnits");
        return getUsageUnits("25");
    }

    @Override
    public boolean isOutputFrequencySupported() {
        boolean returnValue = isOneDescriptorSupportedFQUN("2:4.7.27");
        logger.debug("isOutputFrequencySupported(): " + returnValue);
        return returnValue;
    }

    public Double getOutputFrequency() {
        logger.debug("Called getOutputFrequency");
        Double value = null;
        IUsageData theData = getData("27");
        if (null != theData)
        {
            value = theData.toFloat().doubleValue();
        }
        return value;
    }

    public Integer getOutputFrequencyDecPointLocation() {
        logger.debug("Called getOutputFrequencyDecPointLocation");
        return getUsageDecPointLocation("27");
    }

    public String getOutputFrequencyUnits() {
        logger.debug("Called getOutputFrequencyUnits");
        return getUsageUnits("27");
    }

    public boolean isOutputVoltageSettingSupported() {
        boolean returnValue = isOneDescriptorSupportedFQUN("2:4.7.2C");
        logger.debug("isOutputVoltageSettingSupported(): " + returnValue);
        return returnValue;
    }

    public ArrayList<String> getSupportedOutputVoltageSettingsValueNames() {
        logger.debug("Called getSupportedOutputVoltageSettingsValueNames");
        // Lists the value names for usage 2C, the same usage the next two methods read and write
        // by name.
        return getSupportedUsageValueNames("2C");
    }

    public String getOutputVoltageSettingValueName() throws DataModelException {
        logger.debug("Called getOutputVoltageSettingValueName");
        return getUsageValueName("2C");
    }

    public void setOutputVoltageSettingByValueName(String inValue) throws DataModelException {
        logger.debug("Called setOutputVoltageSettingByValueName with " + inValue);
        setUsageValueByName("2C", inValue);
    }

    @Override
    public boolean isUpperAcceptableVoltageSupported() {
        boolean returnValue = isOneDescriptorSupportedFQUN("2:4.7.D");
        logger.debug("isUpperAcceptableVoltageSupported(): " + returnValue);
        return returnValue;
    }

    public Integer getUpperAcceptableVoltage() {
        logger.debug("Called getUpperAcceptableVoltage");
        Integer value = null;
        IUsageData theData = getData("D");
        if (null != theData)
        {
            // This returns an Integer, unlike the Double readings above; it is null when the usage
            // is missing.
            value = theData.toInteger();
        }
        return value;
    }

    public void setUpperAcceptableVoltage(int inValue) throws DataModelException {
        logger.debug("Called setUpperAcceptableVoltage with " + inValue);
        // No check against the Min or Max getters is made here before the value is written.
        setData("D", inValue);
    }

    public Double getUpperAcceptableVoltageMin() {
        logger.debug("Called getUpperAcceptableVoltageMin");
        return getUsageMin("D");
    }

    public Double getUpperAcceptableVoltageMax() {
        logger.debug("Called getUpperAcceptableVoltageMax");
        return getUsageMax("D");
    }

    public String getUpperAcceptableVoltageUnits() {
        logger.debug("Called getUpperAcceptableVoltageUnits");
        return getUsageUnits("D");
    }

    @Override
    public boolean isLowerAcceptableVoltageSupported() {
        boolean returnValue = isOneDescriptorSupportedFQUN("2:4.7.E");
        logger.debug("isLowerAcceptableVoltageSupported(): " + returnValue);
        return returnValue;
    }

    public Integer getLowerAcceptableVoltage() {
        logger.debug("Called getLowerAcceptableVoltage");
        Integer value = null;
        IUsageData theData = getData("E");
        if (null != theData)
        {
            value = theData.toInteger();
        }
        return value;
    }

    public void setLowerAcceptableVoltage(int inValue) throws DataModelException {
        logger.debug("Called setLowerAcceptableVoltage with " + inValue);
        setData("E", inValue);
    }

    public Double getLowerAcceptableVoltageMin() {
        logger.debug("Called getLowerAcceptableVoltageMin");
        return getUsageMin("E");
    }

    public Double getLowerAcceptableVoltageMax() {
        logger.debug("Called getLowerAcceptableVoltageMax");
        return getUsageMax("E");
    }

    public String getLowerAcceptableVoltageUnits() {
        logger.debug("Called getLowerAcceptableVoltageUnits");
        return getUsageUnits("E");
    }

    public ArrayList<String> getSupportedSensitivitySettingsValueNames() {
        logger.debug("Called getSupportedSensitivitySettingsValueNames");
        // Unlike the other IDs this one carries a 3: prefix, which is passed to the base class
        // unchanged.
        return getSupportedUsageValueNames("3:25");
    }

    public String getSelectedSensitivitySettingValueName() throws DataModelException {
        logger.debug("Called getSelectedSensitivitySettingValueName");
        return getUsageValueName("3:25");
    }

    public void setSensitivitySettingByValueName(String inValue) throws DataModelException {
        logger.debug("Called setSensitivitySettingByValueName with " + inValue);
        setUsageValueByName("3:25", inValue);
    }

    public List<Integer> getSupportedHighVoltageSettingsValueNames() {
      return highVoltageSettingValues;
    }

    public void setSelectedHighVoltageSettingValueNames(ArrayList<Integer> values) {
      // Stores the caller's list itself; a null argument makes the matching getter return null.
      highVoltageSettingValues = values;
    }

    public List<Integer> getSupportedLowVoltageSettingsValueNames() {
      return lowVoltageSettingValues;
    }

    public void setSelectedLowVoltageSettingValueNames(ArrayList<Integer> values) {
      lowVoltageSettingValues = values;
    }

    public Double getUpsEnergyUsageKiloWattHours() throws DataModelException {
        logger.debug("Called getUpsEnergyUsageKiloWattHours");

        Double upsEnergyUsage = 0.0;
        // Read through a full XPath into the Power2 namespace rather than a short usage ID.
        Long wattHoursValue = getFirstUsageByXPathAsLong("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/namespace[@name='Power2']/usage[@name='Energy_4B']/fqun");

        // The result stays 0.0 unless the watt-hour count is positive, so null, zero and negative
        // counts all report 0.0; 12345 Wh becomes 12.345 kWh.
        if(null != wattHoursValue && wattHoursValue > 0)
        {
        upsEnergyUsage = (double)wattHoursValue / 1000;
        }

        return upsEnergyUsage;
    }

    public int getUpsOutputLoadThreshold() {
        int returnValue = 0;
        Object data = get(kOutputLoadThresholdOid);
        // Anything other than an Integer, including the null that get returns on failure, reports
        // 0.
        if(data instanceof Integer) {
            returnValue = (int)data;
        }

        return returnValue;
    }

    /**
     * The boolean from set is dropped, so a failed write shows only in the error log.
     */
    public void setOutputLoadThreshold(Integer inValue) {
        set(kOutputLoadThresholdOid, inValue);
    }

    public long getSensitivitySettingBFValue() {
        logger.debug("Called getSensitivitySettingBFValue");
        Long value = null;

        try {
            // Every exception is caught and logged at debug level, and a null or failed read is
            // reported as 0.
            value = getFirstUsageByXPathAsLong("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='OutputSystem']/namespace[@name='Power2']/usage[@name='SensitivitySetting_BF']/fqun");
        } catch (Exception e) {
            logger.debug("Could not retrieve SensitivitySetting_BF");
        }

        return (value == null) ? 0 : value;
    }

    /**
     * This must run before get or set, since both call the stored data source directly.
     */
    @Override
    public void setDataSource(IDataSource theM11DataSource) {
        // Assigns this instance's field only.
        this.theM11DataSource = theM11DataSource;
    }

    public Object get(ObjectId oid) {
        Object rtn = null;
        // A null id returns null without touching the data source.
        if(null == oid)
        {
        return rtn;
        }
        try {
            // Unwraps the value from the data source's result; an invalid id or a communication
            // failure is logged, and null is returned.
            rtn = theM11DataSource.get(oid).getValue();
        } catch (InvalidObjectIdException e) {
            logger.error("getObject: InvalidObjectIdException - " + oid.toString());
        } catch (CommunicationException e) {
            logger.error("getObject: CommunicationException - " + oid.toString());
        }
        return rtn;
    }

    public boolean set(ObjectId oid, Object value) {
        boolean success = false;
        // A null id reports failure without calling the data source.
        if(null == oid)
        {
        return success;
        }
        try {
            // Success is whatever the returned result reports. The final catch turns any other
            // exception into false and logs the value as well.
            success = theM11DataSource.set(oid, value).wasSuccessful();
        } catch (InvalidValueException e) {
            logger.error("setObject: InvalidValueException - " + oid.toString());
        } catch (InvalidObjectIdException e) {
            logger.error("setObject: InvalidObjectIdException - " + oid.toString());
        } catch (CommunicationException e) {
            logger.error("setObject: CommunicationException - " + oid.toString());
        } catch (Exception e) {
            logger.error("setObject: " + e.toString() + " OID: " + oid.toString() + " ,VALUE: " + String.valueOf(value));
        }
        return success;
    }
}
