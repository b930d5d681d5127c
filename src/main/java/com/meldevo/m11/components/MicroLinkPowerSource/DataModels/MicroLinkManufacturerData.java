/*
 * Reads the UPS manufacturer identity from a MicroLink slave. Model name, SKU, serial number and
 * manufacture date come through the base class's getData, keyed by short usage IDs, for the
 * ManufacturerData collection named in the constructor. Firmware revision and series file info
 * instead query the slave directly, through its own reference and the base class's. Where the code
 * handles a missing or failed read, it returns null, an empty string or a partial string instead
 * of throwing.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.util.Utils;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkManufacturerData extends AbstractCollectionDataModel
    implements IManufacturerData {
    private static Logger logger = LogManager.getLogger(MicroLinkManufacturerData.class);
    /**
     * This is a regex pattern, not a literal: getModelName passes it to replaceAll, so every match
     * in the stored name becomes a space.
     */
    private final static String MODEL_NAME_DELIMITER = "\\x01";
    private final static String kFWRevisionsSeparatorString = " / ";
    /**
     * getFirmwareRevision uses this to read each FQUN found by XPath straight from the slave,
     * outside getData.
     */
    private IMicroLinkSlave theMicrolinkSlave = null;

    public MicroLinkManufacturerData(IMicroLinkSlave microlink_slave_in)
    {
        // The XPath names the ManufacturerData collection this model is bound to.
        super(microlink_slave_in, "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='ManufacturerData']/fqun");
        theMicrolinkSlave = microlink_slave_in;
    }

    public String getModelName() {
        logger.debug("Called getModelName()");
        String value = null;

        IUsageData theData = getData("44");
        if (null != theData)
        {
            // Missing data yields a null name; otherwise the text is trimmed first and then each
            // delimiter match is replaced by a space.
            value = theData.toString().trim().replaceAll(MODEL_NAME_DELIMITER, " ");
        }
        return value;
    }

    public void setModelName(String s) throws DataModelException {
        logger.debug("Called setModelName()");
        setData("44", s);
    }

    public Integer getModelNameMax() {
        logger.debug("Called getModelNameMax()");
        Integer value = null;

        // The max comes back as an Object. Only a Double is converted, truncating toward zero
        // (31.9 becomes 31), and null or any other type gives null.
        Object o = getUsageMax("44");
        if (null != o && o instanceof Double)
        {
            value = ((Double)o).intValue();
        }
        return value;
    }

    @Override
    public String getSku() {
        logger.debug("Called getSku()");
        String value = null;

        IUsageData theData = getData("42");
        if (null != theData)
        {
            value = theData.toString().trim();
        }
        return value;
    }

    @Override
    public String getFirmwareRevision() {
        logger.debug("Called getFirmwareRevision()");
        String fqun = "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='ManufacturerData']//usage[@name='FWVersion_STR']/fqun";
        String[] fwRevisionFQUNs = getFQUNUsingXPath(fqun);
        StringBuffer revisionString = new StringBuffer();
        final int kMaxNumberOfFWRevisionStrings = 2;
        // At most two revision strings are used. Three FQUNs give a count of 2, one gives 1, and
        // none skips the loop so an empty string is returned.
        int reportedNumberOfFwRevisionLines = fwRevisionFQUNs.length > kMaxNumberOfFWRevisionStrings ? kMaxNumberOfFWRevisionStrings : fwRevisionFQUNs.length;
        for(int i = 0;fwRevisionFQUNs.length >= reportedNumberOfFwRevisionLines && i < reportedNumberOfFwRevisionLines; ++i) {
            try {
                // A failed read for one entry is logged and skipped, but the separator below is
                // still added, so a failure on the first of two gives " / B".
                revisionString.append(theMicrolinkSlave.getData(fwRevisionFQUNs[i]).toString().trim());
            }
            catch(CommunicationException e)
            {
                logger.debug("Unable to retrieve FW version index  = " + i);
            }
            // The separator goes between entries only: two good reads give "A / B".
            if(i != reportedNumberOfFwRevisionLines - 1)
                revisionString.append(kFWRevisionsSeparatorString);
        }
        return revisionString.toString();
    }

    public String getSerialNumber() {
        logger.debug("Called getSerialNumber()");
        String value = null;

        IUsageData theData = getData("40");
        if (null != theData)
        {
            value = theData.toString().trim();
        }
        return value;
    }

    public Date getManufactureDate() {
        logger.debug("Called getManufactureDate()");
        Object value = null;
        IUsageData theData;
        Date date = null;

        theData = getData("19");
        // The raw integer is handed to Utils for conversion; a missing usage leaves the date null.
        if (null != theData)
            date = Utils.convertuLDateToJavaDate(theData.toInteger());

        return date;
    }

    @Override
    public String getMicrolinkSeriesFileInfo() {
        String returnValue = "";
        try
        {
            // If the series file info cannot be retrieved, do not throw. Simply return nothing.
            int seriesID = theMicroLinkSlave.getMicrolinkSeriesID();
            int seriesVersion = theMicroLinkSlave.getMicrolinkSeriesDataVersion();
            // Both values must be non-negative, so a -1 from either call leaves the empty string;
            // ID 5 and version 2 give "(5 - 2)".
            if (seriesVersion > -1 && seriesID > -1)
            {
                returnValue = String.format("(%d - %d)", seriesID, seriesVersion);
            }
        } catch (CommunicationException e) {
         logger.debug( "getMicrolinkSeriesFileInfo() - unable to retrieve series file info");
        }
        return returnValue;
    }
}
