/*
 * Reads 24 V DC output readings from a MicroLink slave by passing fixed identifier strings to the
 * slave and to helpers inherited from AbstractXPathDataModel. Each reading has a support check, a
 * value getter and, for voltage and current, a decimal point getter. All methods in a group use
 * the same identifier string. Communication failures are caught and logged at debug level, never
 * rethrown, so callers get a default value instead of an exception.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.IOutputDCSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkOutputDCSystem extends AbstractXPathDataModel implements IOutputDCSystem {
	
    private static Logger logger = LogManager.getLogger(MicroLinkOutputDCSystem.class);

	/**
	 * The slave is passed to the superclass; the getters below read from it through
	 * theMicroLinkSlave and the inherited FQUN helpers.
	 */
	public MicroLinkOutputDCSystem(IMicroLinkSlave theMicroLinkSlave) {
		super(theMicroLinkSlave);
	}
    
    /*
     * (non-Javadoc)
     * @see com.meldevo.datamodel.IOutputDCSystem#isOutputVoltageDC24Supported()
     */
    public boolean isOutputVoltageDC24Supported() {
        boolean isOutputVoltageDC24Supported = false;
        // Uses the same identifier as getOutputVoltageDC24 and its decimal point getter; if the
        // identifier changes, change all three together.
        isOutputVoltageDC24Supported = isOneDescriptorSupportedFQUN( "2:4.67.21" );
    	logger.debug( "isOutputVoltageDC24Supported(): " + isOutputVoltageDC24Supported );
    	return isOutputVoltageDC24Supported;
    }

    /*
     * (non-Javadoc)
     * @see com.meldevo.datamodel.IOutputDCSystem#getOutputVoltageDC24()
     */
    public Double getOutputVoltageDC24() {
        logger.debug( "Called getOutputVoltageDC24" );
        // Stays null when the slave returns no data or the read throws CommunicationException, so
        // null covers both cases.
        Double retVal = null;
        IUsageData theUsageData = null;
        try {
            theUsageData = theMicroLinkSlave.getData("2:4.67.21");
            // The value goes through toFloat, so it has float precision before it is widened to
            // double.
            if ( null != theUsageData )
                retVal = theUsageData.toFloat().doubleValue();
        } catch (CommunicationException cex) {
            logger.debug("Problem retrieving usage data from uL slave " + cex);
        }
        return retVal;
    }

    /*
     * (non-Javadoc)
     * @see com.meldevo.datamodel.IOutputDCSystem#getOutputVoltageDC24DecPointLocation()
     */
    public Integer getOutputVoltageDC24DecPointLocation() {
        logger.debug("Called getOutputVoltageDC24DecPointLocation");
        // This lookup is separate from the value read, so a caller that scales the value needs
        // both calls.
        return getUsageDecPointLocationUsingFQUN("2:4.67.21");
    }
    
    /*
     * (non-Javadoc)
     * @see com.meldevo.datamodel.IOutputDCSystem#isOutputCurrentDC24Supported()
     */
    public boolean isOutputCurrentDC24Supported() {
        boolean isOutputCurrentDCSupported = false;
		// Same identifier as getOutputCurrentDC24 and its decimal point getter.
		isOutputCurrentDCSupported = isOneDescriptorSupportedFQUN( "2:4.67.5D" );
    	logger.debug( "isOutputCurrentDC24Supported(): " + isOutputCurrentDCSupported );
    	return isOutputCurrentDCSupported;
    }
    
 	/*
 	 * (non-Javadoc)
 	 * @see com.meldevo.datamodel.IOutputDCSystem#getOutputCurrentDC24()
 	 */
 	public Double getOutputCurrentDC24() {
 	    logger.debug( "Called getOutputCurrentDC24" );
 	    // Same null-on-failure rule as the voltage getter: an empty read and a
 	    // CommunicationException both return null.
 	    Double retVal = null;
 	    IUsageData theUsageData = null;
 	    try {
 	        theUsageData = theMicroLinkSlave.getData("2:4.67.5D");
 	        if ( null != theUsageData )
 	            retVal = theUsageData.toFloat().doubleValue();
 	    } catch (CommunicationException cex) {
 	        logger.debug("Problem retrieving usage data from uL slave " + cex);
 	    }
 	    return retVal;
 	}
 	
    /*
     * (non-Javadoc)
     * @see com.meldevo.datamodel.IOutputDCSystem#getOutputCurrentDC24DecPointLocation()
     */
    public Integer getOutputCurrentDC24DecPointLocation() {
        logger.debug( "Called getOutputCurrentDC24DecPointLocation" );
        return getUsageDecPointLocationUsingFQUN( "2:4.67.5D" );
    }

    /*
     * (non-Javadoc)
     * @see com.meldevo.datamodel.IOutputDCSystem#isPowerSystemErrorDC24Supported()
     */
    public boolean isPowerSystemErrorDC24Supported() {
        boolean isPowerSystemErrorSupported = false;
        isPowerSystemErrorSupported = isOneDescriptorSupportedFQUN( "2:4.67.36" );
        logger.debug( "isPowerSystemErrorDC24Supported(): " + isPowerSystemErrorSupported );
        return isPowerSystemErrorSupported;
    }
    
    /*
     * (non-Javadoc)
     * @see com.meldevo.datamodel.IOutputDCSystem#getPowerSystemErrorDC24()
     */
    public Integer getPowerSystemErrorDC24() {
        logger.debug("Called getPowerSystemErrorDC24");
        // Unlike the Double getters, this starts at 0, so an empty read or a
        // CommunicationException returns 0, the same as a reading of zero.
        Integer retVal = 0;
        IUsageData theUsageData = null;
        try {
            theUsageData = theMicroLinkSlave.getData("2:4.67.36");
            if ( null != theUsageData )
                retVal = theUsageData.toInteger();
        } catch (CommunicationException cex) {
            logger.debug("Problem retrieving usage data from uL slave " + cex);
        }
        return retVal;
    
    }
}
