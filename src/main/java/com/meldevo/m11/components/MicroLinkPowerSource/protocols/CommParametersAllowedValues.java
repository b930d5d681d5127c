package com.meldevo.m11.components.MicroLinkPowerSource.protocols;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParametersAllowedValues;

import java.util.Map;

/**
 * Provides the allowed values of each supported properties
 *
 */
public class CommParametersAllowedValues implements ICommParametersAllowedValues
{


  /**
   * Both are stored as given, without copying.
   */
  private String[] theSupportedPropertyList;
  private Map theAllowedValuesMap;

  /**
   * Constructor, create the object instance and store values
   * @param aSupportedPropertyList - Array of property names.
   * @param aAllowedValuesMap - Map of property name to allowed values.
   */
  public CommParametersAllowedValues(String[] aSupportedPropertyList, Map aAllowedValuesMap)
  {
    theSupportedPropertyList = aSupportedPropertyList;
    theAllowedValuesMap = aAllowedValuesMap;
  }

  /**
   * Get list of supported communication property names.
   * @return Array of supported communication property names.
   */
  public String[] getSupportedCommProperties()
  {
    return theSupportedPropertyList;
  }

  /**
   * Returns the allowed values for a property.
   * @param aPropertyName - Property name.
   * @return Set of allowed values.
   */
  public Object getPropertyValues(String aPropertyName)
  {
    // Returns null for a property with no entry in the map.
    return theAllowedValuesMap.get(aPropertyName);
  }

}
