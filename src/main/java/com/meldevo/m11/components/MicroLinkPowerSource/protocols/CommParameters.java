package com.meldevo.m11.components.MicroLinkPowerSource.protocols;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Protocol id plus a fixed set of named properties; the set is fixed at construction and only
 * values change afterwards.
 */
public class CommParameters implements ICommParameters
{

  protected int theProtocolId = 0;
  protected Map thePropertyValuesMap = new HashMap();

  // Static, set through setSupportedProtocols().
  protected static transient int[] kSupportedProtocolIds= null;

  /**
   * Creates a new instance.
   * @param aProtocolId protocol id as a decimal string
   * @param aPropertyList names of the supported properties
   * @return the new instance
   */
  public static ICommParameters getInstance(String aProtocolId,String[] aPropertyList)
  {
    return new CommParameters(aProtocolId,aPropertyList);
  }

  /**
   * Constructor; every listed property starts with an empty value.
   * @param aProtocolId protocol id as a decimal string
   * @param aPropertyList names of the supported properties
   */
  public CommParameters(String aProtocolId, String[] aPropertyList)
  {
    // Throws NumberFormatException if the id is not a decimal integer.
    this.theProtocolId = Integer.parseInt(aProtocolId);
    for (int i = 0; i < aPropertyList.length; i++)
    {
      // Every listed property starts as the empty string; a duplicate name keeps a single entry.
      this.thePropertyValuesMap.put(aPropertyList[i], "");
    }
  }

  /**
   * Returns the Protocol Id
   * @return int Protocol Id
   */
  public int getProtocolId()
  {
    return this.theProtocolId;
  }

  /**
   * Returns the supported properties
   * @return String[] List of supported properties
   */
  public String[] getSupportedCommProperties()
  {
    String[] propertyNameList = new String[this.thePropertyValuesMap.size()];
    // Order follows the hash map and is not stable; callers must not rely on it.
    propertyNameList = (String[])this.thePropertyValuesMap.keySet().toArray(propertyNameList);
    return propertyNameList;
  }

  /**
   * Returns the value of a property.
   * @param aPropertyName
   * @return the value, or null if the property is not supported
   */
  public String getCommProperty(String aPropertyName)
  {
    return (String) this.thePropertyValuesMap.get(aPropertyName);
  }

  /**
   * Sets the value of a property; unsupported properties are ignored.
   * @param aPropertyName
   * @param aPropertyValue
   */
  public void setCommProperty(String aPropertyName, String aPropertyValue)
  {
    // Keeps the property set fixed, so unknown names cannot be added later.
    if (this.thePropertyValuesMap.containsKey(aPropertyName))
    {
      this.thePropertyValuesMap.put(aPropertyName, aPropertyValue);
    }
  }

  /**
   * Returns the list of supported protocols
   * @return int[] List of supported protocols
   */
  public int[] getSupportedProtocols()
  {
    // Returns the shared array itself, so changes to it are seen by every instance.
    return CommParameters.kSupportedProtocolIds;
  }

  public static void setSupportedProtocols(int[] aSupportedProtocolIdList)
  {
    CommParameters.kSupportedProtocolIds = aSupportedProtocolIdList;
  }

  /**
   * Equal if protocol id and all property values match.
   *
   * @param aObj
   * @return true if equal
   */
  public boolean equals(Object aObj)
  {
    boolean equalFlag = false;
    if (aObj != null)
    {
      if (aObj instanceof CommParameters)
      {
        CommParameters commParams = (CommParameters) aObj;
        if (commParams.theProtocolId == this.theProtocolId)
        {
          String[] properties = getSupportedCommProperties();
          // Same count plus lookup by this object's keys; a key the other lacks gives null there
          // and so fails unless this value is null too.
          if (properties.length == commParams.getSupportedCommProperties().length)
          {
            equalFlag = true;
            for (int i = 0; i < properties.length; i++)
            {
              String p1 = getCommProperty(properties[i]);
              String p2 = commParams.getCommProperty(properties[i]);
              if (p1 == p2 || (p1 != null && p1.equals(p2)))
              {
                continue;
              }
              equalFlag = false;
              break;
            }
          }
        }
      }
    }
    return equalFlag;
  }

  /**
  * @return true if the protocol is not smart signaling
  */
  public boolean isSimpleSignaling()
  {
    return !(isSmartSignaling());
  }

  /**
  * @return true for protocol ids 1 and 4
  */
  public boolean isSmartSignaling()
  {
    // Only ids 1 and 4 count as smart signaling; every other id, including 0, is simple signaling.
    boolean isSmartSignalingFlag = false;
    if (this.theProtocolId == 1)
    {
      isSmartSignalingFlag = true;
    }
    if (this.theProtocolId == 4)
    {
      isSmartSignalingFlag = true;
    }

    return isSmartSignalingFlag;
  }

} //CommParameters
