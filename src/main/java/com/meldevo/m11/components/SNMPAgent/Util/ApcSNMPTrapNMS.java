package com.meldevo.m11.components.SNMPAgent.Util;

/**
 * This class provides basic details about NMS systems so that we can send
 * traps. In the case of SNMPv3 the system also relates to the user
 * to be used.
 */

public class ApcSNMPTrapNMS {
    /**
     * This defines the type of protocol used to send the trap out to the NMS.
     */


    public enum SNMPType {
        V1, V3
    }
    ;
    /**
     * This is the address (in dotted IP form) that the NMS resides at
     */
    private String NMSip;
    /**
     * This specifies the UDP port that the NMS is listening on.
     */
    private int NMSport;
    /**
     * This defines the type of NMS. The type will either be v1 or v3
     */
    public SNMPType type;
    /**
     * Specifies the community name used by this NMS. We use a profile defined
     * elsewhere to define the access policies for this community name
     */
    private String profile;
    /**
     * If the type is V3, then this specifies the user to apply to this NMS
     * - A user is defined somewhere else
     */
    private ApcSNMPv3User user = null;
    /**
     * A boxed Boolean, so it may be null. Unboxing it would then throw.
     */
    private Boolean enabled;


    /**
     * Constructor for the ApcSNMPTrapNMS class. For v3 traps use the
     * constructor that also takes the user.
     * 
     * @param n the NMS address
     * @param p the NMS port
     * @param t the type of NMS
     * @param prof the profile
     * @param e whether the NMS is enabled
     */
    public ApcSNMPTrapNMS(String n, int p, SNMPType t, String prof, Boolean e) {
        NMSip = n;
        NMSport = p;
        type = t;
        profile = prof;
        enabled = e;
    }
    
    /**
     * This is the ver 3 constructor
     * @param n the NMS address
     * @param p the NMS port
     * @param t the type of NMS
     * @param prof the profile
     * @param e whether the NMS is enabled
     * @param v3User the user for the NMS
     */
    public ApcSNMPTrapNMS(String n, int p, SNMPType t, String prof, Boolean e, ApcSNMPv3User v3User){
      // The v3 user is set after the common fields. The plain constructor leaves it null.
      this(n, p, t, prof, e);
      user = v3User;
    }

    public String getNMSip() {
        return NMSip;
    }
    
    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public int getNMSport() {
        return NMSport;
    }

    public SNMPType getType() {
        return type;
    }

    public String getProfile() {
        return profile;
    }

   public ApcSNMPv3User getV3User() {
      return user;
   }

   
}
