package com.meldevo.components.MicrolinkSlave.Interfaces;

/**
 * Reports the allowed values of comm properties, where ICommParameters holds their current values.
 */
public interface ICommParametersAllowedValues {
    // This method should return the keys that can be used with the get/set
    // method to retrieve or define communication parameter values.
    public String[] getSupportedCommProperties();

    //Get method to invoke methods to retrieve comm property field values
    public Object getPropertyValues(String propKey);
}
