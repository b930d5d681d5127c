package com.meldevo.datamodel;

import java.io.IOException;
import java.util.Date;
import java.util.TreeMap;

/**
 * Energy usage reporting: period, country, cost and CO2 rates, units and persisted cost history.
 */
public interface IEnergyUsageReporting {

    /** Energy usage reporting key */
    String ENERGY_USAGE_REPORTING_KEY = "energyUsageReporting";

    //------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------

    /**
     * Set the Energy Usage reporting period.
     * @param inStartDate Desired start date
     * @param inEndDate Desired end date
     * @throws DataModelException on errors setting the dates
     */
    void setReportingPeriod(Date inStartDate, Date inEndDate) throws DataModelException;

    /**
     * @return The reporting period's start date stored in the model
     */
    Date getReportingPeriodStartDate();

    /**
     * @param inStartDate The start date for the reporting period to set in the model
     */
    void setReportingPeriodStartDate(Date inStartDate);

    /**
     * @return The reporting period's end date stored in the model
     */
    Date getReportingPeriodEndDate();

    /**
     * @param inEndDate The end date for the reporting period to set in the model
     */
    void setReportingPeriodEndDate(Date inEndDate);

    /**
     * @return The PCBE agent install date
     */
    Date getPCBEAgentInstallDate();

    /**
     * Calculate the energy usage statistics for the desired time period.
     * @param inEndTime The end of the time period for which we want to measure energy usage.
     * @return The energy usage report for the desired time period
     * @throws DataModelException When a data model element required to compute the report is not available
     */
    EnergyUsageResult calculateEnergyUsage(Date inEndTime) throws DataModelException;

    /**
     * Calculate the energy usage statistics for the reporting period stored in the model.
     * @return The energy usage report for the reporting period
     * @throws DataModelException When a data model element required to compute the report is not available
     */
    EnergyUsageResult calculateEnergyUsage() throws DataModelException;

    /**
     * Calculate the energy usage statistics of the UPS.
     * @return The energy usage report
     * @throws DataModelException When a data model element required to compute the report is not available
     */
    EnergyUsageResult calculateUPSEnergyUsage() throws DataModelException;

    /**
     * @return the model's current UPS energy usage KWh estimate
     */
    Double getUpsEnergyUsageKiloWattHours();

    /**
     * @return Whether to use the metric system when reporting energy costs.
     */
    boolean isUseMetric();

    /**
     * Set whether metric units are used.
     * @param inBoolean true to use metric units
     * @throws DataModelException on errors setting the units
     */
    void setMetricUnits(boolean inBoolean) throws DataModelException;

    /** @return A Tree Map of the Energy Usage Countries */
    TreeMap<String, EnergyUsageCountry> getCountries();

    /**
     * @return true if the user has edited the cost & co2 emission data.
     */
    boolean isUserData();

    /**
     * @return the country whose energy usage is being estimated.
     */
    EnergyUsageCountry getCountry();

    /**
     * Set the country whose energy usage is to be estimated.
     * @param inCountryName The name of the desired country.
     */
    void setCountry(String inCountryName) throws DataModelException;

    /**
     * @return The cost, in the selected currency, of one KiloWatt Hour for the selected country.
     */
    double getCostPerKWh();

    /**
     * Set the cost, in your chosen currency, per KWh for your selected country.
     * @param inCostPerKWh the cost per KWh to set to the datamodel so that the costs will be reported correctly.
     */
    void setCostPerKWh(double inCostPerKWh) throws DataModelException;

    /**
     * @return The CO2 emission impact, in kilograms, of one KiloWatt Hour for the selected country.
     */
    double getCo2EmissionKilosPerKWh();

    /**
     * Set the CO2 emission impact, in Kilograms, per KWh for your selected country.
     * @param inCO2EmissionKilosPerKWh the CO2 emission per KWh to set to the datamodel so that the emissions will be
     * reported correctly.
     */
    void setCo2EmissionKilosPerKWh(double inCO2EmissionKilosPerKWh) throws DataModelException;

    /**
     * Sets whether the cost & co2 emission data was supplied by the user.
     * @param inUserData user supplied flag.
     */
    void setUserData(boolean inUserData) throws DataModelException;

    /**
     * @return cost history entries
     * @throws IOException if the entries cannot be read
     */
    TreeMap<Date, Double> getCostHistoryEntries() throws IOException;

    /**
     * Sets the accumulated cost history entries.
     * @param accumulated Cost history entries, to be persisted
     * @throws IOException if the entries cannot be written
     * @throws DataModelException on errors setting the entries
     */
    void setCostHistoryEntries(TreeMap<Date, Double> accumulated) throws DataModelException, IOException;

    /**
     * Deletes the energy usage logs.
     * @throws DataModelException on any delete failures
     */
    void deleteLogs() throws DataModelException;
}
