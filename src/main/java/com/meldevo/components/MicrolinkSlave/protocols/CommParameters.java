/*
 * Holds one communication profile: a numeric protocol id parsed from the profile name, plus a set
 * of named string properties. The property names are fixed at construction, and only their values
 * can be replaced later. Callers set the process-wide list of supported protocol ids through the
 * static setter, then build instances with getInstance or the constructor and read and write
 * properties by name. Equality compares the protocol id and every property value, and the two
 * signaling checks depend only on the protocol id.
 */
package com.meldevo.components.MicrolinkSlave.protocols;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;

import java.util.HashMap;
import java.util.Map;

public class CommParameters implements ICommParameters
{
	
    protected int theProtocolId = 0;
    /**
     * Keys are fixed by the constructor, and setCommProperty never adds one, so the size of this
     * map stays equal to the number of distinct names passed in.
     */
    protected Map thePropertyValuesMap = new HashMap();

    /**
     * Static, so every instance shares one array. It stays null until setSupportedProtocols runs,
     * and getSupportedProtocols returns it as stored.
     */
    protected static transient int[] kSupportedProtocolIds;
    
    public static void setSupportedProtocols(int[] aSupportedProtocolIds)
    {        
        kSupportedProtocolIds = aSupportedProtocolIds;
    }
    
    public static ICommParameters getInstance(String aProfileName, String[] aPropertyNames)
    {
    	return new CommParameters(aProfileName, aPropertyNames);
    }
    
    public CommParameters(String aProfileName, String[] aPropertyNames)
    {   
    	// Integer.parseInt throws NumberFormatException when the profile name is not a decimal
    	// integer, so the name must be numeric, such as "4". Each property starts as the empty
    	// string, and a repeated name collapses into one key.
    	theProtocolId = Integer.parseInt(aProfileName);       
        for (int i = 0; i < aPropertyNames.length; i++)
        {
            thePropertyValuesMap.put(aPropertyNames[i], "");            
        }       
    }
    
    public int getProtocolId()
    {
        return theProtocolId;
    }
    
    public String[] getSupportedCommProperties()
    {
    	String[] propertyNames = new String[thePropertyValuesMap.size()];
    	// The order follows HashMap iteration, not the order in which the names were given to the
    	// constructor.
    	return (String[])thePropertyValuesMap.keySet().toArray(propertyNames);
    }

    public String getCommProperty(String aPropName)
    {        
        return (String)thePropertyValuesMap.get(aPropName);
    }

    public void setCommProperty(String aPropName, String aPropVal)
    {
        // Unknown names are silently ignored, which keeps the property set fixed.
        if (thePropertyValuesMap.containsKey(aPropName))
        {
            thePropertyValuesMap.put(aPropName, aPropVal);
        }
    }
    
    public int[] getSupportedProtocols()
    {
        return kSupportedProtocolIds;
    }
    
    public boolean equals(Object other)
    {
        boolean isEqual = false;
        
        if (other != null && other instanceof CommParameters)
        {
            CommParameters otherParameters = (CommParameters)other;
            if (otherParameters.theProtocolId == this.theProtocolId)
            {
                String[] thisProperties = getSupportedCommProperties();
                String[] otherProperties = otherParameters.getSupportedCommProperties();
                
                // The sizes must match, and each of this object's names is then looked up in the
                // other. A name absent from the other yields null, which matches only a null value
                // on this side.
                if (thisProperties.length == otherProperties.length)
                {
                    isEqual = true;
                    for(int i = 0; i < thisProperties.length; i++)
                    {
                        String thisValue = this.getCommProperty(thisProperties[i]);
                        String otherValue = otherParameters.getCommProperty(thisProperties[i]);
                        if ((thisValue == otherValue) || ((thisValue != null) && (thisValue.equals(otherValue))))
                        {
                            continue;
                        }
                        isEqual = false;
                        break;
                    }
                }
            }
        }
        
        return isEqual;
    }    
    
    public boolean isSimpleSignaling()
    {
        return !isSmartSignaling();
    }

    public boolean isSmartSignaling()
    {
        boolean result = false;
        // True only for protocol ids 1 and 4, and every other id counts as simple signaling.
        if ((theProtocolId == 1) || (theProtocolId == 4))
        {
            result = true;
        }
        return result;
    }
    
    /**
     * Null until it is set, and this class only stores it and hands it back.
     */
    protected Integer delayBetweenWriteAndRead = null;

    public void setDelayBetweenWriteAndRead(Integer aDelayBetweenWriteAndRead)
    {
        delayBetweenWriteAndRead  = aDelayBetweenWriteAndRead;
    }
    
    public Integer getDelayBetweenWriteAndRead()
    {
        return delayBetweenWriteAndRead;
    }
}
