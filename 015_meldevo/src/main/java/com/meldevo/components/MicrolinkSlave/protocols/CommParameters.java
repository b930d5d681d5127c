package com.meldevo.components.MicrolinkSlave.protocols;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the CommParameters object. This will hold whatever protocol dependant parameters we need, along with the
 * protocol id that specifies that particular class. This will provide ways to retrieve and store data regarding the
 * protocol, but the persistent data will need to be handled externally.
 * 
 */
public class CommParameters implements ICommParameters {
    /**
     * The identifier of the protocol that is implemented in this object
     */
    protected int theProtocolId = 0;

    /**
     * The map implementation to be used to store and retrieve communication parameter data.
     */
    protected Map thePropertyValuesMap = new HashMap();

    /**
     * This is the array of registered communication protocols that are supported. This optional finer level of detail is
     * implementation specific, and can be unset by the external customers if not needed.
     */
    protected static transient int[] kSupportedProtocolIds = null;

    /**
     * This method will set the protocol list of supported protocols to the specified int array.
     * 
     * @param aListOfSupportedProtocolIds The array of protocol ids to set
     */
    static public void setSupportedProtocols(int[] aListOfSupportedProtocolIds) {
        // Stored by reference with no copy, and shared by all instances because the field is
        // static; a later call replaces the list for everyone.
        CommParameters.kSupportedProtocolIds = aListOfSupportedProtocolIds;
    }

    /**
     * Brief This method is used to get an instance of an ICommParameters for the specified protocolId.
     * 
     * @param aProtocolId The string representation of the protocol id to construct.
     * @param anArrayOfSupportedProperties The communication protocol specific properties. Note that this will construct
     *        the instance with this list, and the order may be important to the caller so it is not sorted.
     * @return An ICommParameters instance for this protocol id.
     */
    public static ICommParameters getInstance(String aProtocolId, String[] anArrayOfSupportedProperties) {
        // Throws NumberFormatException from the constructor if the protocol id is not a decimal
        // integer.
        ICommParameters newInstance = new CommParameters(aProtocolId, anArrayOfSupportedProperties);
        return newInstance;
    }

    /**
     * Brief Constructor for this CommParameters. This will construct a CommParameters object for a specific protocolId,
     * using that protocols set of supported properties.
     * 
     * @param aProtocolId The protocol id to build for
     * @param anArrayOfSupportedProperties The communication protocol specific properties. Note that this will construct
     *        the instance with this list, and the order may be important to the caller so it is not sorted.
     */
    public CommParameters(String aProtocolId, String[] anArrayOfSupportedProperties) {
        // Parse the integer from the string.
        theProtocolId = Integer.parseInt(aProtocolId);

        // Populate the table with the supported protocols property names, and use an initial value of ""
        // for all of the property values in the table.
        for (int i = 0; i < anArrayOfSupportedProperties.length; i++) {
            // A name listed twice collapses to one key, so the property count can be smaller than
            // the array length.
            thePropertyValuesMap.put(anArrayOfSupportedProperties[i], "");
        }
    }

    /**
     * Accessor to return the protocol id stored in this object.
     * 
     * @return The protocolId as registered in the ProtocolDictionary.
     */
    @Override
    public int getProtocolId() {
        return theProtocolId;
    }

    /**
     * Accessor to retrieve the list of common properties that are supported and stored in the communication parameter
     * object.
     * 
     * @return String[] The array of strings with the property names
     */
    @Override
    public String[] getSupportedCommProperties() {
        // The result comes from a HashMap key set, so the caller's original property order is not
        // kept.
        String[] kJustPlaceToStickThis = new String[thePropertyValuesMap.size()];
        return (String[]) thePropertyValuesMap.keySet().toArray(kJustPlaceToStickThis);
    }

    /**
     * Accessor to the value associated with the supported properties.
     * 
     * @param aPropertyName should be one of the Names returned by getSupportedCommProperties, although that isn't a
     *            requirement.
     * @return String The String value of that particular property.
     */
    @Override
    public String getCommProperty(String aPropertyName) {
        // Returns null for a name that was never registered, but "" for a registered property that
        // was never set.
        return (String) thePropertyValuesMap.get(aPropertyName);
    }

    /**
     * Mutator to set the value of properties in this object. Only items in the table will be set, so the
     * getSupportedCommProperties should 1st be called.
     * 
     * @param aPropertyName Should be one of the Names returned by getSupportedCommProperties
     * @param aPropertyValue Should contain the Value to set into the property.
     */
    @Override
    public void setCommProperty(String aPropertyName, String aPropertyValue) {
        // Names not registered at construction are ignored silently, so the set of keys is fixed
        // after the constructor.
        if (thePropertyValuesMap.containsKey(aPropertyName)) {
            thePropertyValuesMap.put(aPropertyName, aPropertyValue);
        }
    }

    /**
     * Accessor to retrieve all of the specific protocols that are supported by this object.
     * 
     * @return The array of integers that represent all of the protocols indicated in the Protocol Dictionary
     */
    @Override
    public int[] getSupportedProtocols() {
        // May be null if setSupportedProtocols was never called; the shared array itself is
        // returned.
        return kSupportedProtocolIds;
    }

    /**
     * Equals method for comparing two CommParameters objects. This will return a true value iff the Protocol id, and
     * set parameter list and values are the same.
     * 
     * @param anObject the object to compare to this Comm Parameters
     * @return true if the objects are of the same type and value, false otherwise.
     */
    @Override
    public boolean equals(Object anObject) {
        boolean rc = false;
        if (anObject != null) {
            if (anObject instanceof CommParameters) {
                CommParameters otherCommPars = (CommParameters) anObject;
                if (otherCommPars.theProtocolId == this.theProtocolId) {
                    // Get the set of properties to compare
                    String[] kThisPropertiesArray = this.getSupportedCommProperties();
                    String[] kOtherPropertiesArray = otherCommPars.getSupportedCommProperties();
                    // Only the counts are compared here; a name present in this object but missing
                    // from the other gives null there and fails the value check below.
                    if (kThisPropertiesArray.length == kOtherPropertiesArray.length) {
                        // assume same for now
                        rc = true;
                        // We will do the comparison, since the sets are the same
                        for (int i = 0; i < kThisPropertiesArray.length; i++) {
                            String kThisValue = this.getCommProperty(kThisPropertiesArray[i]);
                            String kOtherValue = otherCommPars.getCommProperty(kThisPropertiesArray[i]);
                            // The first check covers both values being null; the second is a
                            // null-safe equality test on the values.
                            rc = (kThisValue == kOtherValue || (kThisValue != null && kThisValue.equals(kOtherValue)));
                            if (rc == false) {
                                // They are necessarily different objects, so return false
                                break;
                            }
                        }
                    }
                }
            }
        }
        return rc;
    }

    /**
     * This method will check to see if this object is a simple signaling object. This will correspond to what many
     * processes call a USBHID device. This should specify that there is no smart signaling available on this device.
     * 
     * @return Boolean Whether or not this object is simple signaling or not
     */
    @Override
    public boolean isSimpleSignaling() {
        return !isSmartSignaling();
    }

    /**
     * This method will check to see if this object is a smart signaling object. This will correspond to what many
     * processes call a USBHUT device. This should specify that all of the necessary methods for retrieving data through
     * Smart Signaling are available in this object.
     * 
     * @return Boolean Whether or not this object is smart signaling or not
     */
    @Override
    public boolean isSmartSignaling() {
        boolean rc = false;
        // protocol ids 1 and 4 are smart signaling
        // for all other the proptocols return false
        if (theProtocolId == 1 || theProtocolId == 4) {
            rc = true;
        }

        return rc;
    }

}
