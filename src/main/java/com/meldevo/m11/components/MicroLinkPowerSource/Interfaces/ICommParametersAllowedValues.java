package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

/**
 * Interface for providing allowed values for the comm properties. The alowed
 * properties are based on 2 sub-interfaces - string1 - allowed values (can only
 * be a list of strings); and string2 - allowed values (can only be a range)
 */
public interface ICommParametersAllowedValues
{
    /**
     * Get the list of supported properties
     *
     * @return String[] Returned list of supported properties
     */
    public String[] getSupportedCommProperties();


    /**
     * Get a property's allowed values
     *
     * @param propertyName Input property name
     *
     * @return Object Returned property's allowed values (see comm parameter
     * table in architecture specification for allowed values for particular
     * property)
     *
     * @pre propertyName is one of the values returned by
     * getSupportedCommProperties()
     */
    public Object getPropertyValues(String propertyName);
}
