/*
 * A mutable holder for what a UPS reports about itself: a feature mask, a country code, an
 * accessory mask and three firmware revision strings. Either constructor fills only one pair of
 * fields. The rest are set through setters, which store values without checking them. Fields that
 * are never set stay at 0 or null, and toString prints them as they are.
 */
package com.meldevo.m11.ds.services.picard;

/**
 * This data class holds UPS Feature Data.
 * 
 */
public class UPSFeatureData {

    /**
     * Stays 0 until set, which equals UPSFeatureMask.kUnknown.
     */
    private int theFeatureMask;
    /**
     * Stays 0 until set, which equals UPSCountryCode.kUnknown.
     */
    private int theCountryCode;
    private String theDecimalFirmwareRevision;
    private String theLegacyFirmwareRevision;
    private String theEnvironmentFirmwareRevision;
	private int theAccessoryMask;


	/**
     * Constructor
     * 
     * 
     */
    public UPSFeatureData() {
    }

    /**
     * Constructor
     * 
     * 
     */
    public UPSFeatureData(final String theLegacyFirmwareRevision, String theDecimalFirmwareRevision) {
    	// Only the two firmware strings are set here; both masks and the country code remain 0 and
    	// the environment firmware remains null.
    	this.theLegacyFirmwareRevision = theLegacyFirmwareRevision;
        this.theDecimalFirmwareRevision = theDecimalFirmwareRevision;
    }

    /**
     * Only the mask and country code are set here; all three firmware strings remain null and the
     * accessory mask remains 0.
     */
    public UPSFeatureData(final int theFeatureMask, int theCountryCode) {
    	this.theCountryCode = theCountryCode;
        this.theFeatureMask = theFeatureMask;
    }
   
    public int getFeatureMask() {
        return theFeatureMask;
    }

    /**
     * Replaces the whole mask, so callers that want to add one flag must OR it into
     * getFeatureMask() themselves.
     */
    public void setFeatureMask(int aMask) {
        theFeatureMask = aMask;
    }

    public int getCountryCode() {
        return theCountryCode;
    }

    public void setCountryCode(int countryCode) {
    	this.theCountryCode = countryCode;
    }


	/**
	 * @return the theAccessoryMask
	 */
	public int getAccessoryMask() {
		return theAccessoryMask;
	}

	/**
	 * @param theAccessoryMask the theAccessoryMask to set
	 */
	public void setAccessoryMask(int theAccessoryMask) {
		this.theAccessoryMask = theAccessoryMask;
	}

	
	/**
	 * @return the theDecimalFirmwareRevision
	 */
	public String getDecimalFirmware() {
		return theDecimalFirmwareRevision;
	}

	/**
	 * @param theDecimalFirmwareRevision the theDecimalFirmwareRevision to set
	 */
	public void setDecimalFirmware(String theDecimalFirmwareRevision) {
		this.theDecimalFirmwareRevision = theDecimalFirmwareRevision;
	}

	/**
	 * @return the theLegacyFirmwareRevision
	 */
	public String getLegacyFirmware() {
		return theLegacyFirmwareRevision;
	}

	/**
	 * @param theLegacyFirmwareRevision the theLegacyFirmwareRevision to set
	 */
	public void setLegacyFirmware(String theLegacyFirmwareRevision) {
		this.theLegacyFirmwareRevision = theLegacyFirmwareRevision;
	}

	/**
	 * @return the theEnvironmentFirmwareRevision
	 */
	public String getEnvironmentFirmware() {
		return theEnvironmentFirmwareRevision;
	}

	/**
	 * @param theEnvironmentFirmwareRevision the theEnvironmentFirmwareRevision to set
	 */
	public void setEnvironmentFirmware(String theEnvironmentFirmwareRevision) {
		this.theEnvironmentFirmwareRevision = theEnvironmentFirmwareRevision;
	}
	
	
	 /**
     * Returns string representation of the object.
     * 
     * 
     * @return String representation of the data.
     */
    public String toString() {

        // Unset string fields are rendered by concatenation as the text "null" rather than causing
        // an error, so this output is safe to log at any stage of filling.
        StringBuffer result = new StringBuffer();
        result.append("UPSFeatureData: \n");
        result.append("\tDecimal Firmware: " + theDecimalFirmwareRevision + "\n");
        result.append("\tLegacy Firmware: " + theLegacyFirmwareRevision + "\n");
        result.append("\tEnvironment Firmware: " + theEnvironmentFirmwareRevision + "\n");
        result.append("\tFeatureMask: " + theFeatureMask + "\n");
        result.append("\tCountryCode: " + theCountryCode + "\n");
        // The last line has no trailing newline, unlike the lines above it, so callers appending
        // more text must add their own separator.
        result.append("\tAccessory Mask: " + theAccessoryMask);
        
        return result.toString();
    }


}
