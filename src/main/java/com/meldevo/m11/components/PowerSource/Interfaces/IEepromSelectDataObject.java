package com.meldevo.m11.components.PowerSource.Interfaces;

/**
 * EepromSelectDataObject
 * Allows resetting the allowed values of this object
 */
public interface IEepromSelectDataObject {

    /**
     * forces to reset the enumerated allowed values of this "EepromSelect" DataObject
     * 
     * @param inFieldText as retrieved from configfile
     * @param inSeparator separator character 
     * 
     */
    public abstract void resetAllowedValues(String inFieldText, char inSeparator);

}
