package com.meldevo.components.MicrolinkSlave.protocols;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParametersAllowedValues;

import java.util.Map;

/**
 * The allowed values of the communication parameters of a protocol.
 * 
 */
public class CommParametersAllowedValues implements ICommParametersAllowedValues {

    /**
     * This is the List of Communication parameters that are supported by the Protocol Id that specified this
     * interface.
     */
    private String[] theSupportedPropertyList;

    /**
     * This is the Map which will store the AllowedValues for each of the parameters specified.
     */
    private Map theAllowedValuesMap;

    /** Constructor:
     * 
     * @param aStringArray The supported item String array
     * @param aMapForAllowedValues The map for the allowed values.
     */
    public CommParametersAllowedValues(String[] aStringArray, Map aMapForAllowedValues) {
        // Both the array and the map are stored by reference, so later changes by the caller show
        // through the getters.
        this.theSupportedPropertyList = aStringArray;
        this.theAllowedValuesMap = aMapForAllowedValues;

    }

    /**
     * Method to Return the list of COMMUNICATION PARAMETERS for which we can return the possible values.
     * 
     * @return An array of supported Communication Parameters names
     */
    @Override
    public String[] getSupportedCommProperties() {
        return theSupportedPropertyList;
    }

    /**
     * Method to Return the possible allowed values for a specific Communication parameter.
     * 
     * @param aPropertyName the name of the Communication parameter to get the allowed Values for.
     * @return An Object Storing the list of allowed Values for the specified Communication Parameter.
     */
    @Override
    public Object getPropertyValues(String aPropertyName) {
        // Returns null for an unknown name; callers must cast the result, for example to an
        // allowed-values list or range.
        return theAllowedValuesMap.get(aPropertyName);
    }

}
