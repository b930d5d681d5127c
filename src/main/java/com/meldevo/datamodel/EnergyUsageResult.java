package com.meldevo.datamodel;

import java.util.Date;

/**
 * A result class for energy usage calculator results. The report contains start and end dates, the KWh consumed, and the
 * associated cost and CO2 emissions.
 *
 */
public class EnergyUsageResult {
    
    //******************************************************************************
    //
    // Private Members
    //
    //******************************************************************************
    /** starting report date */
    private Date startReportDate;
    /** ending report date */
    private Date endReportDate;
    /** KWh consumed */
    private double consumedKWh;
    /** cost incurred */
    private double costIncurred;
    /** CO2 emitted */
    private double co2Emitted;

    //******************************************************************************
    //
    // Public Methods
    //
    //******************************************************************************
    /**
     * Create an EnergyUsageResult with its properties.
     * @param inStartReportDate starting report date
     * @param inEndReportDate ending report date
     * @param inConsumedKWh KWh consumed
     * @param inCostIncurred cost incurred
     * @param inCO2Emitted CO2 emitted
     */
    public EnergyUsageResult(Date inStartReportDate, Date inEndReportDate, double inConsumedKWh, double inCostIncurred,
            double inCO2Emitted) {
        // Dates are stored by reference, not copied, so changing a passed Date later also changes
        // this result.
        super();
        startReportDate = inStartReportDate;
        endReportDate = inEndReportDate;
        // Cost and CO2 are computed by the caller; this class does not check they agree with the
        // consumed figure.
        consumedKWh = inConsumedKWh;
        costIncurred = inCostIncurred;
        co2Emitted = inCO2Emitted;
    }
    
    /**
     * @return the startReportDate
     */
    public Date getStartReportDate() {
        // Returns the stored Date itself, so callers can mutate this result through it.
        return startReportDate;
    }
    
    /**
     * @return the endReportDate
     */
    public Date getEndReportDate() {
        return endReportDate;
    }
    
    /**
     * @return the consumedKWh
     */
    public double getConsumedKWh() {
        return consumedKWh;
    }
    
    /**
     * @return the costIncurred
     */
    public double getCostIncurred() {
        return costIncurred;
    }
    
    /**
     * @return the co2Emitted
     */
    public double getCo2Emitted() {
        return co2Emitted;
    }

}
