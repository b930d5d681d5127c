package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable indicates that the units of the power source are arranged as a Share UPS 
 * installation.
 */
public class ShareUpsMode {
    /**
     * Suffix under the configuration group. Unlike the other variables here, its value is the
     * string "Yes" or "No", not an int code.
     */
    private static final String kUniqueOid = "12";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    /**
     * Power source is setup as a Share UPS installation
     */
    public static final String kEnabled = "Yes";
    
    /**
     * Power source is not setup as a Share UPS installation
     */
    public static final String kDisabled = "No";

    /**
     * This flag is the only state held. The original string is not kept.
     */
    private boolean theEnabledFlag;
    
    /**
     * Constructor
     * @param theValue Enumeration is represented as string
     */
    public ShareUpsMode(String theValue) {

        // The comparison is exact and case-sensitive, and it is called on the constant, so a null
        // theValue gives false instead of throwing. Any other text, such as "yes" or "On", is also
        // treated as disabled.
        if (kEnabled.equals(theValue)) {
            theEnabledFlag = true;
        }
        else {
            theEnabledFlag = false;
        }
    }

    /**
     * Tells if the variable is set to 'ON' (<i>true</i>) or OFF (<i>false</i>)
     * @return <i>true</i> if the variable is ON, <i>false</i> otherwise
     */
    public boolean isEnabled() {
        return theEnabledFlag;
    }
    
    /**
     * Returns a string representation of the object (in other words,
     * Shared UPS Mode On/OFF) 
     * @return string of Shared UPS Mode
     */
    @Override
    public String toString() {
        
        // This always returns one of the two constants. An unrecognised input therefore comes back
        // as "No", not as the string that was passed in.
        if (theEnabledFlag) {
            return kEnabled;
        }
        else {
            return kDisabled;
        }
    }
}
