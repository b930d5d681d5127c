package com.meldevo.datamodel;

import java.util.Date;

/**
 *  Interface for manufacturer data
 *
 */
public interface IManufacturerData
{
    /**
     * @return user defined model name of UPS from the ups
     */
    public String getModelName();

    /**
     * @return sku of the UPS which is used as model name if UPS supports
     * setting of modelName else it returns null
     */
    public String getSku();

    /**
     * @return firmware revision of UPS
     */
    public String getFirmwareRevision();

    /**
     * @return manufacture date of UPS
     */
    public Date getManufactureDate();

    /**
     * @return serial Number of UPS
     */
    public String getSerialNumber();

    /**
     * @return max length for UPS model name if supported
     */
    public Integer getModelNameMax();

    /**
     * @param modelName model name of UPS
     * @throws DataModelException
     */
    public void setModelName(
        String modelName)
        throws DataModelException;

    /**
     * @return The Microlink Series File reported for this UPS.
     */
    public String getMicrolinkSeriesFileInfo();
    
    /**
     * Gets the reported series ID.
     * @return The Series ID of the Microlink.
     */
    public String getMicrolinkSeriesID();

}
