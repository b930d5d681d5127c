package com.meldevo.datamodel;

/**
 * A class for holding country-specific energy usage data.
 *
 */
public class EnergyUsageCountry {
    
    //******************************************************************************
    //
    // Private Members
    //
    //******************************************************************************
    /** ISO 3166 country code */
    private String iso3166CountryCode;
    /** country name */
    private String countryName;
    /** ISO 4217 equivalent currency code */
    private String iso4217CurrencyCode;
    /** currency symbol */
    private String currencySymbol;
    /** is the currency symbol displayed on the left of the results? */
    private boolean displayedOnLeft;
    /** default cost per KWh */
    private double defaultCostKWh;
    /** default CO2 emissions per KWh */
    private double defaultCO2EmissionKWh;

    //******************************************************************************
    //
    // Public Methods
    //
    //******************************************************************************
    /**
     * Create an EnergyUsageCountry with its properties.
     * @param inCountryCode ISO 3166 country code
     * @param inCountry country name
     * @param inCurrencyCode ISO 4217 equivalent currency code
     * @param inCurrencySymbol currency symbol
     * @param inDisplayedOnLeft is the currency symbol displayed on the left of the results?
     * @param inCostKWh default cost per KWh
     * @param inCO2EmissionKWh default CO2 emissions per KWh
     */
    public EnergyUsageCountry(String inCountryCode, String inCountry, String inCurrencyCode,
            String inCurrencySymbol, boolean inDisplayedOnLeft, double inCostKWh, double inCO2EmissionKWh) {
        // Values are stored as given; no code is validated, and the default cost and CO2 figures
        // may be zero or negative.
        iso3166CountryCode = inCountryCode;
        countryName = inCountry;
        iso4217CurrencyCode = inCurrencyCode;
        currencySymbol = inCurrencySymbol;
        // Only controls whether the currency symbol is placed before or after the amount when
        // results are shown.
        displayedOnLeft = inDisplayedOnLeft;
        defaultCostKWh = inCostKWh;
        defaultCO2EmissionKWh = inCO2EmissionKWh;
    }
    
    /**
     * @return the iso3166CountryCode
     */
    public String getCountryCode() {
        return iso3166CountryCode;
    }
    
    /**
     * @return the countryName
     */
    public String getCountry() {
        return countryName;
    }
    
    /**
     * @return the iso4217CurrencyCode
     */
    public String getCurrencyCode() {
        return iso4217CurrencyCode;
    }
    
    /**
     * @return the currencySymbol
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }
    
    /**
     * @return the displayedOnLeft
     */
    public boolean isDisplayedOnLeft() {
        return displayedOnLeft;
    }
    
    /**
     * @return the defaultCostKWh
     */
    public double getDefaultCostKWh() {
        // This is the country default; the cost actually reported may be a user-edited value held
        // elsewhere in the model.
        return defaultCostKWh;
    }
    
    /**
     * @return the defaultCO2EmissionKWh
     */
    public double getDefaultCO2EmissionKWh() {
        // Figure for one kilowatt hour, multiplied by the kilowatt hours consumed to give
        // emissions.
        return defaultCO2EmissionKWh;
    }

}
